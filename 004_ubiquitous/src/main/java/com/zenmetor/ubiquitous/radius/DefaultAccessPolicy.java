/*
 * Builds an Authenticator2 for each endpoint from three parts. The first-factor Authenticator is
 * chosen by the endpoint's attribute source, and the ChallengePolicy by its user source. The
 * AuthenticatorBuilder comes from the global settings and the endpoint's service configuration.
 * For RADIUS endpoints, the client's message type selects the handler class; LDAP endpoints always
 * get a PushAuthenticator. Each call builds new objects from the configuration passed in, so a
 * changed configuration applies from the next call.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.Authenticator2;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.SingleMessage;
import com.zenmetor.ubiquitous.config.StaticUsers;
import com.zenmetor.ubiquitous.config.TwoPartMessage;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.RadiusClientFactory;
import com.zenmetor.ubiquitous.ldap.ReporterFactory;

public final class DefaultAccessPolicy implements AuthenticatorFactory {
    private final ByteSink random;
    private final EventService events;
    private final ReporterFactory ldapClients;
    private final RadiusClientFactory radiusClients;
    private final ExchangeFactory apiClients;
    private final SessionStore sessions;

    public DefaultAccessPolicy(ByteSink random, EventService events, ReporterFactory ldapClients,
            RadiusClientFactory radiusClients, ExchangeFactory apiClients, SessionStore sessions) {
        this.random = random;
        this.events = events;
        this.ldapClients = ldapClients;
        this.radiusClients = radiusClients;
        this.apiClients = apiClients;
        this.sessions = sessions;
    }

    @Override
    public Authenticator2 getAuthenticator(UbiquitousConfig config, RadiusEndpoint endpoint) {
        final Authenticator firstFactor = firstFactor(endpoint);
        final ChallengePolicy gate = gate(endpoint);
        final AuthenticatorBuilder clientBuilder = clientBuilder(config, endpoint);
        // A pattern switch with no null case, so a null message throws NullPointerException. Any
        // other message type falls to the default.
        return switch (endpoint.getClient().getMessage()) {
            case SingleMessage message -> new RadiusChallengeHandler(endpoint, message, firstFactor, gate, clientBuilder, sessions, random, events);
            case TwoPartMessage message -> new RadiusPrimaryHandler(endpoint, message, firstFactor, gate, clientBuilder, sessions, random, events);
            // Unlike the two handlers above, it gets no SessionStore.
            default -> new PushAuthenticator(endpoint, firstFactor, gate, clientBuilder, random, events);
        };
    }

    @Override
    public Authenticator2 getAuthenticator(UbiquitousConfig config, LdapEndpoint endpoint) {
        return new PushAuthenticator(endpoint, firstFactor(endpoint), gate(endpoint), clientBuilder(config, endpoint), random, events);
    }

    private Authenticator firstFactor(BaseEndpoint endpoint) {
        // An LDAP directory gives LdapRadiusAuthenticator, a RADIUS directory gives
        // RadiusAuthenticator, and any other source gives NoOpAuthenticator. A null source throws
        // NullPointerException.
        return switch (endpoint.getAttributeSource()) {
            case LdapDirectoryConfiguration directory -> new LdapRadiusAuthenticator(directory, ldapClients);
            case RadiusDirectoryConfiguration directory -> new RadiusAuthenticator(directory, radiusClients);
            default -> new NoOpAuthenticator();
        };
    }

    private ChallengePolicy gate(BaseEndpoint endpoint) {
        return switch (endpoint.getUserSource()) {
            case GroupMembership groups -> new LdapGroupChallenge(groups, ldapClients);
            // The match ignores letter case, so "Alice" matches "alice". An empty list challenges
            // nobody, and a null username throws NullPointerException when the method reference is
            // bound.
            case StaticUsers users -> (request, username) -> users.getUsernames().stream().anyMatch(username::equalsIgnoreCase);
            // Any other user source challenges every user.
            default -> (request, username) -> true;
        };
    }

    private AuthenticatorBuilder clientBuilder(UbiquitousConfig config, BaseEndpoint endpoint) {
        // Proxy and trust settings become null when absent. A missing LoginTC section throws
        // NoSuchElementException, so no authenticator can be built without it.
        return new AuthenticatorBuilder(apiClients, config.getSettings().getHttpProxy().orElse(null),
                config.getSettings().getHttpTrust().orElse(null), config.getLoginTc().orElseThrow(), endpoint.getServiceConfig());
    }
}
