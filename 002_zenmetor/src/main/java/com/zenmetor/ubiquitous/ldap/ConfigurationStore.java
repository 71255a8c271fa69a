/*
 * Holds the current configuration and a byte secret, with listener registration. setConfig may
 * reject a configuration with ConfigurationException.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public interface ConfigurationStore {
	UbiquitousConfig getConfig();

	void setConfig(UbiquitousConfig configuration) throws ConfigurationException;

	byte[] getSecret();

	void setSecret(byte[] secret);

	void addListener(ConfigurationListener listener);
	
	void removeListener(ConfigurationListener listener);
}
