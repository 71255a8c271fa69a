package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record WindowStats(
        TimeRange range,
        long eventCount,
        long grantedCount,
        long deniedCount,
        long averageLatency,
        long maxLatency) {

    public WindowStats {
        Objects.requireNonNull(range);
    }
}
