package com.zenmetor.ubiquitous.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenmetor.ubiquitous.ldap.ByteSink;
import java.util.ArrayDeque;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class RandomIntGeneratorTest {

  /** Hands out the given byte values in turn, one value per requested byte. */
  private static ByteSink bytes(int... values) {
    var queue = new ArrayDeque<Integer>();
    Arrays.stream(values).forEach(queue::add);
    return b -> {
      for (var i = 0; i < b.length; i++) {
        b[i] = (byte) (int) queue.remove();
      }
    };
  }

  @Test
  void staysBelowTheBoundAndRejectsTheBiasedTopRange() {
    // A power of two scales the 31 random bits: the highest draw stays below the bound.
    assertEquals(7, RandomIntGenerator.nextInt(bytes(0xFF, 0xFF, 0xFF, 0xFF), 8));

    // Other bounds take the remainder; a draw from the incomplete last range
    // (2^31 - 1 is one) is thrown away and the next draw is used.
    assertEquals(5, RandomIntGenerator.nextInt(bytes(0, 0, 0, 210), 100));
    assertEquals(5, RandomIntGenerator.nextInt(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 10), 100));

    assertThrows(IllegalArgumentException.class, () -> RandomIntGenerator.nextInt(bytes(), 0));
  }
}
