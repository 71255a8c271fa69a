/*
 * Returns 8 lowercase hex characters from 4 bytes of a new SecureRandom created on each call.
 */
package com.zenmetor.ubiquitous.crypto;

import java.security.SecureRandom;
import java.util.HexFormat;

public final class RandomHexGenerator {
  public static String nextHex() {
    var bytes = new byte[4];
    new SecureRandom().nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }
}
