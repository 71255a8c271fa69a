package com.zenmetor.ubiquitous.keys;

import com.zenmetor.ubiquitous.keyloader.PemBlock;
import com.zenmetor.ubiquitous.keyloader.PemParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** Reads certificates and private keys from PEM text (also when its line breaks were lost). */
public final class CertificateDecoder {

    public X509Certificate decodeCertificate(String pem) throws CertificateException {
        List<X509Certificate> certificates = decodeCertificates(pem);
        if (certificates.isEmpty()) {
            throw new CertificateException("No certificate in the PEM text");
        }
        return certificates.getFirst();
    }

    public List<X509Certificate> decodeCertificates(String pem) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certificates = new ArrayList<>();
        for (PemBlock block : PemParser.parse(pem)) {
            if (block.getType().equals("CERTIFICATE")) {
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(block.decode())));
            }
        }
        return certificates;
    }

    public List<X509Certificate> parse(String pem) throws CertificateException {
        return decodeCertificates(pem);
    }

    /** The first private key of the text: PKCS#8 or a PKCS#1/SEC1 key pair, unencrypted. */
    public PrivateKey decodePrivateKey(String pem) throws InvalidKeySpecException {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        for (PemBlock block : PemParser.parse(pem)) {
            try (PEMParser parser = new PEMParser(new StringReader(block.getContent()))) {
                Object object = parser.readObject();
                if (object instanceof PEMKeyPair keyPair) {
                    return converter.getKeyPair(keyPair).getPrivate();
                }
                if (object instanceof PrivateKeyInfo keyInfo) {
                    return converter.getPrivateKey(keyInfo);
                }
            } catch (IOException e) {
                throw new InvalidKeySpecException(e);
            }
        }
        throw new InvalidKeySpecException("No private key in the PEM text");
    }
}
