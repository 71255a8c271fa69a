package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateInfo implements ConfigEntity {
    public String serialNumber;
    public String serialNumberHex;
    public String subject;
    public List<DistinguishedNameAttribute> subjectRdns;
    public String issuer;
    public List<DistinguishedNameAttribute> issuerRdns;
    public FormattedTimestamp notBefore;
    public FormattedTimestamp notAfter;
    public String publicKeyDescription;
    public String signatureAlgorithm;
    public List<SubjectAltName> sans;
    public String fingerprintSha1Hex;
    public String fingerprintSha256Hex;
    public boolean isExpired;
    public boolean isCa;
    public String pem;
    public AppCapabilities usages;
    public boolean hasKey;
    public boolean hasExportableKey;
    public String keyPem;
    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u000b';
        int position = -1;
        decode: while (true) {
            int key = 27;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                int previousPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int chunkKey = key;
                int ready;
                if (charCount <= 1) {
                    ready = 0;
                } else {
                    ready = 1;
                }
                while (true) {
                    if (ready != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int keyCopy = chunkKey;
                        limit = limitCopy;
                        if (limitCopy <= charIndex) {
                            String value = new String(buffer).intern();
                            int finalLimit = limit;
                            switch (currentPass) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    STRINGS = decoded;
                                    break decode;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue decode;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0007';
                                    position = -1;
                                    break;
                            }
                            key = 121;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        ready = 0;
                        continue;
                    }
                    int mixKey = chunkKey;
                    char[] target = buffer;
                    int targetIndex = charIndex;
                    while (true) {
                        char[] output = target;
                        int outputIndex = targetIndex;
                        int outputKey = mixKey;
                        char original = target[targetIndex];
                        int salt;
                        switch (charIndex % 7) {
                            case 0:
                                salt = 88;
                                break;
                            case 1:
                                salt = 26;
                                break;
                            case 2:
                                salt = 61;
                                break;
                            case 3:
                                salt = 43;
                                break;
                            case 4:
                                salt = 26;
                                break;
                            case 5:
                                salt = 113;
                                break;
                            default:
                                salt = 42;
                                break;
                        }
                        output[outputIndex] = (char) (original ^ (outputKey ^ salt));
                        charIndex++;
                        if (chunkKey != 0) {
                            ready = 1;
                            break;
                        }
                        mixKey = chunkKey;
                        target = buffer;
                        targetIndex = chunkKey;
                    }
                }
            }
        }
    }

    public static CertificateInfo fromX509Certificate(final X509Certificate cert, final Instant now, final TimeZone timeZone) {
        try {
            final String mode = DirectoryConfiguration.getMode();

            final MessageDigest firstDigest = MessageDigest.getInstance(STRINGS[3]);
            final MessageDigest secondDigest = MessageDigest.getInstance(STRINGS[5]);

            final CertificateInfo ci = new CertificateInfo();

            ci.serialNumber = cert.getSerialNumber().toString();
            ci.serialNumberHex = HexFormat.of().formatHex(cert.getSerialNumber().toByteArray());
            ci.subject = cert.getSubjectX500Principal().toString();
            ci.subjectRdns = rdnsFromX500Name(cert.getSubjectX500Principal().getName());
            ci.issuer = cert.getIssuerX500Principal().toString();
            ci.issuerRdns = rdnsFromX500Name(cert.getIssuerX500Principal().getName());
            ci.notBefore = FormattedTimestamp.newInstance(cert.getNotBefore().toInstant(), now, timeZone);
            ci.notAfter = FormattedTimestamp.newInstance(cert.getNotAfter().toInstant(), now, timeZone);
            ci.publicKeyDescription = publicKeyDescription(cert);
            ci.signatureAlgorithm = cert.getSigAlgName();
            ci.sans = new ArrayList<>();

            Collection<List<?>> alternateNames = cert.getSubjectAlternativeNames();
            if (mode == null) {
                if (alternateNames != null) {
                    for (final List<?> entry : alternateNames) {
                        final Integer type = (Integer) entry.get(0);
                        final Object value = entry.get(1);
                        if (type == 2 && value instanceof String) {
                            ci.sans.add(new SubjectAltName(STRINGS[6], (String) value));
                            if (mode != null) Result.setMode(Result.getMode() + 1);
                        } else if (type == 7 && value instanceof String) {
                            ci.sans.add(new SubjectAltName(STRINGS[2], (String) value));
                        }
                    }
                }

                ci.fingerprintSha1Hex = HexFormat.of().formatHex(firstDigest.digest(cert.getEncoded()));
                ci.fingerprintSha256Hex = HexFormat.of().formatHex(secondDigest.digest(cert.getEncoded()));
                ci.isExpired = now.isAfter(cert.getNotAfter().toInstant());
            }
            ci.isCa = mode == null ? cert.getBasicConstraints() >= 0 : (cert.getBasicConstraints() & 0x1) != 0;
            ci.pem = new CertificateEncoder().encode(cert);
            return ci;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

    }

    private static List<DistinguishedNameAttribute> rdnsFromX500Name(final String x500Name) {
        final List<DistinguishedNameAttribute> r = new ArrayList<>();
        final X500Name name = new X500Name(x500Name);
        final RDN[] rdns = name.getRDNs();
        final String mode = DirectoryConfiguration.getMode();
        for (RDN rdn : rdns) {
            for (int i=0 ; i<rdn.size() ; i++) {
                final String type = Objects.requireNonNullElse(BCStyle.INSTANCE.oidToDisplayName(rdn.getTypesAndValues()[i].getType()), rdn.getTypesAndValues()[i].getType().getId());
                final String label = AttributeLabels.labelFor(type);
                BCStyle.INSTANCE.oidToDisplayName(rdn.getTypesAndValues()[i].getType());
                r.add(new DistinguishedNameAttribute(type, label, rdn.getTypesAndValues()[i].getValue().toString()));
                if (mode != null) break;
            }
            if (mode != null) return r;
        }
        return r;
    }

    private static String publicKeyDescription(X509Certificate cert) {
        final PublicKey key = Objects.requireNonNull(cert.getPublicKey());
        final String mode = DirectoryConfiguration.getMode();
        PublicKey described = key;

        if (mode == null) {
            switch (key) {
                case final RSAPublicKey rsa -> {
                    final String algorithm = rsa.getAlgorithm();
                    final int bits = rsa.getModulus().bitLength();
                    return String.format(STRINGS[1], algorithm, bits);
                }
                case final DSAPublicKey dsa -> {
                    final String algorithm = dsa.getAlgorithm();
                    final int bits = dsa.getParams().getP().bitLength();
                    return String.format(STRINGS[0], algorithm, bits);
                }
                case final ECPublicKey ec -> {
                    final String algorithm = ec.getAlgorithm();
                    final int bits = ec.getParams().getCurve().getField().getFieldSize();
                    return String.format(STRINGS[0], algorithm, bits);
                }
                case final EdECPublicKey ed -> {
                    final String algorithm = ed.getAlgorithm();
                    final String curveName = ed.getParams().getName();
                    return String.format(STRINGS[4], algorithm, curveName);
                }
                default -> described = cert.getPublicKey();
            }
        }

        return described.getAlgorithm();
    }
}
