/*
 * Keeps RadiusExchange objects keyed by a state string, so that a later request carrying that
 * state can find its exchange again.
 */
package com.zenmetor.ubiquitous.radius;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class ExpiringSessionStore implements SessionStore {
    private static final Duration timeout = Duration.ofMinutes(60);
    private static Map<String, RadiusExchange> entries;

    public ExpiringSessionStore() {
        // PassiveExpiringMap drops an entry 60 minutes after its put, so get returns null once
        // that time has passed. The synchronized wrapper serialises put, get and remove.
        entries = Collections
                .synchronizedMap(new PassiveExpiringMap<String, RadiusExchange>(timeout.toMillis()));
    }

    @Override
    public void put(String state, RadiusExchange exchange) {
        entries.put(state, exchange);
    }

    @Override
    public RadiusExchange get(String state) {
        return entries.get(state);
    }

    @Override
    public RadiusExchange remove(String state) {
        return entries.remove(state);
    }
}
