/*
 * Wraps a provider so it reads the text after the last comma as the factor. When that text yields
 * a strategy, the text before the comma is stored as the request's passcode.
 */
package com.zenmetor.ubiquitous.radius;

final class FactorSplit {
    private static final char SEPARATOR = ',';

    private FactorSplit() {
    }

    static <T extends AuthStrategy> AuthStrategyProvider<T> afterPassword(AuthStrategyProvider<T> factor) {
        return (request, entered) -> {
            // The last comma is used, so "pa,ss,123456" gives factor "123456" and passcode
            // "pa,ss". An entry with no comma returns null.
            final int at = entered.lastIndexOf(SEPARATOR);
            if (at < 0) {
                return null;
            }
            final T strategy = factor.create(request, entered.substring(at + 1));
            if (strategy != null) {
                // Set only on a match, so an entry that does not match leaves the request
                // unchanged.
                request.setPasscode(entered.substring(0, at));
            }
            return strategy;
        };
    }
}
