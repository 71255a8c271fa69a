/*
 * Builds a ConfigImporter per call, pairing a new JschSshClient with the given console and public
 * key.
 */
package com.zenmetor.ubiquitous.appliance;

public class DefaultRequestFactory implements HandlerFactory {

    @Override
    public ConfigImporter createHandler(ByteConsumer console, String publicKey) {
        JschSshClient ssh = new JschSshClient();
        return new ConfigImporter(ssh, console, publicKey);
    }
    
}
