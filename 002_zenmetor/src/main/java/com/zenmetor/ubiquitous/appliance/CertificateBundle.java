/*
 * Pairs an X509 certificate list with a private key as one immutable value. Both arguments are
 * required to be non-null.
 */
package com.zenmetor.ubiquitous.appliance;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

public class CertificateBundle {

	private final List<X509Certificate> certificates;
	private final PrivateKey privateKey;

	public CertificateBundle(final List<X509Certificate> certificates, final PrivateKey privateKey) {
		// List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to
		// the caller's list are not seen here.
		this.certificates = List.copyOf(Objects.requireNonNull(certificates));
		this.privateKey = Objects.requireNonNull(privateKey);
	}

	public List<X509Certificate> getCertificates() {
		return this.certificates;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

}
