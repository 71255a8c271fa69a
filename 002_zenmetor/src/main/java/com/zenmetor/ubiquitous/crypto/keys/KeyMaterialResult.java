package com.zenmetor.ubiquitous.crypto.keys;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public record KeyMaterialResult(List<X509Certificate> certificates, PrivateKey privateKey, List<String> aliases,
        String keyAlgorithm) {

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
