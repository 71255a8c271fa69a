/*
 * Mutable holder pairing the current UbiquitousConfiguration with a TrustedHosts handler; both
 * start null and have no synchronization, so readers must handle null before they are set.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.UbiquitousConfiguration;

public class ServerContext {
	private UbiquitousConfiguration config = null;

	private TrustedHosts handler = null;

	public UbiquitousConfiguration getConfig() {
		return this.config;
	}

	public void setConfig(UbiquitousConfiguration config) {
		this.config = config;
	}

	public TrustedHosts getHandler() {
		return this.handler;
	}

	public void setHandler(TrustedHosts handler) {
		this.handler = handler;
	}
}
