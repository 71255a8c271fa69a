/*
 * PROVIDER wraps an entry of one or more digits of any length, such as "7", in an OtpFactor.
 */
package com.zenmetor.ubiquitous.radius;

final class ChallengeFactor {
    static final AuthStrategyProvider<OtpFactor> PROVIDER = (request, entered) -> entered.matches("\\d+") ? new OtpFactor(entered) : null;

    private ChallengeFactor() {
    }
}
