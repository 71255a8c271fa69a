/*
 * A ConfigReader whose ApiKeyAdapter-typed fields go through an EncryptedAdapter built from the
 * given ByteSink and key.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.ldap.ByteSink;

public class EncryptedConfigReader extends ConfigReader {
    public EncryptedConfigReader(ByteSink random, byte[] key) {
        super(new EncryptedAdapter(random, key));
    }
}
