/*
 * Multi-organization mode; WhiteSourceIdentifiersService sets ERROR on identifiers it could not
 * resolve.
 */
package com.valsanor.bolt.model.settings;

public enum MultiOrgMode {
    DISABLED, ERROR
}
