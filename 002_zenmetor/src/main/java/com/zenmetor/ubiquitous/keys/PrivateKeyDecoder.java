package com.zenmetor.ubiquitous.keys;

import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

/** Reads the private key of PEM text. */
public final class PrivateKeyDecoder {

    public PrivateKey b(String pem) throws InvalidKeySpecException {
        return new CertificateDecoder().decodePrivateKey(pem);
    }
}
