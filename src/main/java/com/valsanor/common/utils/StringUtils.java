/*
 * Null-safe emptiness checks in two pairs: isBlank counts only null and "" as blank, so " " is not
 * blank, while isBlankOrWhitespace also counts strings that trim to empty.
 */
package com.valsanor.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isBlankOrWhitespace(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlankOrWhitespace(String value) {
        return !isBlankOrWhitespace(value);
    }
}
