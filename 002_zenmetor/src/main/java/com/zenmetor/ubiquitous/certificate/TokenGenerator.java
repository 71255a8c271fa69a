/*
 * Builds a token of 40 lowercase hex characters from 20 bytes that the caller's ByteConsumer
 * fills; the constructor throws, so the class only offers its static method.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.appliance.ByteConsumer;

import java.util.HexFormat;

public final class TokenGenerator {
    private TokenGenerator() {
        throw new AssertionError();
    }

    public static String generateToken(final ByteConsumer random) {
        final var key = new byte[20];
        random.write(key);
        final var hex = HexFormat.of();
        return hex.formatHex(key);
    }
}
