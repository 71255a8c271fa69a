/*
 * Draws an int in [0, bound) from bytes supplied by a ByteConsumer: a power-of-two bound scales 31
 * random bits, and any other bound takes a remainder, redrawing whenever the draw would favour low
 * values.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.appliance.ByteConsumer;

/**
 * Produce a bounded random integer.
 *
 */
public final class BoundedRandomInt {
    private BoundedRandomInt() { }

    private static int nextBits(final ByteConsumer random, final int bits) {
        // Rounds up to whole bytes; for 31 bits that is 4 bytes, and the shift below drops the one
        // surplus bit so the result is never negative.
        final var length = (bits + 7) / 8;
        final var bytes = new byte[length];
        random.write(bytes);

        int bitCounter = 0;
        for (int i = 0; i < length; i++) {
            bitCounter <<= 8;
            bitCounter += bytes[i] & 0b11111111;
        }

        bitCounter >>>= (length * 8 - bits);
        return bitCounter;
    }

    public static int nextBoundedInt(final ByteConsumer random, final int bound) {
        if (bound <= 0)
            throw new IllegalArgumentException();

        var index = nextBits(random, 31);
        var mask = bound - 1;

        if ((bound & mask) == 0) {
            index = (int)((bound * (long)index) >> 31);
        } else {
            var value = index;
            // The sum overflows to a negative value only when value lies in the last, incomplete
            // run of multiples of bound; such draws are rejected.
            while (value - (index = value % bound) + mask < 0) {
                value = nextBits(random, 31);
            }
        }
        return index;
    }
}
