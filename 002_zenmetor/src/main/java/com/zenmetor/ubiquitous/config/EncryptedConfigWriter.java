package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.ldap.ByteSink;

public class EncryptedConfigWriter extends ConfigWriter {
    public EncryptedConfigWriter(ByteSink byteConsumer, byte[] checksum) {
        super(new EncryptedAdapter(byteConsumer, checksum));
    }
}
