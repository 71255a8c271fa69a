package com.zenmetor.ubiquitous.radius;

/**
 * primary takes a bare six-digit code. secondary takes "password,123456" and stores the password
 * as the passcode.
 */
final class OtpStrategies {
    static final AuthStrategyProvider<OtpFactor> primary = OtpFactor.PROVIDER;
    static final AuthStrategyProvider<OtpFactor> secondary = FactorSplit.afterPassword(OtpFactor.PROVIDER);

    private OtpStrategies() {
    }
}
