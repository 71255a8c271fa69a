/*
 * Seals an ExportBundle into a password-protected byte package and opens it again. encrypt turns
 * the bundle into JSON via ExportDocument and derives a 256-bit key from the password and a fresh
 * random salt. It then encrypts with a fresh 12-byte nonce and a 128-bit GCM tag, and prefixes the
 * magic, version, salt and nonce. decrypt checks the length, magic and version, splits the same
 * fields back out, derives the same key and reverses the steps. The cipher and key names and the
 * magic bytes come from the string table decoded in the static block.
 */
package com.zenmetor.ubiquitous.crypto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.export.ExportHelper.ExportHelperException;
import com.zenmetor.ubiquitous.export.ExportHelper.InvalidPackageExportHelperException;
import com.zenmetor.ubiquitous.export.ExportHelper.UnsupportedPackageExportHelperException;
import com.zenmetor.ubiquitous.ldap.ByteSink;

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

public final class ExportPackageCipher {
  private static final byte[] magic;
  /**
   * This is written as the single byte after the magic, and decrypt refuses any other value as
   * unsupported.
   */
  private static final int formatVersion = 1;
  /**
   * This is the iteration count passed to PBEKeySpec; changing it makes existing packages derive a
   * different key and fail to open.
   */
  private static final int pbkdf2Iterations = 128_000;
  /**
   * The lengths in bytes are 256/8 = 32 for the salt, 96/8 = 12 for the nonce and 32 for the key;
   * decrypt relies on the same values to locate each field.
   */
  private static final int saltLength = 256 / 8;
  private static final int nonceLength = 96 / 8;
  private static final int keyLength = 256 / 8;

  /**
   * The class is static-only, and the throw also stops reflective construction.
   */
  private ExportPackageCipher() {
    throw new AssertionError();
  }

  public static byte[] encrypt(ByteSink random, ExportBundle bundle, String password) throws ExportHelperException {
    try {
      var document = new ExportDocument(
          bundle.version,
          Base64.getEncoder().encodeToString(bundle.applianceSettings),
          Base64.getEncoder().encodeToString(bundle.configuration));

      var documentBytes = mapper.writeValueAsBytes(document);

      var salt = new byte[saltLength];
      // A fresh salt per package means the same password yields a different key each time.
      random.write(salt);
      var key = new SecretKeySpec(deriveKey(password.toCharArray(), salt), constants[8]);

      var nonce = new byte[nonceLength];
      // The nonce is also drawn fresh on every call, so each key-and-nonce pair is distinct.
      random.write(nonce);

      var cipher = Cipher.getInstance(constants[0]);
      // 128 is the tag length in bits; doFinal appends the tag, so encrypted is 16 bytes longer
      // than documentBytes.
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));

      var encrypted = cipher.doFinal(documentBytes);

      // Layout: magic | format version | salt | nonce | ciphertext
      var bytes = new byte[magic.length + 1 + saltLength + nonceLength + encrypted.length];

      // With m = magic.length, the version sits at m, the salt at m+1 to m+32, the nonce at m+33
      // to m+44, and the ciphertext starts at m+45.
      System.arraycopy(magic, 0, bytes, 0, magic.length);
      bytes[magic.length] = formatVersion;

      System.arraycopy(salt, 0, bytes, magic.length + 1, salt.length);
      System.arraycopy(nonce, 0, bytes, magic.length + 1 + saltLength, nonce.length);
      System.arraycopy(encrypted, 0, bytes, magic.length + 1 + saltLength + nonce.length, encrypted.length);

      return bytes;

    } catch (GeneralSecurityException | JsonProcessingException e) {
      // Crypto and JSON failures are wrapped, so callers see only ExportHelperException.
      throw new ExportHelperException(e);
    }
  }

  public static ExportBundle decrypt(byte[] bytes, String password) throws ExportHelperException {
    try {
      // The minimum size is magic.length + 45 bytes, because a shorter input cannot hold the
      // header.
      if (bytes.length < magic.length + 1 + saltLength + nonceLength) {
        // Header errors are thrown directly; they are not among the types the catch below wraps.
        throw new InvalidPackageExportHelperException(constants[4] + bytes.length);
      }

      var header = new byte[magic.length];
      System.arraycopy(bytes, 0, header, 0, magic.length);
      if (!Arrays.equals(magic, header)) {
        throw new InvalidPackageExportHelperException(constants[1]);
      }

      // The version is read as a signed byte, and any value other than 1 is refused before the
      // costly key derivation.
      var version = bytes[magic.length];
      if (version != formatVersion) {
        throw new UnsupportedPackageExportHelperException(constants[6] + version);
      }

      var salt = new byte[saltLength];
      var nonce = new byte[nonceLength];
      // Everything after the header is ciphertext plus tag, and the length check above keeps this
      // size from being negative.
      var encrypted = new byte[bytes.length - magic.length - 1 - saltLength - nonceLength];

      System.arraycopy(bytes, magic.length + 1, salt, 0, salt.length);
      System.arraycopy(bytes, magic.length + 1 + saltLength, nonce, 0, nonce.length);
      System.arraycopy(bytes, magic.length + 1 + saltLength + nonceLength, encrypted, 0, encrypted.length);

      // The same password and stored salt reproduce the key used by encrypt.
      var key = new SecretKeySpec(deriveKey(password.toCharArray(), salt), constants[3]);

      var cipher = Cipher.getInstance(constants[5]);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));

      // A wrong password or altered bytes make the tag check fail here with a
      // GeneralSecurityException, which is wrapped below.
      var documentBytes = cipher.doFinal(encrypted);

      var document = mapper.readValue(documentBytes, ExportDocument.class);

      // This reverses the Base64 encoding applied in encrypt.
      var applianceSettings = Base64.getDecoder().decode(document.applianceSettings);
      var configuration = Base64.getDecoder().decode(document.configuration);

      return new ExportBundle(document.version, applianceSettings, configuration);

    } catch (GeneralSecurityException | IOException e) {
      // IOException covers JSON parsing failures from readValue.
      throw new ExportHelperException(e);
    }
  }

  private static byte[] deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
    // keyLength * 8 = 256 bits are requested from the factory, and getEncoded returns the raw
    // derived key bytes.
    var spec = new PBEKeySpec(password, salt, pbkdf2Iterations, keyLength * 8);
    var factory = SecretKeyFactory.getInstance(constants[7]);
    return factory.generateSecret(spec).getEncoded();
  }

  /**
   * The mapper is shared by both directions and created once in the static block; an ObjectMapper
   * that is not reconfigured can serve concurrent calls.
   */
  private static final ObjectMapper mapper;

  private static final String[] constants;

  static {
    // Decodes the string table: each segment holds length-prefixed, XOR-masked chunks.
    var decoded = new String[9];
    var count = 0;
    String[] segments = {"", ""};
    int[] firstLengths = {17, 18};
    int[] keys = {12, 80};
    int[] mask = {95, 82, 14, 76, 9, 25, 83};
    for (var segment = 0; segment < segments.length; segment++) {
      var packed = segments[segment];
      var chunkLength = firstLengths[segment];
      var position = -1;
      while (true) {
        position++;
        var chars = packed.substring(position, position + chunkLength).toCharArray();
        var index = 0;
        do {
          // Each segment XORs with its own key combined with the repeating seven-value mask, and
          // its first chunk length comes from firstLengths.
          chars[index] = (char) (chars[index] ^ (keys[segment] ^ mask[index % 7]));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        if (position >= packed.length()) {
          break;
        }
        // The next chunk's length is the character right after the current chunk.
        chunkLength = packed.charAt(position);
      }
    }
    constants = decoded;
    // The magic is stored as hex text in the table, so it can only be parsed after constants is
    // assigned.
    magic = HexFormat.of().parseHex(constants[2]);
    mapper = new ObjectMapper();
  }
}
