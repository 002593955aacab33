/*
 * Supported source-control kinds; ScmService always reports GITHUB.
 */
package com.valsanor.bolt.model.ws;

public enum ScmType {
    GITHUB, GITLAB_SERVER
}
