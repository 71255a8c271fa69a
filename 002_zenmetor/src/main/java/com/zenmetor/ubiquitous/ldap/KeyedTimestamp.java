/*
 * Pairs a required non-null key with a long timestamp value.
 */
package com.zenmetor.ubiquitous.ldap;

import java.util.Objects;

public record KeyedTimestamp(String key, long timestamp) {
    public KeyedTimestamp {
        Objects.requireNonNull(key);
    }
}
