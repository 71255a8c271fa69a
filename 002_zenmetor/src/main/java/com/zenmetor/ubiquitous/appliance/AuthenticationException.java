package com.zenmetor.ubiquitous.appliance;

public class AuthenticationException extends Exception {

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
