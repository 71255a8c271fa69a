/*
 * Transport variant for a disabled endpoint: both conversions ignore their inputs and return a
 * fresh DisabledConfig, so nothing from the current or existing configuration carries over.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.DisabledConfig;
import com.zenmetor.ubiquitous.domain.EndpointConfiguration;

public class DisabledSettings extends Transport {

	@Override
	public DisabledConfig toNewConfiguration() {
		return new DisabledConfig();
	}

	@Override
	public DisabledConfig toExistingConfiguration(EndpointConfiguration current, AppConfigSet existing) {
		return new DisabledConfig();
	}
}
