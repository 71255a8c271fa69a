package com.zenmetor.ubiquitous.ldap;

import com.unboundid.ldap.listener.LDAPListenerClientConnection;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class BindAttemptFactory {

    // The connections whose first (primary) bind is done; a closed connection drops out
    private static final Set<LDAPListenerClientConnection> PRIMARY_BOUND =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private BindAttemptFactory() {
    }

    static BindAttempt create(final LDAPListenerClientConnection connection) {
        return new BindAttempt(PRIMARY_BOUND, connection);
    }
}
