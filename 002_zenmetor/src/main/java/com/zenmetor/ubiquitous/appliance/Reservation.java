/*
 * Ties an Endpoint to an expiry instant; a null for either one throws NullPointerException.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.Objects;

record Reservation(Endpoint target, Instant expiresAt) {

    public Reservation {
        Objects.requireNonNull(target);
        Objects.requireNonNull(expiresAt);
    }
}
