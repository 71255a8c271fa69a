/*
 * Keeps authentication state by string key and drops each entry once it has been in the map for
 * sixty minutes. Expiry is passive: stale entries are removed when the map is accessed, not by a
 * background thread. The map is static, so all instances share the map made by the most recent
 * constructor call.
 */
package com.zenmetor.ubiquitous.radius;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class ExpiringStateStore implements CacheStore {
    private final static Duration EXPIRY = Duration.ofMinutes(60);

    private static Map<String, AuthState> store;

    public ExpiringStateStore() {
        // The synchronized wrapper guards the expiring map, whose own reads also remove entries.
        store = Collections.synchronizedMap(new PassiveExpiringMap<String, AuthState>(EXPIRY.toMillis()));
    }

    @Override
    public void put(String key, AuthState value) {
        store.put(key, value);
    }

    @Override
    public AuthState get(String key) {
        return store.get(key);
    }

    @Override
    public AuthState remove(String key) {
        return store.remove(key);
    }
}
