package com.zenmetor.ubiquitous.radius;

/**
 * primary accepts a bare "call". secondary accepts "password,call" and stores the text before the
 * comma as the passcode.
 */
final class ChallengeStrategies {
    static final AuthStrategyProvider<VoiceFactor> primary = VoiceFactor.PROVIDER;
    static final AuthStrategyProvider<VoiceFactor> secondary = FactorSplit.afterPassword(VoiceFactor.PROVIDER);

    private ChallengeStrategies() {
    }
}
