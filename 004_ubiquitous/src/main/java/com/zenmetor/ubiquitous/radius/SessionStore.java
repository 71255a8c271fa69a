package com.zenmetor.ubiquitous.radius;

/**
 * Holds RADIUS exchanges keyed by a state string, for storing, looking up and removing them.
 */
public interface SessionStore {
    void put(String state, RadiusExchange exchange);

    RadiusExchange get(String state);

    RadiusExchange remove(String state);
}
