package com.zenmetor.ubiquitous.radius;

/**
 * A RADIUS exchange that starts in PASSWORD mode with no number challenge.
 */
final class ChallengeState extends RadiusExchange {
    ChallengeMode mode = ChallengeMode.PASSWORD;
    String numberChallenge;

    ChallengeState(String name) {
        super(name);
    }
}
