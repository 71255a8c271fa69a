/*
 * Produces a token of 40 lowercase hex characters from 20 bytes drawn from the supplied ByteSink.
 */
package com.zenmetor.ubiquitous.crypto;

import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.HexFormat;

public final class HexTokenGenerator {
  private HexTokenGenerator() {
    throw new AssertionError();
  }

  public static String nextToken(ByteSink random) {
    var bytes = new byte[20];
    random.write(bytes);
    return HexFormat.of().formatHex(bytes);
  }
}
