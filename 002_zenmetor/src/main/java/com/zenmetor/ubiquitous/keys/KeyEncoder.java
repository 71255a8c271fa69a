/*
 * Writes a private key as unencrypted PKCS#8 PEM text under a PRIVATE KEY label.
 */
package com.zenmetor.ubiquitous.keys;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.security.PrivateKey;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;

public final class KeyEncoder {

    /** The key as unencrypted PKCS#8 PEM text. */
    public String encode(PrivateKey privateKey) {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            // A null encryptor leaves the key unencrypted.
            writer.writeObject(new JcaPKCS8Generator(privateKey, null));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read only after the writer has been closed and flushed.
        return text.toString();
    }
}
