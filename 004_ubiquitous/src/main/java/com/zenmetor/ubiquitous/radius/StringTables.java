package com.zenmetor.ubiquitous.radius;

/**
 * A holder that cannot be instantiated, whose only method returns null.
 */
final class StringTables {
    private StringTables() {
    }

    static String[] getStringTable() {
        return null;
    }
}
