/*
 * Pairs an X.509 certificate with the private key that belongs to it.
 */
package com.zenmetor.ubiquitous.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record CertificateAndKey(X509Certificate certificate, PrivateKey privateKey) {}
