/*
 * Builds random version-4 UUID strings from 16 bytes of the supplied ByteSink, and also exposes a
 * label decoded from an XOR-masked literal at class load.
 */
package com.zenmetor.ubiquitous.crypto;

import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.UUID;

public final class UuidGenerator {
  public UuidGenerator(ByteSink random) {
    this.random = random;
  }

  public String generate() {
    var bytes = new byte[16];

    random.write(bytes);

    // Byte 6's top nibble is cleared and set to 4, marking version 4.
    bytes[6] &= 0x0f;
    bytes[6] |= 0x40;
    // Byte 8's top two bits become binary 10, the standard variant.
    bytes[8] &= 0x3f;
    bytes[8] |= 0x80;

    long mostSignificantBits = 0;
    // Bytes 0 to 7 are packed big-endian into the high long, and bytes 8 to 15 into the low long.
    for (var i = 0; i < 8; i++) {
      mostSignificantBits = (mostSignificantBits << 8) | (bytes[i] & 0xff);
    }

    long leastSignificantBits = 0;
    for (var i = 8; i < 16; i++) {
      leastSignificantBits = (leastSignificantBits << 8) | (bytes[i] & 0xff);
    }

    return new UUID(mostSignificantBits, leastSignificantBits).toString();
  }

  private final ByteSink random;

  public static final String label;

  static {
    // Decodes the XOR-masked label string.
    var chars = "".toCharArray();
    int[] mask = {24, 11, 59, 31, 83, 54, 110};
    var index = 0;
    do {
      // Each char is XORed with 110 ^ mask[index % 7], and the mask repeats every seven
      // characters.
      chars[index] = (char) (chars[index] ^ (110 ^ mask[index % 7]));
      index++;
    } while (index < chars.length);
    label = new String(chars).intern();
  }
}
