/*
 * Builds self-signed X.509 client and server certificates with fresh 2048-bit key pairs, converts
 * certificates and private keys to and from text through CertificateEncoder and
 * CertificateDecoder, and checks whether a private key belongs to the first certificate of a
 * chain. Every member is static, and the private constructor blocks instances. Algorithm names,
 * error messages, the probe data and the two subject-alternative-name patterns are read by index
 * from the strings table. The static initializer that fills that table runs before probeData and
 * the patterns are set, because static blocks and fields initialize in textual order.
 */
package com.zenmetor.ubiquitous.crypto;

import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.export.ExportHelper;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.keyloader.PrivateKeyUtil;
import com.zenmetor.ubiquitous.keys.CertificateDecoder;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CertificateUtil {
    /**
     * Throws even when called reflectively, so no instance can exist and the class is reachable
     * only through its static methods.
     */
    private CertificateUtil() {
        throw new AssertionError();
    }

    /**
     * Returns true only when a signature made with privateKey over probeData verifies against the
     * public key of the first certificate; later certificates are never examined. Null or empty
     * input, or a key for which PrivateKeyUtil gives no algorithm, yields false instead of an
     * exception, and key or signature failures during the probe also map to false.
     * Signature.getInstance can still throw GeneralSecurityException for an unsupported algorithm
     * name.
     */
    public static boolean checkKeyMatch(List<X509Certificate> certificates, PrivateKey privateKey)
            throws GeneralSecurityException {
        if (certificates == null || certificates.isEmpty() || privateKey == null) {
            return false;
        }
        PublicKey publicKey = certificates.getFirst().getPublicKey();
        String algorithm = PrivateKeyUtil.getSignatureAlgorithm(privateKey);
        if (algorithm == null) {
            return false;
        }

        // Sign fixed data with the private key and verify it with the certificate's public key
        Signature signature = Signature.getInstance(algorithm);
        try {
            signature.initSign(privateKey);
            signature.update(probeData);
            byte[] signed = signature.sign();
            // Reusing the same Signature object is valid because initVerify re-initializes it
            // after the sign step.
            signature.initVerify(publicKey);
            signature.update(probeData);
            return signature.verify(signed);
        } catch (InvalidKeyException | SignatureException exception) {
            return false;
        }
    }

    /**
     * Each certificate gets a new CertificateEncoder and keeps its list order; one
     * CertificateException is wrapped as a RuntimeException and aborts the whole stream, so no
     * partial list is returned.
     */
    public static List<String> encodeCertificates(List<X509Certificate> certificates) {
        return certificates.stream().map(certificate -> {
            try {
                return new CertificateEncoder().encode(certificate);
            } catch (CertificateException exception) {
                throw new RuntimeException(exception);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Turns a checked CertificateException from decoding into an unchecked RuntimeException.
     */
    public static X509Certificate parseCertificate(String certificate) {
        try {
            return new CertificateDecoder().decodeCertificate(certificate);
        } catch (CertificateException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * One input string may decode to several certificates, all appended in order, so the result
     * can be longer than the input; an empty input gives an empty list. Unlike parseCertificate,
     * CertificateException propagates unwrapped.
     */
    public static List<X509Certificate> parseCertificates(List<String> certificates) throws CertificateException {
        List<X509Certificate> parsedCertificates = new ArrayList<>();
        for (String certificate : certificates) {
            CertificateDecoder helper = new CertificateDecoder();
            parsedCertificates.addAll(helper.decodeCertificates(certificate));
        }
        return parsedCertificates;
    }

    /**
     * Both malformed input (IllegalArgumentException) and an unusable key spec are rethrown as
     * RuntimeException.
     */
    public static PrivateKey parsePrivateKey(String privateKey) {
        try {
            return new CertificateDecoder().decodePrivateKey(privateKey);
        } catch (IllegalArgumentException | InvalidKeySpecException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Round-trips the text through parsePrivateKey and CertificateEncoder, giving the encoder's
     * form of the same key; parse failures surface as RuntimeException.
     */
    public static String encodePrivateKey(String privateKey) {
        PrivateKey key = parsePrivateKey(privateKey);

        return new CertificateEncoder().encode(key);
    }

    /**
     * Generates a new 2048-bit key pair, uses subject as both issuer and subject name, and signs
     * with the new private key, so the result is self-signed, marked non-CA by a critical
     * basic-constraints extension, and limited to client authentication. The serial comes from a
     * 20-byte buffer passed to entropySource.write. Checked failures and IllegalArgumentException,
     * including a malformed subject name, are rethrown as RuntimeException with a message from the
     * strings table.
     */
    public static CertificateKeyPair createClientCertificate(ByteSink entropySource, Instant now, String subject) {
        try {
            X509ExtensionUtils extensionUtils = new BcX509ExtensionUtils();

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(strings[7]);
            keyGen.initialize(2048);

            KeyPair clientKeyPair = keyGen.generateKeyPair();

            X500Name subjectOrIssuerName = new X500Name(subject);

            // Generate Serial Number
            byte[] serialNumberBytes = new byte[20];

            entropySource.write(serialNumberBytes);

            // ensure positive sign bit so can't be over 20 bytes
            serialNumberBytes[0] &= 0x7F;

            // Signum 1 reads the bytes as an unsigned magnitude, so the serial is never negative.
            final var serialNumber = new BigInteger(1, serialNumberBytes);

            // Declare our validity times
            var notBefore = LocalDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate().minusDays(1).atStartOfDay();
            var notAfter = notBefore.plusYears(10);

            Date validNotBefore = Date.from(notBefore.toInstant(ZoneOffset.UTC));
            Date validNotAfter = Date.from(notAfter.toInstant(ZoneOffset.UTC));

            X500Name subjectName = new X500Name(subject);

            // Create Certificate Builder
            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(clientKeyPair.getPublic().getEncoded());
            // Issuer and subject are the same name, which together with signing by the subject's
            // own key makes the certificate self-signed.
            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(subjectOrIssuerName, serialNumber, validNotBefore, validNotAfter, subjectName, subjectPublicKeyInfo);

            certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            // The authority key identifier is computed from the certificate's own public key, so
            // it matches the subject key identifier below, as self-signing requires.
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(subjectPublicKeyInfo));
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjectPublicKeyInfo));

            KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement);
            certificateBuilder.addExtension(Extension.keyUsage, false, keyUsage);

            KeyPurposeId[] extendedKeyUsagePurposes = new KeyPurposeId[1];
            extendedKeyUsagePurposes[0] = KeyPurposeId.id_kp_clientAuth;
            ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(extendedKeyUsagePurposes);
            certificateBuilder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);

            // This signature algorithm name must fit the key type generated from strings[7], or
            // building the signer fails.
            ContentSigner signer = new JcaContentSignerBuilder(strings[0]).build(clientKeyPair.getPrivate());
            // BouncyCastle is used here to turn the built certificate holder into a standard JDK
            // X509Certificate.
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                    .getCertificate(certificateBuilder.build(signer));

            if (Directory.getState() == null) {
                ExportHelper.ExportHelperException.setState(new String[5]);
            }

            return new CertificateKeyPair(certificate, clientKeyPair.getPrivate());
        } catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException exception) {
            throw new RuntimeException(strings[2], exception);
        }
    }

    /**
     * Builds a certificate the same way as createClientCertificate but for server authentication,
     * with its own algorithm entries from the strings table, a different key-usage set and an
     * optional subject-alternative-name extension built from names. names must not be null; an
     * empty list leaves the extension out.
     */
    public static CertificateKeyPair createServerCertificate(ByteSink entropySource, Instant now, String subject, List<String> names) {
        try {
            X509ExtensionUtils extensionUtils = new BcX509ExtensionUtils();

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(strings[6]);
            keyGen.initialize(2048);

            KeyPair serverKeyPair = keyGen.generateKeyPair();

            X500Name subjectOrIssuerName = new X500Name(subject);

            // Generate Serial Number
            byte[] serialNumberBytes = new byte[20];

            entropySource.write(serialNumberBytes);

            // ensure positive sign bit so can't be over 20 bytes
            serialNumberBytes[0] &= 0x7F;

            final var serialNumber = new BigInteger(1, serialNumberBytes);

            // Declare our validity times
            var notBefore = LocalDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate().minusDays(1).atStartOfDay();
            var notAfter = notBefore.plusYears(10);

            Date validNotBefore = Date.from(notBefore.toInstant(ZoneOffset.UTC));
            Date validNotAfter = Date.from(notAfter.toInstant(ZoneOffset.UTC));

            X500Name subjectName = new X500Name(subject);

            // Create Certificate Builder
            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(serverKeyPair.getPublic().getEncoded());
            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(subjectOrIssuerName, serialNumber, validNotBefore, validNotAfter, subjectName, subjectPublicKeyInfo);

            certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(subjectPublicKeyInfo));
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjectPublicKeyInfo));

            // Unlike the client certificate, this sets nonRepudiation and leaves out
            // dataEncipherment.
            KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.keyAgreement);
            certificateBuilder.addExtension(Extension.keyUsage, false, keyUsage);

            KeyPurposeId[] extendedKeyUsagePurposes = new KeyPurposeId[1];
            extendedKeyUsagePurposes[0] = KeyPurposeId.id_kp_serverAuth;
            ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(extendedKeyUsagePurposes);
            certificateBuilder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);

            // If subject alternative names are given, add them to the certificate
            if (!names.isEmpty()) {
                List<GeneralName> generalNames = new ArrayList<>();

                for (String name : names) {
                    // The IP pattern is tried first, so a name matching both patterns becomes an
                    // iPAddress entry. For a literal address, InetAddress.getByName gives its 4 or
                    // 16 raw bytes for the octet string. The UnknownHostException is wrapped in a
                    // plain RuntimeException, which the outer catch does not handle, so it escapes
                    // without the strings[5] message.
                    boolean isIpAddress = ipPattern.matcher(name).matches();

                    if (isIpAddress) {
                        try {
                            var inetAddress = InetAddress.getByName(name);
                            var ipName = new GeneralName(GeneralName.iPAddress, new DEROctetString(inetAddress.getAddress()));
                            generalNames.add(ipName);
                            continue;
                        } catch (UnknownHostException exception) {
                            throw new RuntimeException(exception);
                        }
                    }

                    boolean isHostname = dnsPattern.matcher(name).matches();

                    if (isHostname) {
                        generalNames.add(new GeneralName(GeneralName.dNSName, new DERUTF8String(name)));
                        continue;
                    }

                    // A name matching neither pattern aborts the whole certificate; this
                    // IllegalArgumentException is caught below and rewrapped with the strings[5]
                    // message.
                    throw new IllegalArgumentException(strings[4] + name);
                }

                // Entries keep the order of names, and duplicates are not removed.
                GeneralNames subjectAltNames = new GeneralNames(generalNames.toArray(GeneralName[]::new));
                certificateBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
            }

            ContentSigner signer = new JcaContentSignerBuilder(strings[3]).build(serverKeyPair.getPrivate());
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                    .getCertificate(certificateBuilder.build(signer));

            return new CertificateKeyPair(certificate, serverKeyPair.getPrivate());
        } catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException exception) {
            throw new RuntimeException(strings[5], exception);
        }
    }

    /**
     * Fixed texts addressed by index: algorithm names, error messages, probe data and the two name
     * patterns. It must be filled before probeData and the patterns read it.
     */
    private static final String[] strings;

    static {
        // Builds up to ten entries. The first source is cut into chunks: the first is 13
        // characters long, and each later length is read from the character right after the
        // previous chunk. Each character is XORed with key combined with a constant chosen by its
        // position modulo 7. When the first source runs out, the loop switches once to a second
        // source with key 25 and a single 213-character chunk, then stops.
        String[] parts = new String[10];
        int index = 0;
        String s = "";
        int length = s.length();
        int chunkSize = 13;
        int key = 100;
        boolean lastBlock = false;
        int i = -1;
        while (true) {
            // Also steps past the length character read at the end of the previous pass.
            i++;
            char[] data = s.substring(i, i + chunkSize).toCharArray();
            for (int j = 0; j < data.length; j++) {
                switch (j % 7) {
                    case 0 -> data[j] ^= key ^ 121;
                    case 1 -> data[j] ^= key ^ 48;
                    case 2 -> data[j] ^= key ^ 40;
                    case 3 -> data[j] ^= key ^ 20;
                    case 4 -> data[j] ^= key ^ 58;
                    case 5 -> data[j] ^= key ^ 82;
                    default -> data[j] ^= key ^ 81;
                }
            }
            // intern makes each entry share the pooled instance of any equal string constant.
            parts[index++] = new String(data).intern();
            if ((i += chunkSize) < length) {
                // each further chunk is preceded by its length
                chunkSize = s.charAt(i);
                continue;
            }
            if (lastBlock) {
                break;
            }

            // lastBlock ensures the loop stops after this second source's single chunk instead of
            // switching again.
            s = "";
            length = s.length();
            chunkSize = 213;
            key = 25;
            lastBlock = true;
            i = -1;
        }
        strings = parts;
    }

    /**
     * Fixed data that is signed and verified to check that a key pair matches.
     */
    private static final byte[] probeData = strings[1].getBytes(StandardCharsets.UTF_8);

    /**
     * Pattern for subject alternative names given as IP addresses.
     */
    private static final Pattern ipPattern;

    /**
     * Pattern for subject alternative names given as host names.
     */
    private static final Pattern dnsPattern;

    static {
        // Compiled once at class load; index 9 is the IP pattern and 8 the host-name pattern, and
        // a malformed pattern would fail class initialization.
        ipPattern = Pattern.compile(strings[9]);
        dnsPattern = Pattern.compile(strings[8]);
    }
}
