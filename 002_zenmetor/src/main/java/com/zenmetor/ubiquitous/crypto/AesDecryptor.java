/*
 * Decrypts a Base64 string whose decoded bytes start with a 16-byte IV followed by the ciphertext.
 * It uses the caller's raw key and the algorithm and transformation names held in a decoded string
 * table. Any failure yields null instead of an exception.
 */
package com.zenmetor.ubiquitous.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
  public static String decrypt(byte[] key, String ciphertext) {
    key = key.clone();

    try {
      var combined = Base64.getDecoder().decode(ciphertext);

      var iv = Arrays.copyOfRange(combined, 0, 16);
      // Input shorter than 16 decoded bytes makes this copyOfRange throw, which the catch turns
      // into null.
      var body = Arrays.copyOfRange(combined, 16, combined.length);

      var ivKey = new IvParameterSpec(iv);
      var aesKey = new SecretKeySpec(key, constants[0]);

      var cipher = Cipher.getInstance(constants[1]);
      cipher.init(Cipher.DECRYPT_MODE, aesKey, ivKey);

      return new String(cipher.doFinal(body), StandardCharsets.UTF_8);

    } catch (Exception e) {
      // Bad Base64, a wrong key and unknown algorithm names all end here, so callers must check
      // for null.
      return null;
    }
  }

  private static final String[] constants;

  static {
    // Decodes the string table from length-prefixed, XOR-masked chunks.
    var decoded = new String[2];
    var count = 0;
    var packed = "";
    var chunkLength = 3;
    int[] mask = {67, 61, 72, 51, 39, 104, 105};
    var position = -1;
    while (true) {
      position++;
      var chars = packed.substring(position, position + chunkLength).toCharArray();
      var index = 0;
      do {
        // XOR with 7 ^ mask[index % 7] is its own inverse, and the mask repeats every seven
        // characters.
        chars[index] = (char) (chars[index] ^ (7 ^ mask[index % 7]));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position >= packed.length()) {
        break;
      }
      // The character right after each chunk gives the next chunk's length.
      chunkLength = packed.charAt(position);
    }
    constants = decoded;
  }
}
