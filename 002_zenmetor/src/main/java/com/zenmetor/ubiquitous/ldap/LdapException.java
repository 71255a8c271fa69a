/*
 * Checked error holding either a message or a wrapped cause.
 */
package com.zenmetor.ubiquitous.ldap;

public class LdapException extends Exception {

    public LdapException(String message) {
        super(message);
    }

    public LdapException(Throwable cause) {
        super(cause);
    }
}
