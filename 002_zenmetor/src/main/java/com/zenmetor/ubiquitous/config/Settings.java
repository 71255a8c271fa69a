/*
 * Top-level application settings: the administration panel, optional RADIUS, LDAP, HTTP proxy,
 * HTTP trust and syslog sections, and a time zone id. The object is immutable: each with method
 * builds a new Settings through the public constructor, changing one part and keeping the rest.
 * Optional getters report missing sections as empty, while the admin panel and time zone are
 * required.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;
import java.util.Optional;

@XmlAccessorType(XmlAccessType.NONE)
public final class Settings {

	@XmlElement(name = "administrationPanel")
	private final AdminPanel adminPanel;

	@XmlElement(name = "radius")
	private final RadiusConfiguration radius;

	@XmlElement(name = "ldap")
	private final LdapSecurityConfiguration ldap;

	@XmlElement(name = "httpProxy")
	private final HttpProxy httpProxy;

	@XmlElement(name = "httpTrust")
	private final HttpTrust httpTrust;

	@XmlElement(name = "syslog")
	private final SyslogConfiguration syslog;

	@XmlElement(name = "timeZone")
	private final String timeZoneId;

	/**
	 * Used by JAXB; every field starts null and is filled from its element.
	 */
	private Settings() {
		this.adminPanel = null;
		this.radius = null;
		this.ldap = null;
		this.httpProxy = null;
		this.httpTrust = null;
		this.syslog = null;
		this.timeZoneId = null;
	}

	/**
	 * Only adminPanel and timeZoneId are checked for null; the other sections may be null and read
	 * back as empty Optionals. The parameter order differs from the field order: radius comes
	 * after httpTrust.
	 */
	public Settings(final AdminPanel adminPanel, final HttpProxy httpProxy, final HttpTrust httpTrust,
			final RadiusConfiguration radius, final LdapSecurityConfiguration ldap, final SyslogConfiguration syslog, final String timeZoneId) {
		this.adminPanel = Objects.requireNonNull(adminPanel);
		this.radius = radius;
		this.ldap = ldap;
		this.httpProxy = httpProxy;
		this.httpTrust = httpTrust;
		this.syslog = syslog;
		this.timeZoneId = Objects.requireNonNull(timeZoneId);
	}

	public AdminPanel getAdminPanel() {
		return adminPanel;
	}

	public Optional<RadiusConfiguration> getRadius() {
		return Optional.ofNullable(radius);
	}

	public Optional<LdapSecurityConfiguration> getLdap() {
		return Optional.ofNullable(ldap);
	}

	public Optional<HttpProxy> getHttpProxy() {
		return Optional.ofNullable(httpProxy);
	}

	public Optional<HttpTrust> getHttpTrust() {
		return Optional.ofNullable(httpTrust);
	}

	public Optional<SyslogConfiguration> getSyslog() {
		return Optional.ofNullable(syslog);
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	/**
	 * Every with method goes through the constructor, so it throws NullPointerException if the
	 * result would lack an admin panel or time zone. This happens even when that part is not the
	 * one being replaced, for example on an unmarshalled object with no timeZone element.
	 */
	public Settings withAdminPanel(final AdminPanel adminPanel) {
		return new Settings(adminPanel, httpProxy, httpTrust, radius, ldap, syslog, timeZoneId);
	}

	/**
	 * Passing null clears the RADIUS section, and getRadius then returns empty.
	 */
	public Settings withRadius(final RadiusConfiguration radius) {
		return new Settings(adminPanel, httpProxy, httpTrust, radius, ldap, syslog, timeZoneId);
	}

	public Settings withLdap(final LdapSecurityConfiguration ldap) {
		return new Settings(adminPanel, httpProxy, httpTrust, radius, ldap, syslog, timeZoneId);
	}

	public Settings withHttpProxy(final HttpProxy httpProxy) {
		return new Settings(adminPanel, httpProxy, httpTrust, radius, ldap, syslog, timeZoneId);
	}

	public Settings withHttpTrust(final HttpTrust httpTrust) {
		return new Settings(adminPanel, httpProxy, httpTrust, radius, ldap, syslog, timeZoneId);
	}

	public Settings withSyslog(final SyslogConfiguration syslog) {
		return new Settings(adminPanel, httpProxy, httpTrust, radius, ldap, syslog, timeZoneId);
	}

	/**
	 * The time zone id is kept as a plain string and is not validated here.
	 */
	public Settings withTimeZoneId(final String timeZoneId) {
		return new Settings(adminPanel, httpProxy, httpTrust, radius, ldap, syslog, timeZoneId);
	}

}
