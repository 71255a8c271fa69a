package com.zenmetor.ubiquitous.keys;

import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

public final class PrivateKeyDecoder {

    public PrivateKey decode(String pem) throws InvalidKeySpecException {
        return new CertificateDecoder().decodePrivateKey(pem);
    }
}
