/*
 * Represents a time interval whose end must come strictly after its start. The compact constructor
 * rejects nulls with NullPointerException and rejects empty or reversed ranges with
 * IllegalArgumentException.
 */
package com.zenmetor.ubiquitous.ldap;

import java.time.Instant;
import java.util.Objects;

public record TimeWindow(Instant start, Instant end) {
    public TimeWindow {
        Objects.requireNonNull(start);
        Objects.requireNonNull(end);
        // Equal instants are rejected too, so every window has positive length.
        if (!end.isAfter(start)) {
            throw new IllegalArgumentException(invalidRangeMessage);
        }
    }

    /**
     * Built once at class load by XORing each character with 105 combined with a constant chosen
     * by position modulo 7.
     */
    private static final String invalidRangeMessage;

    static {
        char[] data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 7) {
                case 0 -> data[i] ^= 105 ^ 92;
                case 1 -> data[i] ^= 105 ^ 78;
                case 2 -> data[i] ^= 105 ^ 78;
                case 3 -> data[i] ^= 105 ^ 19;
                case 4 -> data[i] ^= 105 ^ 87;
                case 5 -> data[i] ^= 105 ^ 103;
                default -> data[i] ^= 105 ^ 13;
            }
        }
        invalidRangeMessage = new String(data).intern();
    }
}
