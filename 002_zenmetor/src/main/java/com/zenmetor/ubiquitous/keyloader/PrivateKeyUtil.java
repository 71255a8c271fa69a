/*
 * Parses PKCS#8 private keys, checks whether a private key matches a public key, and builds short
 * labels for keys. parsePrivateKey reads the algorithm OID with Bouncy Castle's PrivateKeyInfo,
 * maps it to a KeyFactory name, then lets the JDK parse the same bytes. keysMatch signs a fixed
 * payload with the private key and verifies it with the public key, using the Signature that
 * createSignature picks. Every algorithm name, format and message comes from a static string
 * table, which the static initializer fills before payload and pssParams are derived from it.
 * describeKey picks its branch through a call site that is linked once via SwitchBootstraps and
 * cached in CallSiteLinker cells.
 */
package com.zenmetor.ubiquitous.keyloader;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Loader and label helpers for supported application private keys.
 */
public final class PrivateKeyUtil {
  /**
   * Lookup table filled once by the static initializer; every other member reads entries from it
   * by fixed index.
   */
  private static final String[] strings;

  static {
    // Decodes the string table from two encoded blobs of length-prefixed parts
    String[] decoded = new String[20];
    // Index of the next free slot, so parts land in the table in the order they are read.
    int count = 0;
    String blob = "";
    int blobLength = "".length();
    // Length of the first part; the length of each later part is read from the blob character just
    // before that part.
    int partLength = '#';
    int position = -1;
    int key = 54;
    boolean lastBlob = false;
    while (true) {
      // The pre-increment steps past the length character, so the part runs from position to
      // position + partLength.
      char[] chars = blob.substring(++position, position + partLength).toCharArray();
      int index = 0;
      do {
        // The mask repeats every seven characters; for example, index 9 gives 9 % 7 = 2 and uses
        // case 2.
        int mask = switch (index % 7) {
          case 0 -> 95;
          case 1 -> 108;
          case 2 -> 112;
          case 3 -> 75;
          case 4 -> 80;
          case 5 -> 59;
          default -> 54;
        };
        // XOR with key ^ mask is its own inverse, so the same step both encodes and decodes a
        // character.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      // When characters remain, position now points at the next part's length character.
      if ((position += partLength) < blobLength) {
        partLength = blob.charAt(position);
        continue;
      }
      // Only two blobs are read: the first end switches to the second blob, and the second end
      // stops the loop.
      if (lastBlob) {
        break;
      }
      lastBlob = true;
      blob = "";
      blobLength = "".length();
      // The second blob has its own first-part length and its own key.
      partLength = '\r';
      position = -1;
      key = 96;
    }
    strings = decoded;
    // payload and pssParams need the table, so they are set only after strings is assigned.
    payload = strings[14].getBytes(StandardCharsets.UTF_8);
    // PSS with MGF1 over SHA-256, a 32-byte salt and trailer field 1.
    pssParams = new PSSParameterSpec(strings[13], strings[5], MGF1ParameterSpec.SHA256, 32, 1);
  }
  /**
   * UTF-8 bytes that keysMatch signs and then verifies.
   */
  private static final byte[] payload;

  private static final PSSParameterSpec pssParams;

  /**
   * Prevents instantiation.
   */
  private PrivateKeyUtil() {
    // Also stops instances made through reflection.
    throw new AssertionError();
  }

  /**
   * Parses the private key.
   * 
   * @param encodedPrivateKey The encoded private key
   * @return A private key
   * @throws InvalidKeySpecException Thrown if parsing the key fails
   */
  public static PrivateKey parsePrivateKey(byte[] encodedPrivateKey) throws InvalidKeySpecException {
    // Throws InvalidKeySpecException first for bytes that cannot be read or have an unsupported
    // OID.
    final String algorithmName = algorithmNameOf(encodedPrivateKey);
    final KeyFactory keyFactory;
    try {
      keyFactory = KeyFactory.getInstance(algorithmName);
    } catch (NoSuchAlgorithmException e) {
      // A missing KeyFactory becomes an unchecked exception rather than InvalidKeySpecException.
      throw new RuntimeException(e);
    }
    return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
  }

  /**
   * Performs a sign-verify cycle to test that the key matches the public key.
   * 
   * @param privateKey The private key
   * @param publicKey The public key
   * @return True if the keys match; false otherwise
   */
  public static boolean keysMatch(PrivateKey privateKey, PublicKey publicKey) {
    // A null key on either side gives false instead of an exception.
    if (privateKey == null || publicKey == null) {
      return false;
    }
    // A key algorithm with no mapping gives a null Signature, which is reported as a mismatch.
    final Signature signature = createSignature(privateKey);
    if (signature == null) {
      return false;
    }
    try {
      signature.initSign(privateKey);
      signature.update(payload);
      final byte[] signedBytes = signature.sign();
      // initVerify resets the same object after signing, so the payload has to be fed in again
      // before verify.
      signature.initVerify(publicKey);
      signature.update(payload);
      return signature.verify(signedBytes);
    } catch (InvalidKeyException | SignatureException e) {
      return false;
    }
  }

  /**
   * Creates a human-readable name for the key.
   * 
   * @param privateKey The private key
   * @return The label
   */
  public static String describeKey(PrivateKey privateKey) {
    Objects.requireNonNull(privateKey);

    // Branch numbers follow the order RSAPrivateKey, ECPrivateKey, EdECPrivateKey given in
    // selectCase; any other key falls to default.
    switch (selectCase(privateKey, 0)) {
      case 0:
        final RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
        // Size is the modulus bit length, for example 2048.
        return String.format(strings[2], rsaKey.getAlgorithm(), rsaKey.getModulus().bitLength());
      case 1:
        final ECPrivateKey ecKey = (ECPrivateKey) privateKey;
        // Size is the curve field size, for example 256 for a P-256 key.
        return String.format(strings[3], ecKey.getAlgorithm(),
            ecKey.getParams().getCurve().getField().getFieldSize());
      case 2:
        final EdECPrivateKey edKey = (EdECPrivateKey) privateKey;
        return String.format(strings[15], edKey.getAlgorithm(), edKey.getParams().getName());
      default:
        break;
    }
    // Keys of other types are labelled with just their algorithm name.
    return privateKey.getAlgorithm();
  }

  /**
   * Creates signature instance for the key.
   * 
   * @param privateKey The private key
   * @return A signature instance; null if the algorithm is unsupported or instantiation fails
   */
  private static Signature createSignature(PrivateKey privateKey) {
    try {
      final String algorithm = privateKey.getAlgorithm();
      final Signature signature;
      // This chain must stay in step with getSignatureAlgorithm, which maps the same key names to
      // the same signature names.
      if (algorithm.equals(strings[8])) {
        signature = Signature.getInstance(strings[18]);
      } else if (algorithm.equals(strings[7])) {
        signature = Signature.getInstance(strings[1]);
      } else if (algorithm.equals(strings[9]) || algorithm.equals(strings[16])
          || algorithm.equals(strings[4])) {
        // Three different key algorithm names share one signature algorithm.
        signature = Signature.getInstance(strings[11]);
      } else if (algorithm.equals(strings[12])) {
        final Signature signaturePSS = Signature.getInstance(strings[6]);
        // PSS parameters must be set before initSign; rejected parameters end in the catch and
        // give null.
        signaturePSS.setParameter(pssParams);
        signature = signaturePSS;
      } else {
        signature = null;
      }
      return signature;
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      return null;
    }
  }

  /**
   * The signature algorithm that {@link #createSignature} picks for the key.
   *
   * @param privateKey The private key
   * @return The algorithm name; null if the key's algorithm is unsupported
   */
  public static String getSignatureAlgorithm(PrivateKey privateKey) {
    // Same mapping as createSignature, but no instance is built and no PSS parameters are applied;
    // a null key throws NullPointerException.
    final String algorithm = privateKey.getAlgorithm();
    if (algorithm.equals(strings[8])) {
      return strings[18];
    } else if (algorithm.equals(strings[7])) {
      return strings[1];
    } else if (algorithm.equals(strings[9]) || algorithm.equals(strings[16])
        || algorithm.equals(strings[4])) {
      return strings[11];
    } else if (algorithm.equals(strings[12])) {
      return strings[6];
    }
    return null;
  }

  /**
   * Determines the cryptographic algorithm of the given key. Limited to the algorithms supported by
   * the application.
   * 
   * @param encodedPrivateKey The encoded private key
   * @return The key algorithm name
   * @throws InvalidKeySpecException Thrown if the key cannot be inspected or is unsupported
   */
  private static String algorithmNameOf(byte[] encodedPrivateKey) throws InvalidKeySpecException {
    final ASN1ObjectIdentifier oid;
    try {
      // Parse failures that surface as IllegalArgumentException are rethrown as the checked
      // key-spec exception.
      oid = PrivateKeyInfo.getInstance(encodedPrivateKey).getPrivateKeyAlgorithm().getAlgorithm();
    } catch (IllegalArgumentException e) {
      throw new InvalidKeySpecException(strings[10], e);
    }
    if (PKCSObjectIdentifiers.rsaEncryption.equals(oid)) {
      return strings[17];
    } else if (PKCSObjectIdentifiers.id_RSASSA_PSS.equals(oid)) {
      // The RSASSA-PSS OID maps to the same table entry that createSignature uses as the PSS
      // signature name.
      return strings[6];
    } else if (X9ObjectIdentifiers.id_ecPublicKey.equals(oid)) {
      return strings[19];
    } else if (EdECObjectIdentifiers.id_Ed25519.equals(oid)
        || EdECObjectIdentifiers.id_Ed448.equals(oid)) {
      return strings[11];
    } else {
      // The message ends with the OID's string form; String.valueOf gives "null" if the OID is
      // missing.
      throw new InvalidKeySpecException(strings[0] + String.valueOf(oid));
    }
  }

  /**
   * Returns the index of the first of the RSA, EC and EdEC key types that the key matches.
   */
  private static int selectCase(PrivateKey key, int restartIndex) {
    // Cell 0 holds the linked call site, so linking runs only on the first call or after a lost
    // race.
    CallSiteLinker linker = CallSiteLinker.cells.get(0);

    if (linker == null) {
      try {
        // The bootstrap gets a lookup, a name, targetType() and the three key classes as labels,
        // in that order.
        linker = CallSiteLinker.keep(0,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", targetType(),
                RSAPrivateKey.class, ECPrivateKey.class, EdECPrivateKey.class),
            null);
      } catch (LinkageError e) {
        // A link failure is cached too, so every later call rethrows the same error.
        linker = CallSiteLinker.keep(0, null, e);
      }
    }
    try {
      final CallSite callSite = (CallSite) linker.get();
      // invokeExact needs the exact (PrivateKey, int)int type, which is why the argument is typed
      // PrivateKey and the result is cast to int.
      return (int) callSite.getTarget().invokeExact(key, restartIndex);
    } catch (Throwable t) {
      // pass rethrows any throwable unchanged, including checked ones, without wrapping it.
      throw CallSiteLinker.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle, or the error from looking it up.
    CallSiteLinker linker = CallSiteLinker.cells.get(1);

    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps.class, "",
            bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures are turned into LinkageError so that get() can rethrow them.
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(1, null, e);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType bootstrapType() {
    // Shape of the bootstrap: lookup, name, type and variadic labels, returning a CallSite.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class,
        String.class, MethodType.class, Object[].class});
  }

  private static MethodType targetType() {
    // Must match exactly, because site() compares the target type against it and selectCase calls
    // invokeExact.
    return MethodType.methodType(int.class, new Class<?>[] {PrivateKey.class, int.class});
  }

  /**
   * Each cell holds either a value or the LinkageError from producing it, never both in a
   * successful case.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int index, Object value, LinkageError error) {
      // compareAndSet lets the first stored result win; a thread that loses the race reads and
      // returns the winner's entry.
      cells.compareAndSet(index, null, new CallSiteLinker(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached error is thrown again on every read.
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        Object madeType = ((CallSite) made).getTarget().type();
        // arguments[2] is the MethodType passed in; a call site whose target has any other type is
        // rejected.
        if (!madeType.equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity of the class in arguments[2] converts it to that
        // type.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is; otherwise the error type follows the exception
      // type, e.g. NoSuchMethodException becomes NoSuchMethodError.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      // The new error's cause is the original exception's cause, or the exception itself when it
      // has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Because T is erased, the cast is unchecked and the throw rethrows t as is; the return type
     * lets callers write throw pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
