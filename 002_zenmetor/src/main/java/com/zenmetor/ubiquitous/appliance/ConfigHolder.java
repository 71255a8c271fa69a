package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.UbiquitousConfiguration;

public interface ConfigHolder {
	UbiquitousConfiguration getConfig();

	void setConfig(UbiquitousConfiguration configuration) throws ConfigurationException;

	byte[] getSecret();

	void setSecret(byte[] secret);

	void addListener(ConfigListener listener);
	
	void removeListener(ConfigListener listener);
}
