/*
 * Builds in-memory trust stores from certificate lists. Two further methods are aliases of
 * createKeyStore.
 */
package com.zenmetor.ubiquitous.keys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

public final class CertificateStores {
    private CertificateStores() {
    }

    /** An in-memory trust store with one trusted entry per certificate. */
    public static KeyStore createKeyStore(List<? extends Certificate> certificates)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initializes an empty store. Setting entries before any load
        // would throw KeyStoreException.
        store.load(null, null);
        for (int i = 0; i < certificates.size(); i++) {
            // Aliases are list positions as strings, so three certificates become entries "0", "1"
            // and "2". A repeated certificate still gets its own entry, and an empty list gives an
            // empty store.
            store.setCertificateEntry(Integer.toString(i), certificates.get(i));
        }
        return store;
    }

    public static KeyStore toKeyStore(List<? extends Certificate> certificates)
            throws GeneralSecurityException, IOException {
        return createKeyStore(certificates);
    }

    public static KeyStore create(List<? extends Certificate> certificates)
            throws GeneralSecurityException, IOException {
        return createKeyStore(certificates);
    }
}
