package com.zenmetor.ubiquitous.radius;

/**
 * Two modes. ChallengeState starts in PASSWORD.
 */
enum ChallengeMode {
    PASSWORD,
    CHALLENGE
}
