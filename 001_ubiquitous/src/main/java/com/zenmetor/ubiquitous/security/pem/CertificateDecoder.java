package com.zenmetor.ubiquitous.security.pem;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;

/** Reads the certificates of PEM text. */
public final class CertificateDecoder {

    /**
     * Delegates to the decoder in the keys package and returns List.copyOf of its result. That
     * list is unmodifiable and throws NullPointerException on a null element.
     */
    public Collection<Certificate> decode(String pem) throws CertificateException {
        return List.copyOf(new com.zenmetor.ubiquitous.keys.CertificateDecoder().decodeCertificates(pem));
    }
}
