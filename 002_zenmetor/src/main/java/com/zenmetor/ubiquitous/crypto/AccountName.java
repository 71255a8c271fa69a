/*
 * Holds an account name plus an optional domain, built in this package by AccountNameParser; the
 * name must be non-null, and a null domain comes back as an empty Optional.
 */
package com.zenmetor.ubiquitous.crypto;

import java.util.Objects;
import java.util.Optional;

public final class AccountName {
  AccountName(String domain, String name) {
    this.domain = domain;
    this.name = Objects.requireNonNull(name);
  }

  public Optional<String> getDomain() {
    return Optional.ofNullable(domain);
  }

  public String getName() {
    return name;
  }

  private final String domain;
  private final String name;
}
