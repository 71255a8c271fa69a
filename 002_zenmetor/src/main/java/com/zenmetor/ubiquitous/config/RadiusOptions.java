/*
 * Transport choice for a RADIUS client: optional udp and tls elements, each exposed as an Optional
 * so that a missing element reads as empty.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Optional;

@XmlAccessorType(XmlAccessType.NONE)
public final class RadiusOptions {

	@XmlElement(name = "udp")
	private final DefaultRadiusOptions udp;

	@XmlElement(name = "tls")
	private final ClientCertificates tls;

	/**
	 * Used by JAXB; both fields stay null when their element is absent.
	 */
	private RadiusOptions() {
		this(null, null);
	}

	public RadiusOptions(final DefaultRadiusOptions udp, final ClientCertificates tls) {
		this.udp = udp;
		this.tls = tls;
	}

	public Optional<DefaultRadiusOptions> getUdp() {
		return Optional.ofNullable(udp);
	}

	public Optional<ClientCertificates> getTls() {
		return Optional.ofNullable(tls);
	}

}
