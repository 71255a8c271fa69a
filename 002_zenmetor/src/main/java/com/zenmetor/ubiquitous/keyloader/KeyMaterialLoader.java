/*
 * Turns raw inputs into one private key plus an ordered certificate chain, or into a plain
 * certificate list. Each input is classified by its leading bytes as a key store, DER data, PEM
 * text or bare Base64. DER is routed by detectContentType to key-store loading, PKCS#8 parsing or
 * decryption, or certificate reading. loadKeyMaterial merges the per-input results, rejects
 * differing private keys, asks the KeyMatcher to accept the key, then deduplicates and orders the
 * certificates with orderChain. All failures surface as UnsupportedKeyMaterialException, tagged
 * with the index of the input that caused them.
 */
package com.zenmetor.ubiquitous.keyloader;

import com.zenmetor.ubiquitous.crypto.keys.KeyMaterialResult;
import com.zenmetor.ubiquitous.crypto.keys.UnsupportedKeyMaterialException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.ScryptParams;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Holds no instance state: every field is static and final, so one loader can serve many calls.
 */
public final class KeyMaterialLoader {
    /**
     * Declared first because the static fields below index into this table during class
     * initialization, which runs in textual order.
     */
    private static final String[] labels = decodeLabels();

    /**
     * Upper bound in bytes (1 MiB) on each input; both public entry points check it before any
     * parsing.
     */
    public static final int MAX_INPUT_SIZE = 1_048_576;

    private static final String keyFormatName = labels[25];

    public static final String pkcs8Label = labels[16];

    public static final String errorLabel = labels[8];

    public static final String certificateLabel = labels[9];

    public static final String storeTypeName = labels[13];

    public static final String keyLabel = labels[22];

    /**
     * A single BouncyCastle instance passed explicitly to key-store, cipher and PEM decryptor
     * lookups, so it need not be registered globally.
     */
    private static final Provider bouncyCastleProvider = new BouncyCastleProvider();

    /**
     * Cap of 64 MiB on the scrypt working memory of 128 * N * r bytes, enforced in
     * checkScryptParams.
     */
    private static final long MAX_SCRYPT_MEMORY = 64 * 1024 * 1024;

    private static final int MAX_BLOCK_SIZE = 64;

    private static final int MAX_PARALLELISM = 16;

    /**
     * A null slot means the JDK's default provider lookup; openKeyStore tries the slots in order.
     */
    private static final Provider[] storeProviders = new Provider[] {null, bouncyCastleProvider};

    private static final Provider[] defaultStoreProviders = new Provider[] {null};

    private static final byte[] EMPTY_BYTES = new byte[] {};

    /**
     * Four-byte prefix that both entry loaders compare with startsWithBytes to send an input to
     * key-store loading.
     */
    private static final byte[] PLACEHOLDER_MARKER =
        new byte[] {(byte) 0xCE, (byte) 0xCE, (byte) 0xCE, (byte) 0xCE};

    /**
     * 0x30, the DER tag of a SEQUENCE; inputs starting with it are treated as binary DER, anything
     * else as text.
     */
    private static final byte SEQUENCE_TAG = 48;

    /**
     * These type sets classify PEM block types after they are upper-cased with Locale.ROOT, so
     * matching ignores case.
     */
    private static final Set<String> certificateTypes =
        Set.of(labels[7], labels[15], labels[34]);

    private static final Set<String> pkcs7Types = Set.of(labels[10], labels[39], labels[29]);

    private static final Set<String> encryptedTypes = Set.of(labels[4], labels[0]);

    private static final Set<String> privateKeyTypes =
        Set.of(labels[30], labels[17], labels[27], labels[38], labels[24]);

    private static final Set<String> ignoredTypes =
        Set.of(labels[36], labels[31], labels[6], labels[33], labels[28]);

    /**
     * Restores the string table: each encoded part holds length-prefixed chunks whose
     * characters are masked with the part's seed and a repeating seven-value mask.
     */
    private static String[] decodeLabels() {
        int[] mask = {93, 17, 114, 91, 116, 117, 46};
        String[] encoded = {"", ""};
        int[] seeds = {26, 40};
        String[] decoded = new String[40];
        int count = 0;
        for (int part = 0; part < encoded.length; part++) {
            String data = encoded[part];
            int length = 14;
            int pos = -1;
            do {
                pos++;
                char[] chars = data.substring(pos, pos + length).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) (chars[i] ^ (seeds[part] ^ mask[i % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += length;
                if (pos < data.length()) {
                    length = data.charAt(pos);
                }
            } while (pos < data.length());
        }
        return decoded;
    }

    /**
     * Processes the inputs in list order, skipping empty ones. Certificates and aliases from every
     * input are concatenated. The same private key may appear in several inputs, but two keys that
     * are not equal cause conflictingPrivateKeys. The matcher is always consulted, even when no
     * key was found, so it receives null in that case.
     */
    public KeyMaterialResult loadKeyMaterial(
        List<KeyInput> inputs, char[] password, String storeType, KeyMatcher matcher)
        throws UnsupportedKeyMaterialException {

        var certificates = new ArrayList<X509Certificate>();
        var aliases = new ArrayList<String>();
        PrivateKey privateKey = null;

        // Reported as the key source, and keyIdx as -1, when the matcher rejects and no input
        // supplied a key.
        var keySource = pkcs8Label;

        var keyIdx = -1;

        for (KeyInput input : inputs) {
            int length = input.getBytes().length;
            if (length == 0) {
                continue;
            }
            if (length > MAX_INPUT_SIZE) {
                throw UnsupportedKeyMaterialException.inputTooLarge(input.getSource()).atIndex(input.getIndex());
            }
            KeyMaterialResult result;
            try {
                // Errors from one input are re-thrown with that input's index attached so the
                // caller can point at it.
                result = loadKeyMaterialEntry(input, password, storeType);
            } catch (UnsupportedKeyMaterialException e) {
                throw e.atIndex(input.getIndex());
            }
            certificates.addAll(result.certificates());
            aliases.addAll(result.aliases());

            if (result.privateKey() != null) {
                if (privateKey != null && !privateKey.equals(result.privateKey())) {
                    throw UnsupportedKeyMaterialException.conflictingPrivateKeys(input.getSource())
                        .atIndex(input.getIndex());
                }
                privateKey = result.privateKey();
                keySource = input.getSource();
                keyIdx = input.getIndex();
            }
        }
        if (!matcher.matches(privateKey)) {
            throw UnsupportedKeyMaterialException.keyNotAccepted(keySource, privateKey).atIndex(keyIdx);
        }

        // Deduplication runs before ordering so that a certificate supplied twice cannot occupy
        // two slots in the chain.
        List<X509Certificate> orderedCerts = orderChain(deduplicate(certificates), privateKey);
        return new KeyMaterialResult(orderedCerts, privateKey,
            List.copyOf(aliases),
            (privateKey == null ? null : PrivateKeyUtil.describeKey(privateKey)));
    }

    /**
     * Reports whether the first PEM private-key block is encrypted. It returns true for PKCS#8
     * encrypted info and for an OpenSSL encrypted key pair. If a plain key parses without a
     * password, it returns false. Any parse failure also yields false rather than an exception.
     * Non-key blocks are skipped, and text with no key block gives false.
     */
    public boolean isEncryptedKey(String pem) {
        for (PemBlock block : PemParser.parse(pem)) {
            String type = block.getType().toUpperCase(Locale.ROOT);

            if (privateKeyTypes.contains(type)) {
                try {
                    Object object = parsePemObject(block);

                    int encrypted = object instanceof PKCS8EncryptedPrivateKeyInfo ? 1 : 0;
                    if ((encrypted != 0))
                        return true;
                    if ((encrypted = object instanceof PEMEncryptedKeyPair ? 1 : 0) != 0)
                    {
                        return true;
                    }
                    PrivateKey key = parsePemPrivateKey(object, null, labels[19]);
                    if (key != null)
                        return false;
                } catch (UnsupportedKeyMaterialException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Certificate-only counterpart of loadKeyMaterial with the same size limits and error
     * indexing; the result is deduplicated but not ordered.
     */
    public List<X509Certificate> loadCertificates(List<KeyInput> inputs, char[] password)
                                                throws UnsupportedKeyMaterialException {

        var certificates = new ArrayList<X509Certificate>();

        for (KeyInput input : inputs) {
            if (input.getBytes().length == 0) {
                continue;
            }
            if (input.getBytes().length > MAX_INPUT_SIZE) {

                throw UnsupportedKeyMaterialException.inputTooLarge(input.getSource())
                    .atIndex(input.getIndex());
            }
            try {
                certificates.addAll(loadCertificatesFromInput(input, password));
            } catch (UnsupportedKeyMaterialException e) {
                throw e.atIndex(input.getIndex());
            }
        }
        return deduplicate(certificates);
    }

    private List<X509Certificate> loadCertificatesFromInput(KeyInput input,
                                                            char[] password)
                                                 throws UnsupportedKeyMaterialException {

        byte[] bytes = input.getBytes();
        boolean empty;
        if ((empty = startsWithBytes(bytes, EMPTY_BYTES))) {
            return loadCertificatesFromStore(labels[26], bytes, password, input.getSource());

        }

        // Inputs that begin with the marker are opened as a key store of the type held in
        // labels[32].
        boolean placeHolder = startsWithBytes(bytes, PLACEHOLDER_MARKER);
        if ((placeHolder)) {
            return loadCertificatesFromStore(labels[32], bytes, password, input.getSource());

        }

        // A first byte other than the SEQUENCE tag means text: either PEM, or bare Base64 of a DER
        // structure.
        if (!(bytes[0] == SEQUENCE_TAG)) {

            String text = new String(bytes, StandardCharsets.UTF_8);
            if (!PemParser.isPemText(text)) {

                // Bare Base64 is accepted only if it decodes to a non-empty buffer starting with
                // the SEQUENCE tag. Otherwise the input is rejected as an unsupported format.
                byte[] der = decodeBase64(text);

                if (der == null)
                    throw UnsupportedKeyMaterialException.unsupportedFormat(input.getSource());

                if (!(der.length > 0))
                    throw UnsupportedKeyMaterialException.unsupportedFormat(input.getSource());

                if (!(der[0] == SEQUENCE_TAG))
                    throw UnsupportedKeyMaterialException.unsupportedFormat(input.getSource());
                return parseDerCertificates(der, password, input.getSource());
            }
            return parseCertificateText(text, input.getSource());

        }

        return parseDerCertificates(bytes, password, input.getSource());
    }

    /**
     * Collects certificates from certificate and PKCS#7 blocks and skips ignored block types. A
     * private-key block fails with unexpectedPrivateKey. An encrypted-type block fails with
     * unsupportedKeyType, and any other type fails with unsupportedFormat.
     */
    private List<X509Certificate> parseCertificateText(String text, String source)
                                                 throws UnsupportedKeyMaterialException {

        var certificates = new ArrayList<X509Certificate>();
        for (PemBlock block : PemParser.parse(text)) {
            String type = block.getType().toUpperCase(Locale.ROOT);
            boolean ignored = ignoredTypes.contains(type);
            if ((!ignored)) {

                if (certificateTypes.contains(type) || pkcs7Types.contains(type)) {
                    byte[] der = getPemBytes(block, source);
                    List<X509Certificate> parsed = readCertificates(der, source);
                    certificates.addAll(parsed);
                    continue;
                }

                if ((privateKeyTypes.contains(type))) {
                    throw UnsupportedKeyMaterialException.unexpectedPrivateKey(source);
                }
                if ((!encryptedTypes.contains(type)))
                    throw UnsupportedKeyMaterialException.unsupportedFormat(source);
                throw UnsupportedKeyMaterialException.unsupportedKeyType(source);
            }
        }
        return certificates;
    }

    /**
     * Private keys and public keys are errors here because this path must yield certificates only.
     */
    private List<X509Certificate> parseDerCertificates(byte[] der, char[] password, String source)
                                                 throws UnsupportedKeyMaterialException {

        return (switch (detectContentType(der, source)) {
        case PKCS12 -> loadCertificatesFromStore(labels[12], der, password, source);
        case PKCS8, ENCRYPTED_PKCS8 -> throw UnsupportedKeyMaterialException.unexpectedPrivateKey(source);
        case PKCS7, CERTIFICATE -> readCertificates(der, source);
        case PUBLIC_KEY -> throw UnsupportedKeyMaterialException.unsupportedKeyType(source);
        });
    }

    /**
     * Tries each candidate password in turn and returns the first non-empty certificate list.
     * Afterwards the error is chosen in this order. First comes noCertificates, if a non-empty
     * password opened the store but it held no certificates. Next is keyStoreTypeUnavailable, if
     * the first open failure was caused by a missing algorithm. Last is passwordRequired when the
     * caller gave no password, else incorrectPassword. For example, with a null password the
     * candidates are an empty array and then null, so passwordProtected never becomes true.
     */
    private static List<X509Certificate> loadCertificatesFromStore(String storeType, byte[] bytes,
        char[] password, String source) throws UnsupportedKeyMaterialException {

        // Without a password, try an empty one first and then none at all.
        char[][] candidatePasswords = password == null
            ? new char[][] {new char[0], null}
            : new char[][] {password};
        boolean passwordProtected = false;
        // Only the first failure is kept, because it comes from the most likely candidate and
        // decides the reported error type.
        Exception lastFailure = null;
        char[][] candidates = candidatePasswords;
        int count = candidates.length;
        for (int index = 0; index < count; index++) {
            char[] candidate = candidates[index];
            KeyStore store;
            try {
                store = openKeyStore(storeType, bytes, candidate);
            } catch (Exception ex) {
                if (lastFailure == null) {
                    lastFailure = ex;
                }
                continue;
            }


            List<X509Certificate> certs = listCertificates(store);
            if ((!certs.isEmpty())) {
                return certs;
            }

            if ((candidate != null) && (candidate.length > 0)) {
                passwordProtected = true;
            }
        }

        if ((passwordProtected))
            throw UnsupportedKeyMaterialException.noCertificates(source);
        if (isNoSuchAlgorithm(lastFailure)) {
            throw UnsupportedKeyMaterialException.keyStoreTypeUnavailable(source);
        }
        if (password == null) {
            throw UnsupportedKeyMaterialException.passwordRequired();
        }
        throw UnsupportedKeyMaterialException.incorrectPassword();
    }

    /**
     * For the store type equal to labels[1], the default lookup is tried first and BouncyCastle
     * second; other types use only the default. The first exception is re-thrown when every
     * provider fails.
     */
    private static KeyStore openKeyStore(String storeType, byte[] bytes, char[] password)
                                                                              throws Exception {

        Provider[] providers = (labels[1].equals(storeType) ? storeProviders : defaultStoreProviders);
        Exception lastFailure = null;
        Provider[] candidates = providers;
        int count = candidates.length;
        for (int index = 0; index < count; index++) {
            Provider provider = candidates[index];
            KeyStore store;
            try {
                store = provider == null ? KeyStore.getInstance(storeType)
                                    : KeyStore.getInstance(storeType, provider);
                // The password may be null, which KeyStore.load accepts to skip the integrity
                // check.
                store.load(new ByteArrayInputStream(bytes), password);
                return store;
            } catch (Exception ex) {
                if (lastFailure == null) {
                    lastFailure = ex;
                }
            }
        }
        throw lastFailure;
    }

    /**
     * Walks the cause chain, so a NoSuchAlgorithmException wrapped by KeyStoreException is still
     * recognised; a null argument returns false.
     */
    private static boolean isNoSuchAlgorithm(Throwable error) {
        for (Throwable t = error; t != null;) {
            int no;
            if ((no = t instanceof NoSuchAlgorithmException ? 1 : 0) != 0) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Mirrors loadCertificatesFromInput, but the DER and PEM branches may also yield a private
     * key. The caller's storeType argument travels to loadKeyFromStore, where it selects the alias
     * among several key entries.
     */
    private KeyMaterialResult loadKeyMaterialEntry(KeyInput input, char[] password, String storeType)
                                                 throws UnsupportedKeyMaterialException {

        byte[] bytes = input.getBytes();
        boolean empty;
        if ((empty = startsWithBytes(bytes, EMPTY_BYTES))) {
            return loadKeyFromStore(labels[23], bytes, password, storeType);

        }

        boolean placeHolder = startsWithBytes(bytes, PLACEHOLDER_MARKER);
        if ((placeHolder)) {
            return loadKeyFromStore(labels[3], bytes, password, storeType);

        }

        if (!(bytes[0] == SEQUENCE_TAG)) {

            String text = new String(bytes, StandardCharsets.UTF_8);

            // Text that starts, after leading whitespace, with the header in labels[18] is refused
            // before any PEM parsing.
            boolean openssl = text.stripLeading().startsWith(labels[18]);
            if ((openssl)) {
                throw UnsupportedKeyMaterialException.unsupportedFormat(input.getSource());
            }
            if (!PemParser.isPemText(text)) {

                byte[] der = decodeBase64(text);

                if (der == null)
                    throw UnsupportedKeyMaterialException.unsupportedFormat(input.getSource());

                if (!(der.length > 0))
                    throw UnsupportedKeyMaterialException.unsupportedFormat(input.getSource());

                if (!(der[0] == SEQUENCE_TAG))
                    throw UnsupportedKeyMaterialException.unsupportedFormat(input.getSource());
                return loadKeyFromDer(der, password, storeType, input.getSource());
            }
            return parsePemKeys(text, password, input.getSource());

        }

        return loadKeyFromDer(bytes, password, storeType, input.getSource());
    }

    /**
     * The MIME decoder ignores line breaks and other characters outside the Base64 alphabet, so
     * wrapped text decodes. Only a genuinely illegal encoding returns null.
     */
    private static byte[] decodeBase64(String text) {
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
        return der;
    }

    /**
     * Processes PEM blocks in order. Repeated identical keys are tolerated, but two different keys
     * cause conflictingPrivateKeys. Encrypted blocks are decrypted with the given password through
     * parsePemPrivateKey. Aliases are empty and no description is set here; loadKeyMaterial
     * supplies the description.
     */
    private KeyMaterialResult parsePemKeys(String pem, char[] password, String source)
                                     throws UnsupportedKeyMaterialException {

        var certificates = new ArrayList<X509Certificate>();
        PrivateKey privateKey = null;
        for (PemBlock block : PemParser.parse(pem)) {
            String type = block.getType().toUpperCase(Locale.ROOT);
            boolean ignored = ignoredTypes.contains(type);
            if ((!ignored)) {

                if (certificateTypes.contains(type) || pkcs7Types.contains(type)) {
                    byte[] der = getPemBytes(block, source);
                    List<X509Certificate> parsed = readCertificates(der, source);
                    certificates.addAll(parsed);
                    continue;
                }

                if (privateKeyTypes.contains(type)) {
                    Object pemObject = parsePemObject(block);

                    PrivateKey parsedKey = parsePemPrivateKey(pemObject, password, source);
                    if (privateKey != null && !privateKey.equals(parsedKey)) {
                        throw UnsupportedKeyMaterialException.conflictingPrivateKeys(source);
                    }
                    privateKey = parsedKey;
                    continue;
                }

                if ((!encryptedTypes.contains(type)))
                    throw UnsupportedKeyMaterialException.unsupportedFormat(source);
                throw UnsupportedKeyMaterialException.unsupportedKeyType(source);
            }
        }
        return new KeyMaterialResult(certificates, privateKey, Collections.emptyList(), null);
    }

    /**
     * Maps each DER content type to a result: a key store, a plain or encrypted PKCS#8 key, or
     * certificates without a key; a bare public key is rejected.
     */
    private KeyMaterialResult loadKeyFromDer(byte[] der, char[] password, String storeType, String source)
                                       throws UnsupportedKeyMaterialException {

        return (switch (detectContentType(der, source)) {
        case PKCS12 -> loadKeyFromStore(labels[12], der, password, storeType);
        case PKCS8 -> new KeyMaterialResult(Collections.emptyList(),
            parsePrivateKey(der, source), Collections.emptyList(), null);
        case ENCRYPTED_PKCS8 -> {
            PKCS8EncryptedPrivateKeyInfo encrypted = parseEncryptedPkcs8(der, source);
            yield new KeyMaterialResult(Collections.emptyList(),
                decryptPkcs8Key(encrypted, password, source),
                Collections.emptyList(), null);
        }
        case PKCS7, CERTIFICATE -> new KeyMaterialResult(readCertificates(der, source), null,
            Collections.emptyList(), null);
        case PUBLIC_KEY -> throw UnsupportedKeyMaterialException.unsupportedKeyType(source);
        });
    }

    /**
     * Like loadCertificatesFromStore, tries the caller's password, or an empty password and then
     * null. A null result from loadKeyFromKeyStore, meaning no usable key or certificates, moves
     * on to the next candidate. When every candidate fails and no missing algorithm was seen, the
     * caller gets passwordRequired if no password was given, else incorrectPassword.
     */
    private KeyMaterialResult loadKeyFromStore(String storeType, byte[] bytes, char[] password,
                                               String alias)
                                        throws UnsupportedKeyMaterialException {

        // Without a password, try an empty one first and then none at all.
        char[][] candidatePasswords = password == null
            ? new char[][] {new char[0], null}
            : new char[][]{password};
        Exception lastFailure = null;
        char[][] candidates = candidatePasswords;
        int count = candidates.length;
        for (int index = 0; index < count; index++) {
            char[] candidate = candidates[index];
            KeyStore store;
            try {
                store = openKeyStore(storeType, bytes, candidate);
            } catch (Exception ex) {
                if (lastFailure == null) {
                    lastFailure = ex;
                }
                continue;
            }


            KeyMaterialResult result = loadKeyFromKeyStore(store, candidate, alias);
            if (!(result == null))
                return result;
        }

        if ((isNoSuchAlgorithm(lastFailure)))
            throw UnsupportedKeyMaterialException.keyStoreTypeUnavailable(errorLabel);
        if (password == null) {
            throw UnsupportedKeyMaterialException.passwordRequired();
        }
        throw UnsupportedKeyMaterialException.incorrectPassword();
    }

    /**
     * Only key entries that also have a certificate chain count as key aliases. A single such
     * alias is chosen automatically. With several, the given alias must name one of them,
     * otherwise ambiguousAlias lists the choices. A store without key aliases returns its
     * certificates, or null if it has none.
     */
    private static KeyMaterialResult loadKeyFromKeyStore(KeyStore store, char[] password, String alias)
                                                   throws UnsupportedKeyMaterialException {

        List<String> keyAliases = listKeyAliases(store);
        String selected;
        if (keyAliases.isEmpty()) {
            List<X509Certificate> certs = listCertificates(store);
            return (certs.isEmpty())
                               ? null : (new KeyMaterialResult(certs, null, Collections.emptyList(),
                                   null));
        }

        if (keyAliases.size() == 1) {
            selected = (String)keyAliases.getFirst();
        } else {
            if (alias == null)
                throw UnsupportedKeyMaterialException.ambiguousAlias(keyAliases);
            if (!(keyAliases.contains(alias)))
                throw UnsupportedKeyMaterialException.ambiguousAlias(keyAliases);
            selected = alias;
        }

        PrivateKey key;
        try {
            // The key is read with the same password that opened the store, or an empty array when
            // that was null, since getKey needs a non-null array for most store types.
            char[] effectivePassword = (password == null) ? new char[0] : password;
            // The cast sits inside the try, so a secret-key entry (ClassCastException) or a wrong
            // key password also returns null and lets the caller try the next candidate.
            key = (PrivateKey)store.getKey(selected, effectivePassword);
        } catch (Exception ex) {
            return null;
        }
        if ((key == null)) {
            return null;
        }
        var certs = new ArrayList<X509Certificate>();
        try {
            Certificate[] chain = store.getCertificateChain(selected);
            if (chain != null) {
                Certificate[] entries = chain;
                int count = entries.length;
                for (int index = 0; index < count; index++) {
                    Certificate c = entries[index];
                    if ((c instanceof X509Certificate))
                        certs.add((X509Certificate)c);
                }
            }
        } catch (KeyStoreException ex) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(errorLabel);
        }
        // All key aliases are returned, not just the selected one, so the caller can report what
        // the store contained.
        return new KeyMaterialResult(certs, key, keyAliases, null);
    }

    /**
     * Dispatches on the object type BouncyCastle's PEMParser produced. Plain PKCS#8 info and
     * unencrypted key pairs are re-encoded and parsed. The two encrypted forms need the password.
     * Any other object, or an encoding IOException, is an unsupported format.
     */
    private PrivateKey parsePemPrivateKey(Object keyObject, char[] password, String source)
                                    throws UnsupportedKeyMaterialException {

        try {
            if (keyObject instanceof PrivateKeyInfo) {
                PrivateKeyInfo info = (PrivateKeyInfo)keyObject;
                return parsePrivateKey(info.getEncoded(), source);
            }
            if ((keyObject instanceof PEMKeyPair)) {
                PEMKeyPair keyPair = (PEMKeyPair)keyObject;
                return parsePrivateKey(keyPair.getPrivateKeyInfo().getEncoded(), source);
            }
            if ((keyObject instanceof PKCS8EncryptedPrivateKeyInfo)) {
                PKCS8EncryptedPrivateKeyInfo encrypted = (PKCS8EncryptedPrivateKeyInfo)keyObject;
                return decryptPkcs8Key(encrypted, password, source);
            }
            if ((keyObject instanceof PEMEncryptedKeyPair)) {
                PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair)keyObject;
                return decryptPemKeyPair(encryptedKeyPair, password, source);
            }
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }
        catch (IOException e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }
    }

    /**
     * Fails fast with passwordRequired on a null or empty password. PBES2 with PBKDF2, and every
     * non-PBES2 scheme, go through the JCE decryptor builder. PBES2 with scrypt uses
     * decryptPbes2Key, and any other key derivation function is reported as unsupported by its
     * OID.
     */
    private PrivateKey decryptPkcs8Key(PKCS8EncryptedPrivateKeyInfo encrypted, char[] password,
                                       String source)
                                throws UnsupportedKeyMaterialException {

        checkPassword(password);
        AlgorithmIdentifier algorithm = encrypted.getEncryptionAlgorithm();
        if (PKCSObjectIdentifiers.id_PBES2.equals(algorithm.getAlgorithm())) {
            PBES2Parameters params;
            try {
                params = PBES2Parameters.getInstance(algorithm.getParameters());
            } catch (Exception e) {
                throw UnsupportedKeyMaterialException.unsupportedFormat(source);
            }


            ASN1ObjectIdentifier kdf = params.getKeyDerivationFunc().getAlgorithm();
            if (PKCSObjectIdentifiers.id_PBKDF2.equals(kdf)) {
                return decryptPkcs8KeyJce(encrypted, password, source);
            }
            // scrypt is derived and decrypted here rather than through the JCE builder.
            if (MiscObjectIdentifiers.id_scrypt.equals(kdf))
                return decryptPbes2Key(encrypted, params, password, source);
            throw UnsupportedKeyMaterialException.unsupportedAlgorithm(kdf.getId(), source);
        }


        return decryptPkcs8KeyJce(encrypted, password, source);
    }

    /**
     * Every failure other than the loader's own exception, including malformed ciphertext, is
     * reported as incorrectPassword.
     */
    private PrivateKey decryptPkcs8KeyJce(PKCS8EncryptedPrivateKeyInfo encrypted,
                                          char[] password, String source)
                                   throws UnsupportedKeyMaterialException {

        try {
            JceOpenSSLPKCS8DecryptorProviderBuilder builder = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bouncyCastleProvider);

            PrivateKeyInfo info = encrypted.decryptPrivateKeyInfo(builder.build(password));
            return parsePrivateKey(info.getEncoded(), source);
        } catch (UnsupportedKeyMaterialException e) {
            throw e;
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.incorrectPassword();
        }
    }

    /**
     * Reads the scrypt cost N, block size r, parallelism p and optional key length.
     * checkScryptParams limits them before deriving the key. The key is then used with the CBC
     * cipher named by the encryption scheme, whose parameter is the IV. The derived length is the
     * scrypt key-length field when present, else the cipher's size, e.g. 32 bytes for AES-256-CBC.
     */
    private PrivateKey decryptPbes2Key(PKCS8EncryptedPrivateKeyInfo encrypted, PBES2Parameters params,
                                       char[] password, String source)
                                throws UnsupportedKeyMaterialException {

        EncryptionScheme encryptionScheme = params.getEncryptionScheme();

        ScryptParams scrypt;
        int cpu;
        int memory;
        int parallelism;
        Integer keyLength;
        try {
            scrypt = ScryptParams.getInstance(params.getKeyDerivationFunc().getParameters());
            // intValueExact throws ArithmeticException for values that do not fit in an int; that
            // case is reported as invalid scrypt parameters rather than as a format error.
            cpu = scrypt.getCostParameter().intValueExact();
            memory = scrypt.getBlockSize().intValueExact();
            parallelism = scrypt.getParallelizationParameter().intValueExact();
            keyLength = (scrypt.getKeyLength() == null) ? null : scrypt.getKeyLength().intValueExact();
        }
        catch (ArithmeticException ex) {
            throw UnsupportedKeyMaterialException.invalidScryptParameters(source);
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }

        // Checked before SCrypt.generate so oversized parameters are refused without allocating
        // their memory.
        checkScryptParams(cpu, memory, parallelism, source);

        CipherSpec spec = getCipherSpec(encryptionScheme, source);
        int derivedLength = (keyLength == null) ? spec.getKeyLength() : keyLength.intValue();
        try {
            byte[] passwordBytes = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password);
            byte[] derivedKey = SCrypt.generate(passwordBytes, scrypt.getSalt(), cpu, memory,
                parallelism, derivedLength);

            ASN1OctetString encryptedParams = ASN1OctetString.getInstance(encryptionScheme.getParameters());
            Cipher cipher = Cipher.getInstance(spec.getTransformation(), bouncyCastleProvider);

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, new SecretKeySpec(derivedKey, spec.getAlgorithm()),
                new IvParameterSpec(encryptedParams.getOctets()));

            // A wrong password normally shows up here as a padding failure, which the catch below
            // maps to incorrectPassword.
            byte[] plainKey = cipher.doFinal(encrypted.getEncryptedData());
            return parsePrivateKey(plainKey, source);
        } catch (UnsupportedKeyMaterialException e) {
            throw e;
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.incorrectPassword();
        }
    }

    /**
     * Key lengths are in bytes: 16 for AES-128, 24 for AES-192, 32 for AES-256 and 24 for triple
     * DES. AES-192 and AES-256 share the same two table strings and differ only in length.
     */
    private static CipherSpec getCipherSpec(EncryptionScheme encryptionScheme, String source)
                                      throws UnsupportedKeyMaterialException {

        ASN1ObjectIdentifier algorithm = encryptionScheme.getAlgorithm();
        if (NISTObjectIdentifiers.id_aes128_CBC.equals(algorithm)) {
            return new CipherSpec(labels[14], labels[5], 16);
        }
        if (NISTObjectIdentifiers.id_aes192_CBC.equals(algorithm)) {
            return new CipherSpec(labels[20], labels[35], 24);
        }
        if (NISTObjectIdentifiers.id_aes256_CBC.equals(algorithm)) {
            return new CipherSpec(labels[20], labels[35], 32);
        }
        if (PKCSObjectIdentifiers.des_EDE3_CBC.equals(algorithm)) {
            return new CipherSpec(labels[37], labels[11], 24);
        }
        throw UnsupportedKeyMaterialException.unsupportedAlgorithm(algorithm.getId(), source);
    }

    /** Rejects scrypt parameters that are malformed or would need too much memory. */
    private static void checkScryptParams(int cpu, int memory, int parallelism, String source)
                                    throws UnsupportedKeyMaterialException {

        int ok;
        // N must be a power of two greater than 1; cpu & (cpu - 1) is zero only for powers of two,
        // e.g. 16384 passes and 1 or 1000 fail.
        if (!((cpu > 1) && (((cpu & cpu - 1) == 0) ? 1 : 0) != 0))
            throw UnsupportedKeyMaterialException.invalidScryptParameters(source);

        if ((memory < 1))
            throw UnsupportedKeyMaterialException.invalidScryptParameters(source);

        if ((parallelism < 1))
            throw UnsupportedKeyMaterialException.invalidScryptParameters(source);

        if (memory > MAX_BLOCK_SIZE)
            throw UnsupportedKeyMaterialException.invalidScryptParameters(source);

        if (parallelism > MAX_PARALLELISM)
            throw UnsupportedKeyMaterialException.invalidScryptParameters(source);

        // Computed in long arithmetic, so it cannot overflow. For example, N = 16384 and r = 8
        // give 16 MiB, which passes. N = 65536 and r = 8 give exactly 64 MiB and still pass, while
        // N = 131072 and r = 8 give 128 MiB and fail.
        long memoryUse = 128L * cpu * memory;
        if ((ok = memoryUse < MAX_SCRYPT_MEMORY ? -1 : memoryUse == MAX_SCRYPT_MEMORY ? 0 : 1) > 0)
            throw UnsupportedKeyMaterialException.invalidScryptParameters(source);
    }

    /**
     * Decrypts an OpenSSL encrypted key pair with BouncyCastle's PEM decryptor; as in the PKCS#8
     * paths, unexpected failures become incorrectPassword.
     */
    private PrivateKey decryptPemKeyPair(PEMEncryptedKeyPair encrypted, char[] password,
                                         String source)
                                throws UnsupportedKeyMaterialException {

        checkPassword(password);
        try {
            PEMDecryptorProvider provider = new JcePEMDecryptorProviderBuilder().setProvider(bouncyCastleProvider).build(password);

            PEMKeyPair keyPair = encrypted.decryptKeyPair(provider);

            return parsePrivateKey(keyPair.getPrivateKeyInfo().getEncoded(), source);
        } catch (UnsupportedKeyMaterialException e) {
            throw e;
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.incorrectPassword();
        }
    }

    /**
     * Treats an empty password like a missing one, so encrypted keys can never be decrypted with
     * an empty password here.
     */
    private static void checkPassword(char[] password) throws UnsupportedKeyMaterialException {

        if (password == null) {
            throw UnsupportedKeyMaterialException.passwordRequired();
        }
        if (!(password.length == 0))
            return;

        throw UnsupportedKeyMaterialException.passwordRequired();
    }

    /**
     * Wraps every parse failure of the key bytes as unsupportedFormat for the given source.
     */
    private static PrivateKey parsePrivateKey(byte[] bytes, String source)
                                        throws UnsupportedKeyMaterialException {

        try {
            return PrivateKeyUtil.parsePrivateKey(bytes);
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }
    }

    private static PKCS8EncryptedPrivateKeyInfo parseEncryptedPkcs8(byte[] bytes, String source)
                                                              throws UnsupportedKeyMaterialException {

        try {
            return new PKCS8EncryptedPrivateKeyInfo(bytes);
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }
    }

    /**
     * Re-reads the block's text with BouncyCastle's PEMParser to obtain a typed key object;
     * failures are labelled with pkcs8Label rather than the input source.
     */
    private static Object parsePemObject(PemBlock block) throws UnsupportedKeyMaterialException {

        try (PEMParser parser = new PEMParser(new StringReader(block.getContent()))) {
            return parser.readObject();
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(pkcs8Label);
        }
    }

    private static byte[] getPemBytes(PemBlock block, String source)
                               throws UnsupportedKeyMaterialException {

        try {
            return block.decode();
        } catch (IllegalArgumentException ex) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }
    }

    /**
     * The factory's generateCertificates reads a single certificate, several in a row, or a PKCS#7
     * bundle from the same stream. A non-X.509 entry or an empty result is an unsupported format.
     */
    private static List<X509Certificate> readCertificates(byte[] bytes, String source)
                                         throws UnsupportedKeyMaterialException {

        try {
            CertificateFactory factory = CertificateFactory.getInstance(labels[2]);
            Collection<? extends Certificate> certs = factory.generateCertificates(new ByteArrayInputStream(bytes));

            var certificates = new ArrayList<X509Certificate>();
            for (Certificate cert : certs) {
                if (!(cert instanceof X509Certificate))
                    throw UnsupportedKeyMaterialException.unsupportedFormat(source);
                certificates.add((X509Certificate)cert);
            }
            if ((certificates.isEmpty()))
                throw UnsupportedKeyMaterialException.unsupportedFormat(source);
            return certificates;
        }
        catch (UnsupportedKeyMaterialException e) {
            throw e;
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }
    }

    /**
     * A key entry without a certificate chain is left out, so such entries are never offered for
     * selection.
     */
    private static List<String> listKeyAliases(KeyStore store) throws UnsupportedKeyMaterialException {

        var aliases = new ArrayList<String>();
        try {
            Enumeration<String> entries = store.aliases();
            for (String alias : Collections.list(entries)) {
                if ((!store.isKeyEntry(alias)))
                    continue;
                if (store.getCertificateChain(alias) != null) {
                    aliases.add(alias);
                }
            }
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(labels[21]);
        }
        return aliases;
    }

    /**
     * Collects each alias's chain when it has one, else its single certificate; duplicates across
     * aliases are left for the caller to remove.
     */
    private static List<X509Certificate> listCertificates(KeyStore store) throws UnsupportedKeyMaterialException {

        var certificates = new ArrayList<X509Certificate>();
        try {
            Enumeration<String> entries = store.aliases();
            for (String alias : Collections.list(entries)) {
                Certificate[] chain = store.getCertificateChain(alias);
                if (chain != null) {
                    Certificate[] chainEntries = chain;
                    int count = chainEntries.length;
                    for (int index = 0; index < count; index++) {
                        Certificate cert = chainEntries[index];
                        if ((cert instanceof X509Certificate))
                            certificates.add((X509Certificate)cert);
                    }
                    continue;
                }
                Certificate cert = store.getCertificate(alias);
                if ((cert instanceof X509Certificate))
                    certificates.add((X509Certificate)cert);
            }
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(errorLabel);
        }
        return certificates;
    }

    /** Guesses the kind of DER structure from the types of its first two elements. */
    private static KeyFormat detectContentType(byte[] bytes, String source)
                                      throws UnsupportedKeyMaterialException {

        ASN1Sequence sequence;
        try {
            sequence = ASN1Sequence.getInstance(bytes);
        } catch (Exception e) {
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        }

        // Every recognised structure has at least two top-level elements, so anything shorter is
        // rejected.
        if (!(sequence.size() >= 2))
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        ASN1Encodable first = sequence.getObjectAt(0);
        ASN1Encodable second = sequence.getObjectAt(1);
        // A leading OID matches PKCS#7 ContentInfo, and a leading INTEGER is a version: 3 for a
        // PKCS#12 PFX, anything else for PKCS#8.
        if (first instanceof ASN1ObjectIdentifier) {
            return KeyFormat.PKCS7;
        }

        if (first instanceof ASN1Integer) {
            ASN1Integer version = (ASN1Integer)first;
            return BigInteger.valueOf(3L).equals(version.getValue()) ? KeyFormat.PKCS12
                : KeyFormat.PKCS8;
        }

        // A leading SEQUENCE is an AlgorithmIdentifier or a TBSCertificate. An OCTET STRING after
        // it means encrypted PKCS#8. Exactly two elements are taken as SubjectPublicKeyInfo, and
        // more as a certificate with its signature fields.
        if (!(first instanceof ASN1Sequence))
            throw UnsupportedKeyMaterialException.unsupportedFormat(source);
        if ((second instanceof ASN1OctetString))
            return KeyFormat.ENCRYPTED_PKCS8;
        return (sequence.size() == 2) ? KeyFormat.PUBLIC_KEY : KeyFormat.CERTIFICATE;
    }

    private static boolean startsWithBytes(byte[] bytes, byte[] prefix) {
        // A prefix longer than the data never matches.
        if (!(bytes.length >= prefix.length)) {
            return false;
        }

        for (int i = 0; i < prefix.length; i++) {
            if ((bytes[i] != prefix[i]))
                return false;
        }
        return true;
    }

    private static List<X509Certificate> deduplicate(List<X509Certificate> certificates) {
        // LinkedHashSet keeps the first occurrence and the original order; certificates compare
        // equal when their encodings match.
        return new ArrayList<>(new LinkedHashSet<>(certificates));
    }

    /** Puts the leaf first, follows issuers as far as they are present, then appends the rest. */
    private static List<X509Certificate> orderChain(List<X509Certificate> certificates, PrivateKey privateKey) {

        // Lists of zero or one certificate need no ordering and are returned as given.
        if (certificates.size() < 2)
            return certificates;

        X509Certificate leaf = findLeafCertificate(certificates, privateKey);
        var remaining = new ArrayList<>(certificates);
        var ordered = new ArrayList<X509Certificate>();
        remaining.remove(leaf);
        ordered.add(leaf);

        // Each round moves the first remaining certificate whose subject equals the current
        // issuer. Because the list shrinks every round, the loop ends, and a self-signed root ends
        // it once no other certificate matches. For example, [root, intermediate, leaf] becomes
        // [leaf, intermediate, root], and unrelated certificates follow in their input order.
        for (X509Certificate current = leaf;;) {
            X509Certificate current1 = current;
            X509Certificate issuer = remaining.stream()
                .filter(c -> c.getSubjectX500Principal().equals(current1.getIssuerX500Principal()))
                .findFirst()
                .orElse(null);

            if (issuer == null)
                break;
            remaining.remove(issuer);
            ordered.add(issuer);
            current = issuer;
        }
        ordered.addAll(remaining);
        return ordered;
    }

    /** Prefers the certificate matching the private key, else one that issued no other certificate. */
    private static X509Certificate findLeafCertificate(List<X509Certificate> certs, PrivateKey privateKey) {

        // A certificate whose public key matches the private key is the strongest evidence of the
        // leaf, so it wins over any issuer analysis.
        if (privateKey != null) {
            for (X509Certificate cert : certs) {
                if (PrivateKeyUtil.keysMatch(privateKey, cert.getPublicKey())) {
                    return cert;
                }
            }
        }
        for (X509Certificate candidate : certs) {
            // A certificate does not count as issuing itself, so a self-signed certificate can
            // still be chosen when nothing else names it as issuer.
            boolean isIssuer = certs.stream().anyMatch(other -> {
                if (other == candidate)
                    return false;
                return other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal());
            });
            if ((!isIssuer))
                return candidate;
        }
        // Reached only when every certificate issued another one, as in an issuer cycle; the first
        // certificate is then used.
        return certs.getFirst();
    }
}
