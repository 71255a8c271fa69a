/*
 * Trust settings for StartTLS connections: whether system certificates are used, plus extra X509
 * certificates converted by CertificateListAdapter. It has the same shape as LdapsSettings but is
 * a separate final class, so instances of the two never compare equal.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.NONE)
public final class StartTlsSettings implements EncryptionSettings {

	@XmlElement(name = "useSystemCertificates")
	private final boolean useSystemCertificates;

	@XmlElement(name = "certificates")
	@XmlJavaTypeAdapter(CertificateListAdapter.class)
	private final List<X509Certificate> certificates;

	/**
	 * JAXB defaults: system certificates on and no extra certificates, which remain in place when
	 * those elements are absent.
	 */
	private StartTlsSettings() {
		this.useSystemCertificates = true;
		this.certificates = List.of();
	}

	public StartTlsSettings(final boolean useSystemCertificates, final List<X509Certificate> certificates) {
		this.useSystemCertificates = useSystemCertificates;
		// List.copyOf keeps the field immutable and rejects a null list or a null element.
		this.certificates = List.copyOf(certificates);
	}

	@Override
	public boolean usesSystemCertificates() {
		return useSystemCertificates;
	}

	@Override
	public List<Certificate> getCertificates() {
		// Copied again so the element type can widen to Certificate.
		return List.copyOf(certificates);
	}

	@Override
	public int hashCode() {
		return Objects.hash(useSystemCertificates, certificates);
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof final StartTlsSettings that && useSystemCertificates == that.useSystemCertificates
				&& certificates.equals(that.certificates);
	}

}
