/*
 * Enumerates the two check-run strictness levels, FAILURE and FAIL_ON_WARNING.
 */
package com.valsanor.bolt.model.settings.repo;

public enum CheckRunStrictMode {
    FAILURE, FAIL_ON_WARNING
}
