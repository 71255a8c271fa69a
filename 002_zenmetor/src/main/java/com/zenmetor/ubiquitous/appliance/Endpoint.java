/*
 * Pairs an EventKind with an address string, and neither of the two may be null.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record Endpoint(EventKind protocol, String address) {

    public Endpoint {
        Objects.requireNonNull(protocol);
        Objects.requireNonNull(address);
    }
}
