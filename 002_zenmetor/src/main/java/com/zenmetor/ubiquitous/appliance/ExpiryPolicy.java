package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;

public interface ExpiryPolicy {
    boolean isExpired(Instant lastUse);
}
