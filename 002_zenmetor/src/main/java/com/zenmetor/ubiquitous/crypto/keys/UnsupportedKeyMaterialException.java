/*
 * Checked error for key material that cannot be loaded. Instances come only from static factories,
 * each of which fixes a message prefix and mostly appends the input's source name. An input index,
 * -1 until set, can be attached afterwards with atIndex. Because atIndex returns the same
 * instance, a factory call and the index chain in one throw expression.
 */
package com.zenmetor.ubiquitous.crypto.keys;

import java.security.PrivateKey;
import java.util.List;

public final class UnsupportedKeyMaterialException extends Exception {
    /**
     * -1 means no input index has been attached.
     */
    private int index = -1;

    /**
     * Private, so every instance comes from a factory below and carries one of their fixed
     * messages.
     */
    private UnsupportedKeyMaterialException(String message) {
        super(message);
    }

    /** Marks the input (of several uploaded) that the error is about. */
    public UnsupportedKeyMaterialException atIndex(int index) {
        // Mutates this instance rather than copying it. A second call overwrites the earlier
        // index.
        this.index = index;
        return this;
    }

    public static UnsupportedKeyMaterialException inputTooLarge(String source) {
        return new UnsupportedKeyMaterialException("Input too large: " + source);
    }

    public static UnsupportedKeyMaterialException conflictingPrivateKeys(String source) {
        return new UnsupportedKeyMaterialException("More than one private key: " + source);
    }

    public static UnsupportedKeyMaterialException keyNotAccepted(String source, PrivateKey privateKey) {
        // A null key is reported as "none", otherwise by its algorithm name. For example, source
        // a.pem with a DSA key gives "Private key not accepted: a.pem (DSA)".
        return new UnsupportedKeyMaterialException("Private key not accepted: " + source + " ("
            + (privateKey == null ? "none" : privateKey.getAlgorithm()) + ")");
    }

    public static UnsupportedKeyMaterialException unsupportedFormat(String source) {
        return new UnsupportedKeyMaterialException("Unsupported format: " + source);
    }

    public static UnsupportedKeyMaterialException unsupportedKeyType(String source) {
        return new UnsupportedKeyMaterialException("Unsupported key type: " + source);
    }

    public static UnsupportedKeyMaterialException unexpectedPrivateKey(String source) {
        return new UnsupportedKeyMaterialException("Unexpected private key: " + source);
    }

    public static UnsupportedKeyMaterialException noCertificates(String source) {
        return new UnsupportedKeyMaterialException("No certificates: " + source);
    }

    public static UnsupportedKeyMaterialException keyStoreTypeUnavailable(String source) {
        return new UnsupportedKeyMaterialException("Key store type unavailable: " + source);
    }

    /**
     * The two password messages carry no source name.
     */
    public static UnsupportedKeyMaterialException passwordRequired() {
        return new UnsupportedKeyMaterialException("Password required");
    }

    public static UnsupportedKeyMaterialException incorrectPassword() {
        return new UnsupportedKeyMaterialException("Incorrect password");
    }

    public static UnsupportedKeyMaterialException invalidScryptParameters(String source) {
        return new UnsupportedKeyMaterialException("Invalid scrypt parameters: " + source);
    }

    public static UnsupportedKeyMaterialException unsupportedAlgorithm(String algorithm, String source) {
        return new UnsupportedKeyMaterialException("Unsupported algorithm " + algorithm + ": " + source);
    }

    public static UnsupportedKeyMaterialException ambiguousAlias(List<String> aliases) {
        // The list is rendered by its toString, so aliases a and b in a standard List give "Choose
        // one alias of [a, b]".
        return new UnsupportedKeyMaterialException("Choose one alias of " + aliases);
    }
}
