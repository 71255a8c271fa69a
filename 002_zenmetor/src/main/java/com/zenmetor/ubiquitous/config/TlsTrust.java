/*
 * JAXB-bound trust settings: whether the system root certificates count, plus extra certificates
 * read through CertificateListAdapter.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.List;

@XmlAccessorType(XmlAccessType.NONE)
public final class TlsTrust {

	@XmlElement(name = "useSystemCertificates")
	private final boolean includeSystemRoots;

	@XmlElement(name = "certificates")
	@XmlJavaTypeAdapter(CertificateListAdapter.class)
	private final List<X509Certificate> certificates;

	/**
	 * Defaults for JAXB are system roots on and no extra certificates. Elements absent from the
	 * XML keep these values.
	 */
	private TlsTrust() {
		this.includeSystemRoots = true;
		this.certificates = List.of();
	}

	public TlsTrust(final boolean includeSystemRoots, final List<X509Certificate> certificates) {
		this.includeSystemRoots = includeSystemRoots;
		// Rejects a null list or a null element and stores an unmodifiable copy.
		this.certificates = List.copyOf(certificates);
	}

	public boolean includeSystemRoots() {
		return includeSystemRoots;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

}
