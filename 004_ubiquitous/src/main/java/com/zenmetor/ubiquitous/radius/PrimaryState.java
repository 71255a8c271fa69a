package com.zenmetor.ubiquitous.radius;

/**
 * A RADIUS exchange that starts in PASSWORD mode with no number challenge.
 */
final class PrimaryState extends RadiusExchange {
    PrimaryMode mode = PrimaryMode.PASSWORD;
    String numberChallenge;

    PrimaryState(String name) {
        super(name);
    }
}
