/*
 * Decrypts a Base64 string laid out as a 16-byte IV followed by ciphertext, using the caller's key
 * bytes with the key algorithm and transformation named in the class's string table, and returns
 * the plaintext read as UTF-8. Any exception raised while decoding or decrypting becomes a null
 * return, so callers must check for null.
 */
package com.zenmetor.ubiquitous.certificate;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a Base64 string whose first 16 bytes are the IV.
 *
 */
public class StringDecryptor {
    private static final String[] strings;

    static {
        // Decodes the class's string table: each chunk is XORed with a key and a position pattern
        final var values = new String[2];
        int valueCount = 0;
        final var source = "";
        final int[] pattern = { 116, 86, 31, 43, 117, 19, 95 };
        // The first chunk has a fixed length; each later chunk is preceded by one char that gives
        // its length.
        int chunkLength = '\u0012';
        int position = -1;
        while (true) {
            position++;
            final var chars = source.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= 122 ^ pattern[i % 7];
            values[valueCount++] = new String(chars).intern();
            position += chunkLength;
            if (position >= source.length())
                break;
            chunkLength = source.charAt(position);
        }
        strings = values;
    }

    public static String decrypt(final byte[] keyConfig, final String base64EncryptedString) {
        // The key is read from a copy, so the caller's array is not handed to SecretKeySpec.
        final var keyBytes = keyConfig.clone();
        try {
            final var decodedBytes = Base64.getDecoder().decode(base64EncryptedString);
            // If the input decodes to fewer than 16 bytes, the IV copy is padded with zeros but
            // the next copy throws because its start passes its end, so the method returns null.
            final var iv = Arrays.copyOfRange(decodedBytes, 0, 16);
            final var encryptedBytes = Arrays.copyOfRange(decodedBytes, 16, decodedBytes.length);
            final var parameterSpec = new IvParameterSpec(iv);

            final var key = new SecretKeySpec(keyBytes, strings[1]);
            final var cipher = Cipher.getInstance(strings[0]);
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
            final var decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
