package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.RateLimitConfig;

import java.time.Duration;

public record RetryPolicy(int attempts, Duration initialDelay, Duration maxDelay) {

    public RetryPolicy(RateLimitConfig r) {
        this(r.maxAttempts().intValue(), Duration.ofSeconds(r.windowSeconds().intValue()),
                Duration.ofSeconds(r.lockoutSeconds().intValue()));
    }

}
