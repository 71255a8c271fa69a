/*
 * Records, for one client connection, whether its first bind has finished, using a set shared by
 * all attempts. begin copies the connection's membership in that set into primary; complete adds
 * the connection to the set and sets primary.
 */
package com.zenmetor.ubiquitous.ldap;

import com.unboundid.ldap.listener.LDAPListenerClientConnection;

import java.util.Set;

final class BindAttempt {

    private final Set<LDAPListenerClientConnection> primaryBound;
    private final LDAPListenerClientConnection connection;

    /** Whether the connection has made its first (primary) bind. */
    boolean primary;
    String username;

    BindAttempt(final Set<LDAPListenerClientConnection> primaryBound, final LDAPListenerClientConnection connection) {
        this.primaryBound = primaryBound;
        this.connection = connection;
    }

    void begin() {
        primary = primaryBound.contains(connection);
    }

    void complete() {
        primaryBound.add(connection);
        primary = true;
    }
}
