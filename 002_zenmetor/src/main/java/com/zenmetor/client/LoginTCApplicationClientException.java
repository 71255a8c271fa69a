/*
 * Checked exception with the four standard constructors, each passing straight to Exception; it is
 * separate from, not a subtype of, the other client exception.
 */
package com.zenmetor.client;

public class LoginTCApplicationClientException extends Exception {

    public LoginTCApplicationClientException() {
    }

    public LoginTCApplicationClientException(final String message) {
        super(message);
    }

    public LoginTCApplicationClientException(final Throwable cause) {
        super(cause);
    }

    public LoginTCApplicationClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
