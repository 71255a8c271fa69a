/*
 * Groups session settings: a client list, a username normalization flag, a monitoring user, and
 * exemptions for the primary bind and for listed DNs. Each list sits in a wrapper element with one
 * child per entry. Two getters supply defaults for missing elements, so callers get true and an
 * empty list instead of null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.Collections;
import java.util.List;

public final class SyncSettings implements UserSession {

	@XmlElementWrapper(name = "clients")
	@XmlElements(@XmlElement(name = "client"))
	private final List<String> clients;

	/**
	 * A primitive, so a missing element reads as false.
	 */
	@XmlElement(name = "normalizeUsernames")
	private final boolean normalizeUsernames;

	@XmlElement(name = "monitoringUser")
	private final String monitoringUser;

	/**
	 * Boxed so that a missing element stays null, which the getter turns into true.
	 */
	@XmlElement(name = "exemptPrimaryBind")
	private final Boolean exemptPrimaryBind;

	@XmlElementWrapper(name = "exemptDns")
	@XmlElements(@XmlElement(name = "exemptDn"))
	private final List<String> exemptDns;

	private SyncSettings() {
		this.clients = null;
		this.normalizeUsernames = false;
		this.monitoringUser = null;
		this.exemptPrimaryBind = null;
		this.exemptDns = null;
	}

	public SyncSettings(final List<String> clients, final boolean normalizeUsernames, final String monitoringUser,
			final Boolean exemptPrimaryBind, final List<String> exemptDns) {
		this.clients = clients;
		this.normalizeUsernames = normalizeUsernames;
		this.monitoringUser = monitoringUser;
		this.exemptPrimaryBind = exemptPrimaryBind;
		this.exemptDns = exemptDns;
	}

	/**
	 * No default here: returns null when the clients element was absent.
	 */
	public List<String> getClients() {
		return clients;
	}

	public boolean getNormalizeUsernames() {
		return normalizeUsernames;
	}

	public String getMonitoringUser() {
		return monitoringUser;
	}

	public Boolean getExemptPrimaryBind() {
		return exemptPrimaryBind != null ? exemptPrimaryBind : true;
	}

	public List<String> getExemptDns() {
		return exemptDns != null ? exemptDns : Collections.emptyList();
	}

}
