package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.ClientConfig2;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfiguration;

public interface AuthenticatorFactory {
	Authenticator2 createAuthenticator(UbiquitousConfiguration config, ClientConfig2 client);

	Authenticator2 createAuthenticator(UbiquitousConfiguration config, LdapEndpoint endpoint);
}
