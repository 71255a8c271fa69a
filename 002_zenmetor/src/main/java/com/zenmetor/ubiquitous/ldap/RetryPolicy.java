package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.RateLimitConfig;

import java.time.Duration;

public record RetryPolicy(int attempts, Duration initialDelay, Duration maxDelay) {

    public RetryPolicy(RateLimitConfig config) {
        this(config.getAttempts().intValue(), Duration.ofSeconds(config.getInitialDelaySeconds().intValue()),
                Duration.ofSeconds(config.getMaxDelaySeconds().intValue()));
    }

}
