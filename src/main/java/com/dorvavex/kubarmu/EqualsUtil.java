/*
 * Compares two possibly null values, as Playlist does for its ids.
 */
package com.dorvavex.kubarmu;

final class EqualsUtil {
    private EqualsUtil() {
    }

    /**
     * Two nulls are equal; otherwise the first value's equals decides.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
