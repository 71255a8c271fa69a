/*
 * Checked SSH error holding a message and, optionally, the underlying cause.
 */
package com.zenmetor.ubiquitous.ldap;

public class SshException extends Exception {

    public SshException(String message) {
        super(message);
    }

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
