package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.appliance.ByteConsumer;

public class EncryptedConfigWriter extends ConfigWriter {
    public EncryptedConfigWriter(ByteConsumer byteConsumer, byte[] checksum) {
        super(new EncryptedAdapter(byteConsumer, checksum));
    }
}
