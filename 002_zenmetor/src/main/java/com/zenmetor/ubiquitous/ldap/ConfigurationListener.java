/*
 * Callback told of a new configuration, passed as the call's argument.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public interface ConfigurationListener {
	void onConfigurationChanged(UbiquitousConfig config);
}
