/*
 * Holds a request limit plus an interval and a duration, both as Durations.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.RateConfig;

import java.time.Duration;

public record RateLimit(int limit, Duration interval, Duration duration) {

    /**
     * Narrows each config value with intValue() and reads interval and duration as whole seconds,
     * so an interval of 90 gives Duration.ofSeconds(90).
     */
    public RateLimit(RateConfig config) {
        this(
                config.getLimit().intValue(),
                Duration.ofSeconds(config.getInterval().intValue()),
                Duration.ofSeconds(config.getDuration().intValue()));
    }
}
