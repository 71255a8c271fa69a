/*
 * Pairs an X.509 certificate with a private key as an immutable record.
 */
package com.zenmetor.ubiquitous.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record CertificateKeyPair(X509Certificate certificate, PrivateKey privateKey) {}
