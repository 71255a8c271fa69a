/*
 * JAXB-bound syslog target with host, port, transport and facility as XML elements, each required
 * when built through the public constructor.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * NONE binds only the annotated fields, so the getters never become extra elements.
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class SyslogConfiguration {

	@XmlElement(name = "host")
	private final String host;

	@XmlElement(name = "port")
	private final Integer port;

	@XmlElement(name = "transport")
	private final String transport;

	@XmlElement(name = "facility")
	private final String facility;

	/**
	 * For JAXB: every field stays null until the XML fills it in.
	 */
	private SyslogConfiguration() {
		this.host = null;
		this.port = null;
		this.transport = null;
		this.facility = null;
	}

	public SyslogConfiguration(final String host, final Integer port, final String transport, final String facility) {
		// Each argument is checked for null in turn, so the first missing value throws
		// NullPointerException before any field is set.
		this.host = Objects.requireNonNull(host);
		this.port = Objects.requireNonNull(port);
		this.transport = Objects.requireNonNull(transport);
		this.facility = Objects.requireNonNull(facility);
	}

	public String getHost() {
		return host;
	}

	/**
	 * Returns the port as a primitive int by unboxing the stored Integer.
	 */
	public int getPort() {
		return port;
	}

	public String getTransport() {
		return transport;
	}

	public String getFacility() {
		return facility;
	}

}
