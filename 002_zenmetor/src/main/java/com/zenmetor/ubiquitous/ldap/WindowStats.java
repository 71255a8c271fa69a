/*
 * Carries counts and duration bounds for one required window; the other values are not checked.
 */
package com.zenmetor.ubiquitous.ldap;

import java.util.Objects;

public record WindowStats(TimeWindow window, long requests, long failures, long successes, long minDuration,
        long maxDuration) {
    public WindowStats {
        Objects.requireNonNull(window);
    }
}
