package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.ldap.ByteSink;

public class EncryptedConfigReader extends ConfigReader {
    public EncryptedConfigReader(ByteSink byteConsumer, byte[] checksum) {
        super(new EncryptedAdapter(byteConsumer, checksum));
    }
}
