/*
 * ConnectorFactory whose two methods each build a new LdapAuthenticator from the given AuthConfig,
 * one also passing a Logger, so no instance is cached between calls.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.AuthConfig;

import org.slf4j.Logger;

public class DefaultAuthenticatorFactory implements ConnectorFactory {

    @Override
    public LdapAuthenticator createConnector(AuthConfig config) {
        return new LdapAuthenticator(config);
    }

    @Override
    public LdapAuthenticator createConnector(AuthConfig configuration, Logger logger) {
        return new LdapAuthenticator(configuration, logger);
    }
    
}
