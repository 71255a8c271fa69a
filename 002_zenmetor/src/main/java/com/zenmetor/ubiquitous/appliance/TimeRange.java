/*
 * Holds a start and an end Instant. The constructor throws NullPointerException if either is null.
 * Unless AuthenticationException.getInitFlag() returns true, it also requires end to be strictly
 * after start.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.Objects;

public record TimeRange(Instant start, Instant end) {

    private static final String message;

    // Decodes the error message.
    static {
        char[] chars = "".toCharArray();
        int i = 0;

        do {
            int mask;
            // The mask repeats every seven characters, and each character is XORed with 54
            // combined with that mask.
            switch (i % 7) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 58;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 123;
                    break;
                case 4:
                    mask = 50;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (54 ^ mask));
            i++;
        } while (i < chars.length);

        message = new String(chars).intern();
    }

    public TimeRange(Instant start, Instant end) {
        boolean b = AuthenticationException.getInitFlag();
        Objects.requireNonNull(start);
        Objects.requireNonNull(end);

        // isAfter is strict, so a range from 10:00 to 10:00 throws IllegalArgumentException with
        // the message built above, while 10:00 to 10:01 passes.
        if (b || end.isAfter(start)) {
            this.start = start;
            this.end = end;
        } else {
            throw new IllegalArgumentException(message);
        }
    }

    public Instant getStart() { return start; }

    public Instant getEnd() { return end; }
}
