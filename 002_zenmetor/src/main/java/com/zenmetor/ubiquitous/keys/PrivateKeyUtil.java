package com.zenmetor.ubiquitous.keys;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public final class PrivateKeyUtil {
    private static final String[] algorithmNames;

    // Decodes the string table.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '\u0007';
        int offset = -1;
        outer: while (true) {
            int key = 7;
            offset++;
            String chunk = source.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int stageCopy = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int limit = charCount;
                char[] buffer = chars;
                int keyValue = key;
                int pending;
                if (charCount <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                while (true) {
                    if (pending != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int keyCopy = keyValue;
                        limit = limitCopy;
                        if (limitCopy <= index) {
                            String value = new String(buffer).intern();
                            int limitValue = limit;
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < sourceLength) {
                                        chunkLength = source.charAt(offset);
                                        break;
                                    }
                                    algorithmNames = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < sourceLength) {
                                        chunkLength = source.charAt(offset);
                                        continue outer;
                                    }
                                    source = "";
                                    sourceLength = "".length();
                                    chunkLength = '\u000f';
                                    offset = -1;
                                    break;
                            }
                            key = 69;
                            offset++;
                            chunk = source.substring(offset, offset + chunkLength);
                            stage = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    int mixKey = keyValue;
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char[] targetChars = target;
                        int targetIndex = position;
                        int currentKey = mixKey;
                        char original = target[position];
                        int salt;
                        switch (index % 7) {
                            case 0:
                                salt = 108;
                                break;
                            case 1:
                                salt = 105;
                                break;
                            case 2:
                                salt = 43;
                                break;
                            case 3:
                                salt = 48;
                                break;
                            case 4:
                                salt = 64;
                                break;
                            case 5:
                                salt = 16;
                                break;
                            default:
                                salt = 17;
                                break;
                        }
                        targetChars[targetIndex] = (char) (original ^ (currentKey ^ salt));
                        index++;
                        if (keyValue != 0) {
                            pending = 1;
                            break;
                        }
                        mixKey = keyValue;
                        target = buffer;
                        position = keyValue;
                    }
                }
            }
        }
    }

    private PrivateKeyUtil() {
        throw new AssertionError();
    }

    public static PrivateKey loadPrivateKey(byte[] privateKey) throws InvalidKeySpecException {
        KeyFactory factory;
        String algorithm = detectAlgorithm(privateKey);
        try {
            factory = KeyFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        return factory.generatePrivate(keySpec);
    }

    public static String getAlgorithmName(PrivateKey key) {
        String algorithm = key.getAlgorithm();
        String[] flags = KeySupport.flags();
        int index = -1;
        String[] flagsCopy = flags;
        int hashCode = algorithm.hashCode();
        resolved: {
            if (flagsCopy != null) {
                matched: {
                    fifthCandidate: {
                        fourthCandidate: {
                            thirdCandidate: {
                                switch (hashCode) {
                                    case -276032869:
                                        break fourthCandidate;
                                    case 2206:
                                        break;
                                    case 81440:
                                        hashCode = algorithm.equals(algorithmNames[7]) ? 1 : 0;
                                        if (flagsCopy != null) {
                                            if (hashCode != 0) {
                                                index = 0;
                                                if (flagsCopy == null) {
                                                    break;
                                                }
                                            }
                                            break matched;
                                        }
                                        break resolved;
                                    case 66753689:
                                        break fifthCandidate;
                                    case 66770035:
                                        break thirdCandidate;
                                    default:
                                        break matched;
                                }
                                hashCode = algorithm.equals(algorithmNames[6]) ? 1 : 0;
                                if (flagsCopy == null) {
                                    break resolved;
                                }
                                if (hashCode == 0) {
                                    break matched;
                                }
                                index = 1;
                                if (flagsCopy != null) {
                                    break matched;
                                }
                            }
                            hashCode = algorithm.equals(algorithmNames[4]) ? 1 : 0;
                            if (flagsCopy == null) {
                                break resolved;
                            }
                            if (hashCode == 0) {
                                break matched;
                            }
                            index = 2;
                            if (flagsCopy != null) {
                                break matched;
                            }
                        }
                        hashCode = algorithm.equals(algorithmNames[0]) ? 1 : 0;
                        if (flagsCopy == null) {
                            break resolved;
                        }
                        if (hashCode == 0) {
                            break matched;
                        }
                        index = 3;
                        if (flagsCopy != null) {
                            break matched;
                        }
                    }
                    hashCode = algorithm.equals(algorithmNames[11]) ? 1 : 0;
                    if (flagsCopy == null) {
                        break resolved;
                    }
                    if (hashCode != 0) {
                        index = 4;
                    }
                }
                hashCode = index;
            }
        }
        String algorithmName;
        switch (hashCode) {
            case 0:
                algorithmName = algorithmNames[2];
                break;
            case 1:
                algorithmName = algorithmNames[10];
                break;
            case 2:
            case 3:
            case 4:
                algorithmName = algorithmNames[1];
                break;
            default:
                algorithmName = null;
                break;
        }
        return algorithmName;
    }

    private static String detectAlgorithm(byte[] privateKey) throws InvalidKeySpecException {
        String[] flags = KeySupport.flags();
        ASN1ObjectIdentifier id_algorithm = null;
        try {
            PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(privateKey);
            id_algorithm = privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm();
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(algorithmNames[5], e);
        }
        boolean matches = PKCSObjectIdentifiers.rsaEncryption.equals(id_algorithm);
        if (flags != null) {
            if (matches) {
                return algorithmNames[9];
            }
            matches = X9ObjectIdentifiers.id_ecPublicKey.equals(id_algorithm);
        }
        if (flags != null) {
            if (matches) {
                return algorithmNames[8];
            }
            matches = EdECObjectIdentifiers.id_Ed25519.equals(id_algorithm);
        }
        if (flags != null) {
            if (matches) {
                return algorithmNames[1];
            }
            matches = EdECObjectIdentifiers.id_Ed448.equals(id_algorithm);
        }
        if (!matches) {
            String algorithmText = String.valueOf(id_algorithm);
            throw new InvalidKeySpecException(algorithmNames[3] + algorithmText);
        }
        return algorithmNames[1];
    }
}
