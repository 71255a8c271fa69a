package com.zenmetor.ubiquitous.crypto.keys;

import com.zenmetor.ubiquitous.keyloader.KeyMatcher;

import java.security.PrivateKey;

/**
 * The server a key pair is for, and so the private keys it accepts: browsers take RSA and EC keys only. No key is
 * accepted too (the stored key is kept).
 */
public enum TlsServerType implements KeyMatcher {
    BROWSER_TLS_SERVER,
    ANY_TLS_SERVER;

    @Override
    public boolean matches(final PrivateKey privateKey) {
        return privateKey == null || this == ANY_TLS_SERVER
                || "RSA".equals(privateKey.getAlgorithm()) || "EC".equals(privateKey.getAlgorithm());
    }
}
