/*
 * Holds the TLS trust settings for HTTP calls: whether to use the system certificates, plus a list
 * of extra certificates. JAXB reads the list through CertificateListAdapter.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name="httpTrust")
@XmlAccessorType(XmlAccessType.NONE)
public class HttpTrust {

	@XmlElement(name="useSystemCertificates")
	private final boolean useSystemCertificates;
	@XmlElement(name="certificates")
	@XmlJavaTypeAdapter(CertificateListAdapter.class)
	private final List<Certificate> certificates;

	/**
	 * JAXB starts from this constructor, so an XML document that omits either element keeps system
	 * certificates on and an empty list.
	 */
	private HttpTrust() {
		this.useSystemCertificates = true;
		this.certificates = List.of();
	}

	public HttpTrust(boolean useSystemCertificates, List<Certificate> certificates) {
		this.useSystemCertificates = useSystemCertificates;
		// Copies the caller's list, so later changes to it don't reach this object; the getter
		// exposes only a read-only view.
		this.certificates = new ArrayList<>(Objects.requireNonNull(certificates));
	}

	public boolean isUseSystemCertificates() { return this.useSystemCertificates; }
	public List<Certificate> getCertificates() { return Collections.unmodifiableList(this.certificates); };
}
