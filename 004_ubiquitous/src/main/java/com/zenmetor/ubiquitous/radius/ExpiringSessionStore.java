package com.zenmetor.ubiquitous.radius;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class ExpiringSessionStore implements SessionStore {
    private static final Duration timeout = Duration.ofMinutes(60);
    private static Map<String, RadiusExchange> entries;

    public ExpiringSessionStore() {
        entries = Collections
                .synchronizedMap(new PassiveExpiringMap<String, RadiusExchange>(timeout.toMillis()));
    }

    @Override
    public void put(String s, RadiusExchange ex) {
        entries.put(s, ex);
    }

    @Override
    public RadiusExchange get(String s) {
        return entries.get(s);
    }

    @Override
    public RadiusExchange remove(String s) {
        return entries.remove(s);
    }
}
