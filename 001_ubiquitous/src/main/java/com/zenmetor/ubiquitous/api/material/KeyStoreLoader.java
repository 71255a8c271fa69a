/*
 * Turns the text fields of a certificate or key upload into labelled UTF-8 KeyInput entries. It
 * passes them, with the password as characters, to a new KeyMaterialLoader on each call. The
 * certificate path takes one pasted PEM plus file texts; the key material path adds key and key
 * store texts, an alias and the TLS server type. Failures arrive as
 * UnsupportedKeyMaterialException, which toErrors wraps in an ErrorsResult holding its message.
 */
package com.zenmetor.ubiquitous.api.material;

import com.zenmetor.ubiquitous.crypto.keys.KeyMaterialResult;
import com.zenmetor.ubiquitous.crypto.keys.TlsServerType;
import com.zenmetor.ubiquitous.crypto.keys.UnsupportedKeyMaterialException;
import com.zenmetor.ubiquitous.keyloader.KeyInput;
import com.zenmetor.ubiquitous.keyloader.KeyMaterialLoader;
import com.zenmetor.ubiquitous.model.ErrorsResult;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands the uploaded certificate, key and key store texts to the key material loader, and its errors back as a result.
 */
public final class KeyStoreLoader {

    private KeyStoreLoader() {
    }

    public static List<X509Certificate> loadCertificates(final String pem, final List<String> files, final String password)
            throws UnsupportedKeyMaterialException {
        final List<KeyInput> inputs = new ArrayList<>();
        // The pasted PEM and the first file both get index 0 under the certificate label, because
        // each add call numbers its own list from 0.
        add(inputs, KeyMaterialLoader.certificateLabel, Collections.singletonList(pem));
        add(inputs, KeyMaterialLoader.certificateLabel, files);
        return new KeyMaterialLoader().loadCertificates(inputs, chars(password));
    }

    public static KeyMaterialResult loadKeyMaterial(final List<String> certificates, final String key, final List<String> keystore,
            final String password, final String alias, final TlsServerType tlsServerType) throws UnsupportedKeyMaterialException {
        final List<KeyInput> inputs = new ArrayList<>();
        add(inputs, KeyMaterialLoader.certificateLabel, certificates);
        add(inputs, KeyMaterialLoader.keyLabel, Collections.singletonList(key));
        add(inputs, KeyMaterialLoader.storeTypeName, keystore);
        return new KeyMaterialLoader().loadKeyMaterial(inputs, chars(password), alias, tlsServerType);
    }

    public static KeyMaterialResult load(final List<String> certificates, final String key, final List<String> keystore,
            final String password, final String alias, final TlsServerType tlsServerType) throws UnsupportedKeyMaterialException {
        return loadKeyMaterial(certificates, key, keystore, password, alias, tlsServerType);
    }

    public static ErrorsResult toErrors(final UnsupportedKeyMaterialException e) {
        return new ErrorsResult(e.getMessage());
    }

    public static ErrorsResult toResult(final UnsupportedKeyMaterialException e) {
        return toErrors(e);
    }

    /**
     * A null list adds nothing. Null elements are skipped but keep their slot, so ["a", null, "b"]
     * yields indexes 0 and 2, matching the positions in the request.
     */
    private static void add(final List<KeyInput> inputs, final String source, final List<String> values) {
        if (values == null) {
            return;
        }
        for (int index = 0; index < values.size(); index++) {
            if (values.get(index) != null) {
                inputs.add(new KeyInput(values.get(index).getBytes(StandardCharsets.UTF_8), source, index));
            }
        }
    }

    private static char[] chars(final String password) {
        // A null password is passed on as null, not as an empty array.
        return password == null ? null : password.toCharArray();
    }
}
