/*
 * Returns 8 lowercase hex characters built from 4 bytes drawn from a new SecureRandom on each
 * call.
 */
package com.zenmetor.ubiquitous.certificate;

import java.security.SecureRandom;
import java.util.HexFormat;

public final class ShortIdGenerator {
    public static String generate() {
        final byte[] id = new byte[4];
        new SecureRandom().nextBytes(id);
        final var hex = HexFormat.of();
        return hex.formatHex(id);
    }
}
