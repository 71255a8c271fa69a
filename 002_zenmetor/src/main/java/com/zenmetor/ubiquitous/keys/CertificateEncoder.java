/*
 * Writes a certificate as PEM text, its DER encoding under a CERTIFICATE label, and passes private
 * keys on to KeyEncoder.
 */
package com.zenmetor.ubiquitous.keys;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public final class CertificateEncoder {

    public String encode(Certificate certificate) throws CertificateEncodingException {
        StringWriter text = new StringWriter();
        try (PemWriter writer = new PemWriter(text)) {
            // The writer is closed before toString, so its buffered output has reached the
            // StringWriter.
            writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
        } catch (IOException e) {
            // Rethrown unchecked, so that callers only declare CertificateEncodingException.
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }

    public String encode(PrivateKey privateKey) {
        return new KeyEncoder().encode(privateKey);
    }
}
