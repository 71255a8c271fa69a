package com.zenmetor.ubiquitous.radius;

/**
 * primary takes a bare "push". secondary takes "password,push" and stores the password as the
 * passcode.
 */
final class PushStrategies {
    static final AuthStrategyProvider<NoOpResult> primary = PushFactor.PROVIDER;
    static final AuthStrategyProvider<NoOpResult> secondary = FactorSplit.afterPassword(PushFactor.PROVIDER);

    private PushStrategies() {
    }
}
