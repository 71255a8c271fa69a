/*
 * Immutable retry limits: attempts, window and lockout. The extra constructor builds them from a
 * RateLimitConfig, and a null config value fails on intValue.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.RateLimitConfig;

import java.time.Duration;

public record RetryPolicy(int attempts, Duration window, Duration lockout) {

    public RetryPolicy(RateLimitConfig config) {
        this(config.maxAttempts().intValue(), Duration.ofSeconds(config.windowSeconds().intValue()),
                Duration.ofSeconds(config.lockoutSeconds().intValue()));
    }

}
