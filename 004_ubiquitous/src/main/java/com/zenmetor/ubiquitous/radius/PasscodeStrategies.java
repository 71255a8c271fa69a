package com.zenmetor.ubiquitous.radius;

/**
 * primary takes a bare nine-digit code. secondary takes "password,123456789" and stores the
 * password as the passcode.
 */
final class PasscodeStrategies {
    static final AuthStrategyProvider<BackupCodeFactor> primary = BackupCodeFactor.PROVIDER;
    static final AuthStrategyProvider<BackupCodeFactor> secondary = FactorSplit.afterPassword(BackupCodeFactor.PROVIDER);

    private PasscodeStrategies() {
    }
}
