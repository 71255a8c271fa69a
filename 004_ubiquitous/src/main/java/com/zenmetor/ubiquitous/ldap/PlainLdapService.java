/*
 * Builds an UnboundID LDAPListener in the constructor, using an LdapRequestHandler made from the
 * given factories and store. start opens the listening socket and stop shuts it down.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.core.Lifecycle;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerConfig;

import java.io.IOException;
import java.net.InetSocketAddress;

/** The LDAP listener of {@link LdapListenerService} without TLS. */
public final class PlainLdapService implements Lifecycle {

    private final LDAPListener listener;

    public PlainLdapService(InetSocketAddress address, ReporterFactory clientFactory,
                            ConfigurationStore configProvider, AuthenticatorFactory accessPolicy) {
        LdapRequestHandler handler = new LdapRequestHandler(clientFactory, configProvider, accessPolicy);
        // Only the port is taken here. With port 0, UnboundID picks a free port.
        LDAPListenerConfig listenerConfig = new LDAPListenerConfig(address.getPort(), handler);
        // Binds to the address's IP only, not to every interface.
        listenerConfig.setListenAddress(address.getAddress());
        this.listener = new LDAPListener(listenerConfig);
    }

    @Override
    public void start() throws IOException {
        listener.startListening();
    }

    @Override
    public void stop() {
        // true also closes client connections that are already open.
        listener.shutDown(true);
    }

    // The handler reads the configuration on each request: nothing to reload
    @Override
    public void reload(UbiquitousConfig config) {
    }
}
