/*
 * Three severity levels for SAST findings.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.Arrays;

public enum SastFindingSeverity {
    LOW, MEDIUM, HIGH;

    /**
     * Matches only the exact lower-case name: "high" gives HIGH, while "High", "HIGH" or null give
     * null.
     */
    public static SastFindingSeverity getType(String type) {
        return Arrays.stream(values()).filter(value -> value.name().toLowerCase().equals(type)).findFirst().orElse(null);
    }
}
