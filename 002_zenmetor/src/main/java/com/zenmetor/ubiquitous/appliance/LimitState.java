/*
 * Holds one key's rate limit, the time it was last serviced and a violation count.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;

public record LimitState(String key, Instant lastServiced, RateLimit rateLimit, long violationCount) {

    /**
     * Replaces only violationCount with the given number and keeps the other fields.
     */
    LimitState withAttempts(long attempts) {
        return new LimitState(key, lastServiced, rateLimit, attempts);
    }
}
