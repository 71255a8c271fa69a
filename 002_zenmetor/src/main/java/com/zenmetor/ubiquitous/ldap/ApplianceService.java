/*
 * Holds two exception types: an unchecked one with a message and an optional cause, and a checked
 * one with no message.
 */
package com.zenmetor.ubiquitous.ldap;

public final class ApplianceService {

    public static class ApplianceServiceRuntimeException extends RuntimeException {

        public ApplianceServiceRuntimeException(String message) {
            super(message);
        }

        public ApplianceServiceRuntimeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class InvalidUpgradePackageException extends Exception {
    }
}
