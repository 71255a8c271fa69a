/*
 * Client certificate with an optional key, stored as XML through CertificateAdapter and
 * ApiKeyAdapter.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Optional;

@XmlAccessorType(XmlAccessType.NONE)
public final class ClientCertificate {

	@XmlElement(name = "certificate")
	@XmlJavaTypeAdapter(CertificateAdapter.class)
	private final X509Certificate certificate;

	@XmlElement(name = "key")
	@XmlJavaTypeAdapter(ApiKeyAdapter.class)
	private final BinaryValue key;

	/**
	 * Used by JAXB, which fills both fields from the XML.
	 */
	private ClientCertificate() {
		this.certificate = null;
		this.key = null;
	}

	/**
	 * The certificate is required, and null throws NullPointerException. The key may be null.
	 */
	public ClientCertificate(final X509Certificate certificate, final BinaryValue key) {
		this.certificate = Objects.requireNonNull(certificate);
		this.key = key;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Empty when no key was given or read.
	 */
	public Optional<BinaryValue> getKey() {
		return Optional.ofNullable(key);
	}

}
