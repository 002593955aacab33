/*
 * Deployment kinds; ScmService parses the configured environment type into one of them, with SAAS
 * as the default.
 */
package com.valsanor.bolt.model.ws;

public enum EnvironmentType {
    ON_PREMISE, SAAS
}
