/*
 * TLS server transport that pairs the server's identity with its trust settings. Both are bound as
 * XML elements and both are required by the public constructor.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

@XmlAccessorType(XmlAccessType.NONE)
public final class TlsTransport implements ServerTransport {

	@XmlElement(name = "identity")
	private final TlsIdentity identity;

	@XmlElement(name = "trust")
	private final TlsTrust trust;

	/**
	 * For JAXB, which fills both fields from the XML.
	 */
	private TlsTransport() {
		this.identity = null;
		this.trust = null;
	}

	public TlsTransport(final TlsIdentity identity, final TlsTrust trust) {
		this.identity = Objects.requireNonNull(identity);
		this.trust = Objects.requireNonNull(trust);
	}

	public TlsIdentity getIdentity() {
		return identity;
	}

	public TlsTrust getTrust() {
		return trust;
	}

}
