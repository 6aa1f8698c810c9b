/*
 * An equality helper that compares two references without failing when the first is null.
 */
package com.jalnobex.msaddiq;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
