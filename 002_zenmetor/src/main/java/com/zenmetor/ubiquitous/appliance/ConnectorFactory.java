/*
 * Builds an LdapConnector from an AuthConfig, with or without a caller-supplied slf4j Logger.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.AuthConfig;

import org.slf4j.Logger;

public interface ConnectorFactory {
    LdapConnector createConnector(AuthConfig config);
    LdapConnector createConnector(AuthConfig config, Logger logger);
}
