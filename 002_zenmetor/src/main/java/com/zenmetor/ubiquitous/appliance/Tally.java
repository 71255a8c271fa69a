/*
 * Pairs a string value that must not be null with a long count.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record Tally(String value, long count) {

    public Tally {
        Objects.requireNonNull(value);
    }
}
