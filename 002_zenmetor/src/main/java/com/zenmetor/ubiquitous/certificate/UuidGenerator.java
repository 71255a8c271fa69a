/*
 * Formats 16 bytes from the supplied ByteConsumer as a version-4 UUID string with the IETF variant
 * bits set.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.appliance.ByteConsumer;

import java.util.UUID;

public final class UuidGenerator {
    public static final String label;
    private final ByteConsumer random;

    static {
        // Decodes the label: each character is XORed with a key and a position pattern
        final var chars = "".toCharArray();
        final int[] pattern = { 48, 33, 104, 80, 126, 12, 86 };
        for (int i = 0; i < chars.length; i++)
            chars[i] ^= 51 ^ pattern[i % 7];
        label = new String(chars).intern();
    }

    public UuidGenerator(final ByteConsumer random) {
        this.random = random;
    }

    public String generate() {
        final var randomBytes = new byte[16];
        this.random.write(randomBytes);

        // Keeping the low nibble of byte 6 and setting the high nibble to 4 marks version 4.
        randomBytes[6] &= 0x0f;
        randomBytes[6] |= 0x40;

        // Forcing the top two bits of byte 8 to 10 sets the variant; for example 0xff becomes
        // 0xbf.
        randomBytes[8] &= 0x3f;
        randomBytes[8] |= 0x80;

        long msb = 0;
        long lsb = 0;
        int i;

        // The bytes are read big-endian: bytes 0 to 7 form the most significant half, and bytes 8
        // to 15 form the least.
        for (i = 0; i < 8; i++)
            msb = (msb << 8) | (randomBytes[i] & 0xff);

        for (i = 8; i < 16; i++)
            lsb = (lsb << 8) | (randomBytes[i] & 0xff);

        return new UUID(msb, lsb).toString();
    }
}
