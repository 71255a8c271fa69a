package com.zenmetor.ubiquitous.radius;

/**
 * Matches only an empty entry and returns a NoOpResult, which creates a plain session.
 */
final class PasswordFactor {
    static final AuthStrategyProvider<NoOpResult> PROVIDER = (request, entered) -> entered.isEmpty() ? new NoOpResult() : null;

    private PasswordFactor() {
    }
}
