package com.zenmetor.ubiquitous.ldap;

/**
 * Abstract factory for remote configuration importers.
 * 
 */
public interface ConnectorFactory {
    /**
     * Create an importer instance.
     * 
     * @param random the random source
     * @param host  the host
     * @return an importer instance
     */
    RemoteConfigImporter connect(ByteSink random, String host);
}
