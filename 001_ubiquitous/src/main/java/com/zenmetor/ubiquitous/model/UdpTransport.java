/*
 * UDP variant of RadiusTransport, picked for JSON type "UDP"; RadiusTransport.fromConfiguration
 * creates it without reading the stored UDP transport.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.ServerTransport;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * Carries no settings. Both conversions ignore their inputs and return a fresh com.zenmetor.ubiquitous.config.UdpTransport.
 */
public class UdpTransport extends RadiusTransport {
    @Override
    public com.zenmetor.ubiquitous.config.UdpTransport toNewConfiguration() {
        return new com.zenmetor.ubiquitous.config.UdpTransport();
    }

    /**
     * Because nothing is taken from currentConfiguration, an update gives the same result as a
     * fresh creation.
     */
    @Override
    public com.zenmetor.ubiquitous.config.UdpTransport toExistingConfiguration(ServerTransport currentConfiguration, UbiquitousConfig config) {
        return new com.zenmetor.ubiquitous.config.UdpTransport();
    }

}
