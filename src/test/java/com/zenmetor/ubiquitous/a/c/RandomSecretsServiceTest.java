package com.zenmetor.ubiquitous.a.c;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RandomSecretsServiceTest {

    @Test
    void sessionSecretIsDrawnOnceFromTheRandomSourceAndCallersCannotChangeIt() {
        var draws = new int[1];
        var secrets = new RandomSecretsService(bytes -> Arrays.fill(bytes, (byte) ++draws[0]));

        var first = secrets.getSessionTokenSecret();
        Arrays.fill(first, (byte) 0);

        var expected = new byte[32];
        Arrays.fill(expected, (byte) 1);
        assertArrayEquals(expected, secrets.getSessionTokenSecret());
    }
}
