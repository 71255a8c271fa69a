/*
 * Immutable pair of a required user name and an optional domain, built by AccountNameParser in
 * this package; a null domain is reported as an empty Optional.
 */
package com.zenmetor.ubiquitous.certificate;

import java.util.Objects;
import java.util.Optional;

/**
 * A user name with an optional domain.
 *
 */
public final class AccountName {
    private final String domain;
    private final String name;

    AccountName(final String domain, final String name) {
        this.domain = domain;
        this.name = Objects.requireNonNull(name);
    }

    public Optional<String> getDomain() {
        return Optional.ofNullable(this.domain);
    }

    public String getName() {
        return this.name;
    }
}
