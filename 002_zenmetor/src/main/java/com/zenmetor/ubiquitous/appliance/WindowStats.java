/*
 * Groups a day TimeRange, which must not be null, with long counters for attempts, logins,
 * passthroughs, failures and IP address blocks.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record WindowStats(
        TimeRange day,
        long attempts,
        long logins,
        long passthroughs,
        long failures,
        long ipAddressBlocks) {

    public WindowStats {
        Objects.requireNonNull(day);
    }
}
