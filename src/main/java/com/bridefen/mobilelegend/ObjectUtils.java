/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.bridefen.mobilelegend;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
