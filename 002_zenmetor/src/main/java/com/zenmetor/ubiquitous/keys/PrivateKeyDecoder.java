package com.zenmetor.ubiquitous.keys;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

/** Reads a private key from PEM text, or from the UTF-8 bytes of that text. */
public final class PrivateKeyDecoder {

    public PrivateKey decode(String pem) throws InvalidKeySpecException {
        return new CertificateDecoder().decodePrivateKey(pem);
    }

    public PrivateKey decode(byte[] pem) throws InvalidKeySpecException {
        return decode(new String(pem, StandardCharsets.UTF_8));
    }
}
