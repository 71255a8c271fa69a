/*
 * Turns an ExportBundle into a password-protected byte package and back. encrypt Base64-encodes
 * both payloads into an ExportDocument, serializes it to JSON, derives a key from the password and
 * a fresh salt, seals the JSON with a GCM cipher under a fresh IV, and prepends header, format
 * byte, salt and IV. decrypt checks length, header and format byte, slices at the same offsets,
 * derives the same key and reverses each step. The header, the mapper and the string table are
 * built once at class load and shared by both methods.
 */
package com.zenmetor.ubiquitous.certificate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.appliance.ByteConsumer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an export bundle into a package with a key derived from a password,
 * and decrypts such a package back into a bundle.
 * Package layout: header, format version, salt, IV, encrypted document.
 */
public final class PackageCipher {
    /**
     * Magic bytes that start every package; parsed from the string table, so it can only be set
     * after that table is built.
     */
    private static final byte[] header;
    private static final int FORMAT_VERSION = 1;
    private static final int PBKDF2_ITERATIONS = 128_000;
    /**
     * Byte lengths; KEY_LENGTH is passed to PBEKeySpec in bits, 32 * 8 = 256.
     */
    private static final int SALT_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int KEY_LENGTH = 32;

    private static final ObjectMapper mapper;

    private static final String[] strings;

    static {
        // Decodes the class's string table: each chunk is XORed with a key and a position pattern
        final var values = new String[9];
        int valueCount = 0;
        final String[] sources = { "", "" };
        final char[] firstLengths = { '\u0011', '\u001e' };
        final int[] keys = { 27, 69 };
        final int[] pattern = { 105, 71, 68, 47, 35, 18, 53 };
        for (int part = 0; part < sources.length; part++) {
            final var source = sources[part];
            int chunkLength = firstLengths[part];
            int position = -1;
            while (true) {
                position++;
                final var chars = source.substring(position, position + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++)
                    chars[i] ^= keys[part] ^ pattern[i % 7];
                values[valueCount++] = new String(chars).intern();
                position += chunkLength;
                if (position >= source.length())
                    break;
                chunkLength = source.charAt(position);
            }
        }
        strings = values;
        header = HexFormat.of().parseHex(strings[5]);
        mapper = new ObjectMapper();
    }

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private PackageCipher() {
        throw new AssertionError();
    }

    public static byte[] encrypt(final ByteConsumer random, final ExportBundle exported, final String password)
            throws ExportHelper.ExportHelperException {
        try {
            final var encoded = new ExportDocument(exported.version,
                    Base64.getEncoder().encodeToString(exported.applianceSettings),
                    Base64.getEncoder().encodeToString(exported.configuration));

            final var doc = mapper.writeValueAsBytes(encoded);

            // A new salt and IV on every call mean two encryptions of the same bundle differ, and
            // GCM needs an IV that is not reused under one key.
            final var salt = new byte[SALT_LENGTH];
            random.write(salt);

            final var passKey = deriveKey(password.toCharArray(), salt);
            // encrypt names its algorithms through strings[8] and strings[0], decrypt through
            // strings[1] and strings[2]; each pair must name matching algorithms or packages made
            // here cannot be opened.
            final var cryptKey = new SecretKeySpec(passKey, 0, passKey.length, strings[8]);

            final var iv = new byte[IV_LENGTH];
            random.write(iv);

            final var cipher = Cipher.getInstance(strings[0]);
            cipher.init(Cipher.ENCRYPT_MODE, cryptKey, new GCMParameterSpec(128, iv));

            // With a 128-bit tag, doFinal returns the ciphertext followed by a 16-byte tag, so the
            // output is 16 bytes longer than the JSON.
            final var encBundle = cipher.doFinal(doc);

            // With header length h: the format byte sits at h, the salt at h+1 to h+32, the IV at
            // h+33 to h+44, and the ciphertext from h+45 on.
            final var bundle = new byte[header.length + 1 + salt.length + iv.length + encBundle.length];
            System.arraycopy(header, 0, bundle, 0, header.length);
            bundle[header.length] = FORMAT_VERSION;
            System.arraycopy(salt, 0, bundle, header.length + 1, salt.length);
            System.arraycopy(iv, 0, bundle, header.length + 1 + salt.length, iv.length);
            System.arraycopy(encBundle, 0, bundle, header.length + 1 + salt.length + iv.length, encBundle.length);

            return bundle;
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new ExportHelper.ExportHelperException(e);
        }
    }

    public static ExportBundle decrypt(final byte[] bundle, final String password)
            throws ExportHelper.ExportHelperException {
        try {
            // The minimum leaves out the ciphertext, so a package with a short or empty body
            // passes here and fails at doFinal instead.
            if (bundle.length < header.length + 1 + SALT_LENGTH + IV_LENGTH)
                throw new ExportHelper.InvalidPackageExportHelperException(
                        String.valueOf(strings[7]) + bundle.length);

            final var readHeader = new byte[header.length];
            System.arraycopy(bundle, 0, readHeader, 0, header.length);
            if (!Arrays.equals(header, readHeader))
                throw new ExportHelper.InvalidPackageExportHelperException(strings[6]);

            final var version = bundle[header.length];
            if (version != FORMAT_VERSION)
                throw new ExportHelper.UnsupportedPackageExportHelperException(String.valueOf(strings[4]) + version);

            final var salt = new byte[SALT_LENGTH];
            final var iv = new byte[IV_LENGTH];
            final var encoded = new byte[bundle.length - header.length - 1 - SALT_LENGTH - IV_LENGTH];

            System.arraycopy(bundle, header.length + 1, salt, 0, salt.length);
            System.arraycopy(bundle, header.length + 1 + salt.length, iv, 0, iv.length);
            System.arraycopy(bundle, header.length + 1 + salt.length + iv.length, encoded, 0, encoded.length);

            final var passKey = deriveKey(password.toCharArray(), salt);
            final var cryptKey = new SecretKeySpec(passKey, 0, passKey.length, strings[1]);

            final var cipher = Cipher.getInstance(strings[2]);
            cipher.init(Cipher.DECRYPT_MODE, cryptKey, new GCMParameterSpec(128, iv));

            // doFinal checks the tag; a wrong password or any changed byte throws
            // AEADBadTagException, a GeneralSecurityException that is wrapped below.
            final var decoded = cipher.doFinal(encoded);
            final var outer = mapper.readValue(decoded, ExportDocument.class);

            // Malformed Base64 raises IllegalArgumentException, which is not among the caught
            // types and reaches the caller unwrapped.
            return new ExportBundle(outer.version,
                    Base64.getDecoder().decode(outer.applianceSettings),
                    Base64.getDecoder().decode(outer.configuration));
        } catch (GeneralSecurityException | IOException e) {
            throw new ExportHelper.ExportHelperException(e);
        }
    }

    private static byte[] deriveKey(final char[] password, final byte[] salt) throws GeneralSecurityException {
        final var spec = new PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_LENGTH * Byte.SIZE);
        final var factory = SecretKeyFactory.getInstance(strings[3]);
        return factory.generateSecret(spec).getEncoded();
    }
}
