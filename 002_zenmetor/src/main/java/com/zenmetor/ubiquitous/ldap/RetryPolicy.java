package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.RateLimitConfig;

import java.time.Duration;

public record RetryPolicy(int attempts, Duration initialDelay, Duration maxDelay) {

    public RetryPolicy(RateLimitConfig r) {
        this(r.getAttempts().intValue(), Duration.ofSeconds(r.getInitialDelaySeconds().intValue()),
                Duration.ofSeconds(r.getMaxDelaySeconds().intValue()));
    }

}
