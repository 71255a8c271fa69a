/*
 * Draws uniform ints in [0, max) from ByteSink bytes, packing the bytes into bits and redrawing
 * biased samples.
 */
package com.zenmetor.ubiquitous.crypto;

import com.zenmetor.ubiquitous.ldap.ByteSink;

public final class RandomIntGenerator {
  private RandomIntGenerator() {}

  private static int nextBits(ByteSink random, int bitCount) {
    // Rounding up gives 4 bytes for 31 bits.
    var numberOfBytes = (bitCount + 7) / 8;

    var nextBits = new byte[numberOfBytes];

    var bits = 0;

    random.write(nextBits);

    for (var i = 0; i < numberOfBytes; i++) {
      var byteInInt = 0xFF & nextBits[i];
      bits = (bits << 8) + byteInInt;
    }

    // An unsigned shift drops the surplus low bits: 32 bits shifted by 1 keep 31, so results lie
    // in [0, 2^31).
    return bits >>> (numberOfBytes * 8 - bitCount);
  }

  public static int nextInt(ByteSink random, int max) {
    if (max <= 0) {
      throw new IllegalArgumentException();
    }

    var bits = nextBits(random, 31);

    var m = max - 1;

    // For a power-of-two max, multiplying and shifting right by 31 keeps the top bits; for
    // example, max 8 and bits 2^30 give 4.
    if ((max & m) == 0) {
      return (int) ((max * (long) bits) >> 31);
    }

    // Reject samples from the incomplete last range to avoid modulo bias.
    for (var u = bits; u - (bits = u % max) + m < 0; u = nextBits(random, 31));

    // A draw is redone when u - u % max + (max - 1) overflows; with max 10 and u 2147483645,
    // 2147483640 + 9 goes negative.
    return bits;
  }
}
