/*
 * Stand-in for the maker's common library (stone common), which is not available here.
 */
package com.gitee.telrolor.stone.commmon.util;

/**
 * Null and empty checks on plain values.
 */
public class ValueUtils {

    /**
     * True when the value is null or empty.
     */
    public static boolean isNull(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /**
     * The value as a Long, 0 when it is null or empty.
     */
    public static Long isLongNull(String value) {
        return isNull(value) ? 0L : Long.valueOf(value);
    }
}
