package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.ClientConfig;

import org.aaa4j.radius.client.RadiusClient;

/**
 * Creates a RadiusClient for the given client configuration.
 */
public interface RadiusClientFactory {

	public RadiusClient createClient(final ClientConfig settings);

}
