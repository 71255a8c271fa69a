/*
 * Turns PEM text into X.509 certificates, private keys and public keys. Each method splits the
 * text into labelled blocks with PemParser and walks them in order, returning every certificate
 * but only the first key found. Certificate decoding base64-decodes a block body and feeds the DER
 * bytes to the JDK X.509 factory. Key decoding hands each block, rebuilt with its own line breaks
 * by getContent, to the Bouncy Castle PEMParser and converts the result with JcaPEMKeyConverter.
 * Several public methods are plain aliases of others.
 */
package com.zenmetor.ubiquitous.keys;

import com.zenmetor.ubiquitous.keyloader.PemBlock;
import com.zenmetor.ubiquitous.keyloader.PemParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** Reads certificates and private keys from PEM text (also when its line breaks were lost). */
public final class CertificateDecoder {

    public X509Certificate decodeCertificate(String pem) throws CertificateException {
        List<X509Certificate> certificates = decodeCertificates(pem);
        // Text with no CERTIFICATE block gives an empty list, reported here as
        // CertificateException. With a chain, the first block in the text wins.
        if (certificates.isEmpty()) {
            throw new CertificateException("No certificate in the PEM text");
        }
        return certificates.getFirst();
    }

    /**
     * Alias of decodeCertificate.
     */
    public X509Certificate decode(String pem) throws CertificateException {
        return decodeCertificate(pem);
    }

    public List<X509Certificate> decodeCertificates(String pem) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certificates = new ArrayList<>();
        for (PemBlock block : PemParser.parse(pem)) {
            // Only blocks labelled exactly CERTIFICATE count, so a combined key-and-chain file
            // yields just its certificates.
            if (block.getType().equals("CERTIFICATE")) {
                // A body that is not a valid certificate throws CertificateException and abandons
                // the whole list.
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(block.decode())));
            }
        }
        return certificates;
    }

    /**
     * Alias of decodeCertificates.
     */
    public List<X509Certificate> parse(String pem) throws CertificateException {
        return decodeCertificates(pem);
    }

    /** The first private key of the text: PKCS#8 or a PKCS#1/SEC1 key pair, unencrypted. */
    public PrivateKey decodePrivateKey(String pem) throws InvalidKeySpecException {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        for (PemBlock block : PemParser.parse(pem)) {
            // Parsing one rebuilt block at a time lets text whose line breaks were lost still
            // reach PEMParser in the line-based form it reads.
            try (PEMParser parser = new PEMParser(new StringReader(block.getContent()))) {
                Object object = parser.readObject();
                // A PKCS#1 RSA or SEC1 EC key pair yields its private half, and a PKCS#8
                // PrivateKeyInfo is converted directly. Certificates, public keys and encrypted
                // keys read as other types and fall through to the next block.
                if (object instanceof PEMKeyPair keyPair) {
                    return converter.getKeyPair(keyPair).getPrivate();
                }
                if (object instanceof PrivateKeyInfo keyInfo) {
                    return converter.getPrivateKey(keyInfo);
                }
            } catch (IOException e) {
                // A malformed block ends the search here instead of moving on to later blocks.
                throw new InvalidKeySpecException(e);
            }
        }
        // Reached for empty text too.
        throw new InvalidKeySpecException("No private key in the PEM text");
    }

    /**
     * Alias of decodePrivateKey.
     */
    public PrivateKey decodeKey(String pem) throws InvalidKeySpecException {
        return decodePrivateKey(pem);
    }

    /** The first public key of the text: a public key, the public half of a key pair, or the public part of an RSA or EC private key. */
    public PublicKey parsePublicKey(String pem) throws InvalidKeySpecException {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        for (PemBlock block : PemParser.parse(pem)) {
            try (PEMParser parser = new PEMParser(new StringReader(block.getContent()))) {
                Object object = parser.readObject();
                if (object instanceof PEMKeyPair keyPair) {
                    // A SEC1 key pair may carry no public part. In that case the private info goes
                    // on to the derivation below.
                    object = keyPair.getPublicKeyInfo() != null ? keyPair.getPublicKeyInfo() : keyPair.getPrivateKeyInfo();
                }
                if (object instanceof SubjectPublicKeyInfo keyInfo) {
                    return converter.getPublicKey(keyInfo);
                }
                if (object instanceof PrivateKeyInfo keyInfo) {
                    PrivateKey key = converter.getPrivateKey(keyInfo);
                    // For RSA the public key is just the modulus and public exponent kept in the
                    // CRT form. An RSA key without CRT fields is not matched, and the loop moves
                    // on.
                    if (key instanceof RSAPrivateCrtKey rsa) {
                        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
                    }
                    if (key instanceof ECPrivateKey ec) {
                        // For EC the public point is the generator times the private scalar, Q =
                        // s·G, computed with Bouncy Castle curve arithmetic and turned back into a
                        // JDK point on the same parameters. Keys of any other algorithm fall
                        // through to the next block.
                        ECPoint point = EC5Util.convertSpec(ec.getParams()).getG().multiply(ec.getS());
                        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(EC5Util.convertPoint(point), ec.getParams()));
                    }
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                // A malformed block or a missing KeyFactory algorithm ends the search as
                // InvalidKeySpecException.
                throw new InvalidKeySpecException(e);
            }
        }
        throw new InvalidKeySpecException("No public key in the PEM text");
    }
}
