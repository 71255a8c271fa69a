/*
 * Selects an Authenticator2 for a configuration, overloaded on whether the request arrives through
 * a RADIUS client endpoint or an LDAP endpoint.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.appliance.Authenticator2;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public interface AuthenticatorFactory {
	Authenticator2 getAuthenticator(UbiquitousConfig config, RadiusEndpoint client);

	Authenticator2 getAuthenticator(UbiquitousConfig config, LdapEndpoint endpoint);
}
