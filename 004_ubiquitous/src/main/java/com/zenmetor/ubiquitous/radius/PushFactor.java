package com.zenmetor.ubiquitous.radius;

/**
 * Matches "push" in any letter case, such as "PUSH", and returns a plain-session NoOpResult.
 */
final class PushFactor {
    static final AuthStrategyProvider<NoOpResult> PROVIDER = (request, entered) -> entered.equalsIgnoreCase("push") ? new NoOpResult() : null;

    private PushFactor() {
    }
}
