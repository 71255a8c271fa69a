/*
 * Immutable result of loading key material: its certificates, the private key, the alias names and
 * the key algorithm name.
 */
package com.zenmetor.ubiquitous.crypto.keys;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public record KeyMaterialResult(List<X509Certificate> certificates, PrivateKey privateKey, List<String> aliases,
        String keyAlgorithm) {
}
