/*
 * Holds HTTP proxy settings (host, port, optional username and password) bound to XML through
 * JAXB, with value-based equality over all four fields. The public constructor requires host and
 * port, while the credentials may be null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name="httpProxy")
@XmlAccessorType(XmlAccessType.NONE)
public class HttpProxy {

	@XmlElement(name="host")
	private final String host;
	@XmlElement(name="port")
	private final int port;
	@XmlElement(name="username")
	private final String username;
	/**
	 * The password passes through ApiKeyAdapter when it is read from or written to XML.
	 */
	@XmlElement(name="password")
	@XmlJavaTypeAdapter(ApiKeyAdapter.class)
	private final BinaryValue password;

	// Used by JAXB
	@SuppressWarnings("unused")
	private HttpProxy() {
		this.host = null;
		this.port = 0;
		this.username = null;
		this.password = null;
	}

	public HttpProxy(String host, Integer port, String username, BinaryValue password) {
		this.host = Objects.requireNonNull(host);
		// Taking an Integer lets requireNonNull reject a missing port before it is unboxed; for
		// example, null throws NullPointerException instead of becoming 0.
		this.port = Objects.requireNonNull(port).intValue();
		this.username = username;
		this.password = password;
	}

	public String getHost() { return this.host; }
	public int getPort() { return this.port; }
	public String getUsername() { return this.username; }
	public BinaryValue getPassword() { return this.password; }

	@Override
	public int hashCode() {
		return Objects.hash(this.host, this.port, this.username, this.password);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		HttpProxy other = (HttpProxy) obj;
		// The int port is boxed for Objects.equals, so ports 8080 and 8080 compare equal; this
		// matches the fields that hashCode combines.
		return Objects.equals(this.host, other.host) &&
			   Objects.equals(this.port, other.port) &&
			   Objects.equals(this.username, other.username) &&
			   Objects.equals(this.password, other.password);
	}
}
