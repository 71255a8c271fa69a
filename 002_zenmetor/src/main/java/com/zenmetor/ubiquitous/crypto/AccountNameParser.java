/*
 * Splits a raw account string into a domain and a name for AccountName; a null raw string fails at
 * the first contains call.
 */
package com.zenmetor.ubiquitous.crypto;

public final class AccountNameParser {
  private AccountNameParser() {}

  public static AccountName parse(String raw) {
    // '@' is tested first: text before the first '@' is the name and the rest is the domain, so
    // a@b@c gives name a and domain b@c.
    if (raw.contains("@")) {
      return new AccountName(
          raw.substring(raw.indexOf("@") + 1), raw.substring(0, raw.indexOf("@")));
    } else {
      // The backslash form splits at the last backslash, so d\e\f gives domain d\e and name f.
      if (raw.contains("\\")) {
        return new AccountName(
            raw.substring(0, raw.lastIndexOf("\\")),
            raw.substring(raw.lastIndexOf("\\") + 1));
      } else {
        return new AccountName(null, raw);
      }
    }
  }
}
