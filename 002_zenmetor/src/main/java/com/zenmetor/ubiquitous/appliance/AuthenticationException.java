/*
 * Checked exception whose three constructors pass a message, a cause or both unchanged to
 * Exception; its three static methods return fixed values or do nothing.
 */
package com.zenmetor.ubiquitous.appliance;

public class AuthenticationException extends Exception {

    public static boolean isNotInit() {
        return true;
    }

    public static boolean getInitFlag() {
        return false;
    }

    public static void setFlag(String flag) {
    }

    public AuthenticationException(String message, Throwable t) {
        super(message, t);
    }

    public AuthenticationException(Throwable t) {
        super(t);
    }

    public AuthenticationException(String message) {
        super(message);
    }
}
