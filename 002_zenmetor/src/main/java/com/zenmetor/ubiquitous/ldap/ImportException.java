/*
 * Checked import error holding a message and, optionally, the underlying cause.
 */
package com.zenmetor.ubiquitous.ldap;

public class ImportException extends Exception {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
