/*
 * Immutable pairing of an X.509 certificate list with its private key. Both are required to be
 * non-null, and the list is copied into an unmodifiable list, so the getter can hand it out
 * directly.
 */
package com.zenmetor.ubiquitous.ldap;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

public class CertificateChain {

    private final List<X509Certificate> certificates;
    private final PrivateKey privateKey;

    public CertificateChain(List<X509Certificate> certificates, PrivateKey privateKey) {
        this.certificates = List.copyOf(Objects.requireNonNull(certificates));
        this.privateKey = Objects.requireNonNull(privateKey);
    }

    /**
     * @return the certificates
     */
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * @return the privateKey
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

}
