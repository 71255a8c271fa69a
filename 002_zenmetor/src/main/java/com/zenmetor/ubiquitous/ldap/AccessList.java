/*
 * Immutable holder of a restricted flag and a list of string entries, set once in the constructor
 * and read through getters. A restricted list must have at least one entry, and the rejection
 * message is a class constant built by the static initializer.
 */
package com.zenmetor.ubiquitous.ldap;

import java.util.Collections;
import java.util.List;

public class AccessList {

    private final boolean restricted;
    private final List<String> entries;
    private static final String EMPTY_MESSAGE;

    static {
        // the message is stored XOR-encoded
        char[] chars = "".toCharArray();
        int k = 0;
        do {
            int mask;
            // The mask repeats every seven characters: position k uses the k % 7 case, and that
            // value is combined with 86 before it is applied.
            switch (k % 7) {
            case 0:
                mask = 103;
                break;
            case 1:
                mask = 89;
                break;
            case 2:
                mask = 97;
                break;
            case 3:
                mask = 43;
                break;
            case 4:
                mask = 43;
                break;
            case 5:
                mask = 73;
                break;
            default:
                mask = 116;
                break;
            }
            chars[k] = (char) (chars[k] ^ (86 ^ mask));
            k++;
        } while (k < chars.length);
        EMPTY_MESSAGE = new String(chars).intern();
    }

    public AccessList(boolean restricted, List<String> entries) {
        this.restricted = restricted;
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list have no
        // effect here. It throws NullPointerException on a null list or null element before the
        // check below runs.
        this.entries = List.copyOf(entries);
        // Unrestricted lists may be empty. A restricted list with zero entries is rejected.
        if (restricted && entries.size() == 0) {
            throw new IllegalArgumentException(EMPTY_MESSAGE);
        }
    }

    /**
     * @return the entries
     */
    public List<String> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * @return the restricted
     */
    public boolean isRestricted() {
        return restricted;
    }

}
