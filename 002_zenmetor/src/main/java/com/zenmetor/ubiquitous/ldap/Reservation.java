/*
 * Record of a ResourceKey and a time. The compact constructor rejects null for either.
 */
package com.zenmetor.ubiquitous.ldap;

import java.time.Instant;
import java.util.Objects;

record Reservation(ResourceKey key, Instant reservedAt) {
    public Reservation {
        Objects.requireNonNull(key);
        Objects.requireNonNull(reservedAt);
    }
}
