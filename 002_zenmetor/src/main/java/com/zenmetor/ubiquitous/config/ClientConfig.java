/*
 * Settings stored as the radiusDirectory XML element: host, port, transport, an optional secret
 * and two Message Authenticator flags. It extends Directory with an Identifier built from the id
 * string and a name. It reports no dependencies on other directories.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Set;

@XmlRootElement(name = "radiusDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class ClientConfig extends Directory {

	@XmlElement(name = "host")
	private final String host;

	/**
	 * Kept boxed, so a missing element leaves it null. getPort then throws NullPointerException
	 * when it unboxes the value.
	 */
	@XmlElement(name = "port")
	private final Integer port;

	@XmlElement(name = "transport")
	@XmlJavaTypeAdapter(TransportAdapter.class)
	private final ServerTransport transport;

	@XmlElement(name = "secret")
	@XmlJavaTypeAdapter(ApiKeyAdapter.class)
	private final BinaryValue secret;

	@XmlElement(name = "sendMessageAuthenticator")
	private final boolean sendMessageAuthenticator;

	@XmlElement(name = "requireMessageAuthenticator")
	private final boolean requireMessageAuthenticator;

	/**
	 * Used by JAXB. Both flags stay false when their elements are absent.
	 */
	private ClientConfig() {
		this.host = null;
		this.port = null;
		this.transport = null;
		this.secret = null;
		this.sendMessageAuthenticator = false;
		this.requireMessageAuthenticator = false;
	}

	/**
	 * Host, port and transport are required, and null for any of them throws NullPointerException.
	 * The secret may be null.
	 */
	public ClientConfig(final String id, final String name, final String host, final Integer port, final ServerTransport transport,
			final BinaryValue secret, final boolean sendMessageAuthenticator, final boolean requireMessageAuthenticator) {
		super(new Identifier(id), name);
		this.host = Objects.requireNonNull(host);
		this.port = Objects.requireNonNull(port);
		this.transport = Objects.requireNonNull(transport);
		this.secret = secret;
		this.sendMessageAuthenticator = sendMessageAuthenticator;
		this.requireMessageAuthenticator = requireMessageAuthenticator;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public ServerTransport getTransport() {
		return transport;
	}

	public BinaryValue getSecret() {
		return secret;
	}

	/**
	 * Returns sendMessageAuthenticator under another name. verifyMessageAuthenticator below
	 * likewise returns requireMessageAuthenticator.
	 */
	public boolean useMessageAuthenticator() {
		return sendMessageAuthenticator;
	}

	public boolean verifyMessageAuthenticator() {
		return requireMessageAuthenticator;
	}

	/**
	 * Always an empty immutable set.
	 */
	@Override
	public Set<Directory> getDependencies() {
		return Set.of();
	}

}
