package com.zenmetor.ubiquitous.radius;

/**
 * primary accepts exactly eight digits, such as "12345678", as an OtpFactor. secondary accepts the
 * same after "password,".
 */
final class TokenStrategies {
    static final AuthStrategyProvider<OtpFactor> primary = (request, entered) -> entered.matches("\\d{8}") ? new OtpFactor(entered) : null;
    static final AuthStrategyProvider<OtpFactor> secondary = FactorSplit.afterPassword(primary);

    private TokenStrategies() {
    }
}
