/*
 * Builds self-signed X.509 certificates, each with a freshly generated 2048-bit key pair, for
 * server and client use. It also turns certificates and private keys into strings and back through
 * the keyloader encoders and the Checkpoint parser. Algorithm names, the subject-alternative-name
 * patterns and error messages come from a table that the static initializer fills. Java runs
 * static code in textual order, so that block finishes before the pattern fields and any method
 * can read the table. Several methods read a state value from ExportHelper.ExportHelperException
 * and branch on it, which changes what they return. createClientCertificate can also advance that
 * state.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.appliance.ByteConsumer;
import com.zenmetor.ubiquitous.keyloader.PrivateKeyEncoder;
import com.zenmetor.ubiquitous.keyloader.Checkpoint;
import com.zenmetor.ubiquitous.keyloader.CertificateEncoder;
import com.zenmetor.ubiquitous.keyloader.PrivateKeyUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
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
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CertificateHelper {
    /**
     * Nine entries, filled once by the static initializer. Index 0 is the server signature
     * algorithm, 1 and 2 are the address and DNS patterns, 3 is the bad-name message prefix, 4 and
     * 5 are the key algorithms, 6 and 7 are the failure messages and 8 is the client signature
     * algorithm.
     */
    private static final String[] constants;

    // Decodes the string constants: each source is a run of parts, every part after the
    // first prefixed by its length, and each char is XOR-ed with the source key and a mask
    static {
        // count advances once per decoded part across both sources, so together the sources must
        // yield exactly nine parts.
        String[] decoded = new String[9];
        int count = 0;
        String[] sources = {"", ""};
        char[] firstPartLengths = {'\r', '\''};
        int[] keys = {4, 8};
        int[] masks = {88, 52, 107, 42, 60, 79, 5};
        for (int source = 0; source < sources.length; source++) {
            String encoded = sources[source];
            int encodedLength = encoded.length();
            char partLength = firstPartLengths[source];
            // position starts at -1 and is incremented at the top of each pass. The first part
            // therefore begins at index 0, and every later pass steps over the length char read at
            // the end of the previous pass.
            int position = -1;
            while (true) {
                position++;
                char[] chars = encoded.substring(position, position + partLength).toCharArray();
                int index = 0;
                do {
                    // The mask is chosen by the char's index within its part, cycling every seven
                    // chars, and is combined with the key of the current source.
                    chars[index] = (char) (chars[index] ^ (keys[source] ^ masks[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                // position now points at the char after the part. Reaching the end of the source
                // ends it; otherwise that char gives the next part's length.
                if ((position += partLength) >= encodedLength) {
                    break;
                }
                partLength = encoded.charAt(position);
            }
        }
        constants = decoded;
    }

    /**
     * Throwing here stops even reflective instantiation, so the class is used only through its
     * static methods.
     */
    private CertificateHelper() {
        throw new AssertionError();
    }

    /**
     * Checks whether the private key matches the leaf certificate of the chain.
     *
     * @param certificates A cert chain, leaf to root
     * @param privateKey A private key to check against the leaf certificate of certificates
     * @return True if the key matches the leaf certificate
     */
    public static boolean keyMatchesChain(List<X509Certificate> certificates, PrivateKey privateKey) throws GeneralSecurityException {
        // With a nonzero state, a null list returns false. With a zero state, the result is only
        // whether the list is empty, and no key is compared.
        int flag = ExportHelper.ExportHelperException.checkInitialized();
        if (flag != 0) {
            if (certificates == null) {
                return false;
            }
        }

        boolean empty = certificates.isEmpty();
        if (flag == 0) {
            return empty;
        }
        if (empty) {
            return false;
        }

        // certificates should be a chain, leaf to root
        X509Certificate certificate = certificates.getFirst();
        return PrivateKeyUtil.keysMatch(privateKey, certificate.getPublicKey());
    }

    /**
     * Encodes in list order with a new CertificateEncoder per certificate. The checked
     * CertificateException is wrapped so the lambda can throw it, and the first failure aborts the
     * whole stream.
     */
    public static List<String> encodeCertificates(List<X509Certificate> certificates) {
        return certificates.stream().map(certificate -> {
            try {
                return new CertificateEncoder().encode(certificate);
            } catch (CertificateException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Wraps the checked parse failure in an unchecked RuntimeException, unlike parseCertificates,
     * which declares it.
     */
    public static X509Certificate parseCertificate(String certificate) {
        try {
            return new Checkpoint().parseCertificate(certificate);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each string may hold several certificates; they are flattened in input order. When the state
     * read here is nonzero, the method returns right after parsing the first string without adding
     * its certificates. For example, two strings with state 1 give an empty list.
     */
    public static List<X509Certificate> parseCertificates(List<String> certificates) throws CertificateException {
        int n = ExportHelper.ExportHelperException.getState();
        List<X509Certificate> output = new ArrayList<>();
        for (String certificate : certificates) {
            List<X509Certificate> certs = new Checkpoint().parseCertificates(certificate);
            if (n != 0) {
                return output;
            }
            output.addAll(certs);
        }
        return output;
    }

    /**
     * Both parse failures surface as RuntimeException carrying the original cause.
     */
    public static PrivateKey parsePrivateKey(String privateKey) {
        try {
            return new Checkpoint().parsePrivateKey(privateKey);
        } catch (IllegalArgumentException
                | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Round-trips the key: parsing first means any accepted input format comes out in
     * PrivateKeyEncoder's form. Unparseable input fails inside parsePrivateKey.
     */
    public static String encodePrivateKey(String privateKey) {
        final PrivateKey key = parsePrivateKey(privateKey);

        return new PrivateKeyEncoder().encode(key);
    }

    /**
     * These must be declared after the static initializer because they read the constants table.
     */
    private static final Pattern ipAddressPattern = Pattern.compile(constants[1]);
    private static final Pattern dnsNamePattern = Pattern.compile(constants[2]);

    /**
     * The certificate is self-signed and carries a server-authentication extended key usage.
     * Subject alternative names are added only when the list is non-empty and the state flag is
     * nonzero.
     */
    public static CertificateAndKey createServerCertificate(ByteConsumer byteConsumer, Instant now,
            String subject, List<String> subjectAlternativeNames) {
        // Read once. When it is zero, the name loop exits on its first pass and the
        // subject-alternative-name extension is never added.
        int flag = ExportHelper.ExportHelperException.checkInitialized();

        try {
            final X509ExtensionUtils extUtils = new BcX509ExtensionUtils();

            // The key algorithm comes from constants[5]; 2048 is the modulus or key size passed to
            // the generator.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(constants[5]);
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();

            final X500Name subjectDN = new X500Name(subject);

            byte[] randomBytes = new byte[20];
            // The serial number's 20 bytes come entirely from the caller's ByteConsumer, so its
            // randomness is the caller's responsibility.
            byteConsumer.write(randomBytes);
            // Clearing the top bit keeps the serial below 2^159, so its positive DER encoding fits
            // in 20 octets. For example, a first byte of 0xFF becomes 0x7F.
            randomBytes[0] &= 0x7F;
            final BigInteger serialNumber = new BigInteger(1, randomBytes);

            // Validity starts at midnight UTC of the day before now: 15:30 UTC on day D gives a
            // notBefore of 00:00 on day D-1. notAfter is ten calendar years after that.
            final LocalDateTime yesterday = LocalDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate()
                    .minusDays(1).atStartOfDay();
            final LocalDateTime later = yesterday.plusYears(10);

            final Date yesterdayDate = Date.from(yesterday.toInstant(ZoneOffset.UTC));
            final Date laterDate = Date.from(later.toInstant(ZoneOffset.UTC));

            // Issuer and subject are built from the same string, so the certificate is
            // self-issued. It is then signed with its own private key.
            final X500Name issuerDN = new X500Name(subject);

            final SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subjectDN, serialNumber, yesterdayDate,
                    laterDate, issuerDN, publicKeyInfo);

            // Basic Constraints
            BasicConstraints basicConstraints = new BasicConstraints(false);
            // Marked critical with the CA flag false, so the certificate cannot sign others.
            builder.addExtension(Extension.basicConstraints, true, basicConstraints);

            // Authority Key Identifier
            AuthorityKeyIdentifier authorityKeyIdentifier = extUtils.createAuthorityKeyIdentifier(publicKeyInfo);
            builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

            // Subject Key Identifier
            SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(publicKeyInfo);
            builder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

            // Key Usage
            int x = 0;
            x |= KeyUsage.digitalSignature;
            x |= KeyUsage.nonRepudiation;
            x |= KeyUsage.keyEncipherment;
            x |= KeyUsage.keyAgreement;
            KeyUsage keyUsage = new KeyUsage(x);
            builder.addExtension(Extension.keyUsage, false, keyUsage);

            // Extended Key Usage
            KeyPurposeId[] keyPurposeIds = {KeyPurposeId.id_kp_serverAuth};
            ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(keyPurposeIds);
            builder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);

            // Subject Alternative Name
            if (!subjectAlternativeNames.isEmpty()) {
                List<GeneralName> names = new ArrayList<>();
                for (String name : subjectAlternativeNames) {
                    if (flag == 0) {
                        break;
                    }

                    // The address pattern is tested first, so a name matching both patterns is
                    // encoded as an IP address. getByName on a literal address returns its 4 or 16
                    // raw bytes.
                    if (ipAddressPattern.matcher(name).matches()) {
                        DEROctetString ip;
                        try {
                            ip = new DEROctetString(InetAddress.getByName(name).getAddress());
                        } catch (UnknownHostException e) {
                            throw new RuntimeException(e);
                        }
                        // IPAddress is GeneralName 7
                        GeneralName generalName = new GeneralName(GeneralName.iPAddress, ip);
                        names.add(generalName);
                        if (flag == 0) {
                            Directory.setInitialized(Directory.isUninitialized());
                        }

                    } else if (dnsNamePattern.matcher(name).matches()) {
                        DERUTF8String dns = new DERUTF8String(name);

                        // dNSName is GeneralName 2
                        GeneralName generalName = new GeneralName(GeneralName.dNSName, dns);
                        names.add(generalName);
                    } else {
                        // A name matching neither pattern aborts creation. The catch below rewraps
                        // it in a RuntimeException with constants[6].
                        throw new IllegalArgumentException(
                                constants[3] + name);
                    }
                }
                // Guards against adding an extension when the loop broke early on a zero flag.
                if (flag != 0) {
                    GeneralNames generalNames = new GeneralNames(names.toArray(new GeneralName[0]));
                    builder.addExtension(Extension.subjectAlternativeName, false, generalNames);
                }
            }

            // Create the certificate
            ContentSigner contentSigner = new JcaContentSignerBuilder(
                    constants[0]).build(keyPair.getPrivate());
            // Converts BouncyCastle's holder to a JCA certificate using a new BouncyCastleProvider
            // instance rather than a registered one.
            final X509Certificate certificate = new JcaX509CertificateConverter()
                    .setProvider(new BouncyCastleProvider()).getCertificate(builder.build(contentSigner));

            return new CertificateAndKey(certificate, keyPair.getPrivate());
        } catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException e) {
            throw new RuntimeException(constants[6], e);
        }
    }

    /**
     * Same construction as the server certificate, but with client-authentication usage, no
     * subject alternative names, and algorithms taken from constants 4 and 8.
     */
    public static CertificateAndKey createClientCertificate(ByteConsumer byteConsumer, Instant now, String subject) {
        // The state is read before building, and it is used only after success to compute the
        // value stored back.
        int n = ExportHelper.ExportHelperException.getState();
        CertificateAndKey certificateAndKey;
        try {
            final X509ExtensionUtils extUtils = new BcX509ExtensionUtils();

            KeyPairGenerator generator = KeyPairGenerator.getInstance(constants[4]);
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();

            final X500Name subjectDN = new X500Name(subject);

            byte[] randomBytes = new byte[20];
            byteConsumer.write(randomBytes);
            randomBytes[0] &= 0x7F;
            final BigInteger serialNumber = new BigInteger(1, randomBytes);

            final LocalDateTime yesterday = LocalDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate()
                    .minusDays(1).atStartOfDay();
            final LocalDateTime later = yesterday.plusYears(10);

            final Date yesterdayDate = Date.from(yesterday.toInstant(ZoneOffset.UTC));
            final Date laterDate = Date.from(later.toInstant(ZoneOffset.UTC));

            final X500Name issuerDN = new X500Name(subject);

            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subjectDN, serialNumber, yesterdayDate,
                    laterDate, issuerDN, publicKeyInfo);

            BasicConstraints basicConstraints = new BasicConstraints(false);
            builder.addExtension(Extension.basicConstraints, true, basicConstraints);

            AuthorityKeyIdentifier authorityKeyIdentifier = extUtils.createAuthorityKeyIdentifier(publicKeyInfo);
            builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

            SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(publicKeyInfo);
            builder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

            // dataEncipherment replaces the server's nonRepudiation; the other three bits are the
            // same.
            int usage = 0;
            usage |= KeyUsage.digitalSignature;
            usage |= KeyUsage.keyEncipherment;
            usage |= KeyUsage.dataEncipherment;
            usage |= KeyUsage.keyAgreement;
            KeyUsage keyUsage = new KeyUsage(usage);
            builder.addExtension(Extension.keyUsage, false, keyUsage);

            KeyPurposeId[] keyPurposeIds = { KeyPurposeId.id_kp_clientAuth };
            ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(keyPurposeIds);
            builder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);

            ContentSigner contentSigner = new JcaContentSignerBuilder(constants[8])
                    .build(keyPair.getPrivate());
            final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                    .getCertificate(builder.build(contentSigner));
            certificateAndKey = new CertificateAndKey(certificate, keyPair.getPrivate());
        } catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException e) {
            // Any failure throws before the state update below, so a failed call leaves the state
            // unchanged.
            throw new RuntimeException(constants[7], e);
        }
        // After a successful build, the state is set to one more than its earlier value when
        // Directory reports not initialized. A nonzero state then makes parseCertificates return
        // early.
        if (!Directory.isInitialized()) {
            ExportHelper.ExportHelperException.setState(++n);
        }
        return certificateAndKey;
    }
}
