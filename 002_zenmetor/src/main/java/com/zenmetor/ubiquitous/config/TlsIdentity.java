/*
 * JAXB-bound TLS identity holding a certificate list and a private key, each read and written
 * through its own adapter.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.NONE)
public final class TlsIdentity {

	@XmlElement(name = "certificates")
	@XmlJavaTypeAdapter(CertificateListAdapter.class)
	private final List<X509Certificate> certificates;

	@XmlElement(name = "key")
	@XmlJavaTypeAdapter(ApiKeyAdapter.class)
	private final BinaryValue privateKey;

	/**
	 * For JAXB, which fills both fields from the XML.
	 */
	private TlsIdentity() {
		this.certificates = null;
		this.privateKey = null;
	}

	public TlsIdentity(final List<X509Certificate> certificates, final BinaryValue privateKey) {
		// copyOf rejects a null list or a null certificate and stores an unmodifiable copy. The
		// key must be non-null.
		this.certificates = List.copyOf(certificates);
		this.privateKey = Objects.requireNonNull(privateKey);
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public BinaryValue getPrivateKey() {
		return privateKey;
	}

}
