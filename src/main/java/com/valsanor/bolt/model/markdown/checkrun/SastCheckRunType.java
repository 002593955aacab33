/*
 * Five named kinds of outcome that a SAST check run is classified into.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum SastCheckRunType {
    NO_VULNERABILITIES, INITIAL_SCAN, FOUND_VULNERABILITIES, FAILED, SUPERSEDED
}
