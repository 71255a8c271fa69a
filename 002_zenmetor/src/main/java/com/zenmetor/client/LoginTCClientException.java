/*
 * Checked exception offering empty, message, cause and message-plus-cause constructors, each
 * delegating directly to Exception.
 */
package com.zenmetor.client;

public class LoginTCClientException extends Exception {

    public LoginTCClientException() {
    }

    public LoginTCClientException(final String message) {
        super(message);
    }

    public LoginTCClientException(final Throwable cause) {
        super(cause);
    }

    public LoginTCClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
