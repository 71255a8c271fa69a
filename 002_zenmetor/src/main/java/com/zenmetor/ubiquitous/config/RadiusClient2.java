/*
 * JAXB-bound settings for one RADIUS client entry: the client list, transports, shared secret,
 * message mode, authenticator and proxy-state flags, rate limit, extra attributes and header
 * settings. The secret goes through ApiKeyAdapter, so its stored form depends on which subclass,
 * plain or AES-GCM, is in use. The object is immutable except for headerSettings, which JAXB sets
 * or the with methods copy onto a new instance.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;
import java.util.Optional;

@XmlAccessorType(XmlAccessType.NONE)
public final class RadiusClient2 implements UserSession {

	/**
	 * Written as a clients wrapper with one client element per entry; the list is stored as
	 * passed, not copied.
	 */
	@XmlElementWrapper(name = "clients")
	@XmlElement(name = "client")
	private final List<String> clients;

	@XmlElement(name = "transports")
	private final RadiusOptions transports;

	/**
	 * Held as a BinaryValue in memory; its XML form is the ProtectedValue the adapter produces.
	 */
	@XmlElement(name = "secret")
	@XmlJavaTypeAdapter(ApiKeyAdapter.class)
	private final BinaryValue secret;

	/**
	 * The element name picks the Message subtype: direct, challenge, challengeInteractive or
	 * iframe, each mapped to its class.
	 */
	@XmlElements({
			@XmlElement(name = "direct", type = NoMessage.class),
			@XmlElement(name = "challenge", type = SingleMessage.class),
			@XmlElement(name = "challengeInteractive", type = TwoPartMessage.class),
			@XmlElement(name = "iframe", type = EmptyLdapConfiguration.class) })
	private final Message message;

	@XmlElement(name = "normalizeUsernames")
	private final boolean normalizeUsernames;

	@XmlElement(name = "monitoringUser")
	private final String monitoringUser;

	@XmlElement(name = "sendMessageAuthenticator")
	private final boolean sendMessageAuthenticator;

	/**
	 * Boxed so that an absent element stays null, which the getter reports as an empty Optional
	 * rather than false.
	 */
	@XmlElement(name = "requireMessageAuthenticator")
	private final Boolean requireMessageAuthenticator;

	/**
	 * Uses the same three-state handling as requireMessageAuthenticator.
	 */
	@XmlElement(name = "limitProxyState")
	private final Boolean limitProxyState;

	@XmlElement(name = "rateLimit")
	private final RateLimitConfig rateLimit;

	@XmlElementWrapper(name = "attributes")
	@XmlElement(name = "attribute")
	private final List<KeyValue> attributes;

	/**
	 * Neither final nor a constructor argument; JAXB fills it, and the with methods carry it over.
	 */
	@XmlElement(name = "headerSettings")
	private HeaderSettings headerSettings;

	/**
	 * Used by JAXB; every reference starts null and both primitive flags start false.
	 */
	private RadiusClient2() {
		this(null, null, null, null, false, null, false, null, null, null, null);
	}

	public RadiusClient2(final List<String> clients, final RadiusOptions transports, final BinaryValue secret, final Message message,
			final boolean normalizeUsernames, final String monitoringUser, final boolean sendMessageAuthenticator,
			final Boolean requireMessageAuthenticator, final Boolean limitProxyState, final RateLimitConfig rateLimit,
			final List<KeyValue> attributes) {
		// No argument is checked or copied, so callers share the lists they pass in.
		this.clients = clients;
		this.transports = transports;
		this.secret = secret;
		this.message = message;
		this.normalizeUsernames = normalizeUsernames;
		this.monitoringUser = monitoringUser;
		this.sendMessageAuthenticator = sendMessageAuthenticator;
		this.requireMessageAuthenticator = requireMessageAuthenticator;
		this.limitProxyState = limitProxyState;
		this.rateLimit = rateLimit;
		this.attributes = attributes;
	}

	public List<String> getClients() {
		return clients;
	}

	public RadiusOptions getTransports() {
		return transports;
	}

	public BinaryValue getSecret() {
		return secret;
	}

	public Message getMessage() {
		return message;
	}

	public boolean getNormalizeUsernames() {
		return normalizeUsernames;
	}

	public String getMonitoringUser() {
		return monitoringUser;
	}

	public boolean getSendMessageAuthenticator() {
		return sendMessageAuthenticator;
	}

	public Optional<Boolean> getRequireMessageAuthenticator() {
		return Optional.ofNullable(requireMessageAuthenticator);
	}

	public Optional<Boolean> getLimitProxyState() {
		return Optional.ofNullable(limitProxyState);
	}

	public Optional<RateLimitConfig> getRateLimit() {
		return Optional.ofNullable(rateLimit);
	}

	public List<KeyValue> getAttributes() {
		return attributes;
	}

	/**
	 * Never returns null: a missing section yields a new empty HeaderSettings, whose
	 * userAttributeName is null.
	 */
	public HeaderSettings getHeaderSettings() {
		return headerSettings != null ? headerSettings : new HeaderSettings();
	}

	/**
	 * Sets the field on the new copy and returns it, so each with method can chain this after the
	 * constructor, which has no header settings parameter.
	 */
	private RadiusClient2 withHeaderSettingsOf(final RadiusClient2 source) {
		this.headerSettings = source.headerSettings;
		return this;
	}

	/**
	 * Returns a new client with only this flag replaced and leaves the original unchanged. Because
	 * the boolean is boxed, the result always reports a present Optional.
	 */
	public RadiusClient2 withRequireMessageAuthenticator(final boolean requireMessageAuthenticator) {
		return new RadiusClient2(clients, transports, secret, message, normalizeUsernames, monitoringUser, sendMessageAuthenticator,
				requireMessageAuthenticator, limitProxyState, rateLimit, attributes).withHeaderSettingsOf(this);
	}

	/**
	 * Works like withRequireMessageAuthenticator but replaces only limitProxyState.
	 */
	public RadiusClient2 withLimitProxyState(final boolean limitProxyState) {
		return new RadiusClient2(clients, transports, secret, message, normalizeUsernames, monitoringUser, sendMessageAuthenticator,
				requireMessageAuthenticator, limitProxyState, rateLimit, attributes).withHeaderSettingsOf(this);
	}

}
