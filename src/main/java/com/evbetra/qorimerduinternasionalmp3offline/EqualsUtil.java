package com.evbetra.qorimerduinternasionalmp3offline;

/** Null-safe equality for the field by field comparisons. */
final class EqualsUtil {
    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
