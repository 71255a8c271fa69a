package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.appliance.ByteConsumer;

public class EncryptedConfigReader extends ConfigReader {
    public EncryptedConfigReader(ByteConsumer byteConsumer, byte[] checksum) {
        super(new EncryptedAdapter(byteConsumer, checksum));
    }
}
