package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.configuration.ConfigurationSource;
import com.zenmetor.ubiquitous.configuration.DirectoryConfiguration2;
import com.zenmetor.ubiquitous.configuration.UdpConfiguration;

/**
 * Carries no settings. Both conversions ignore their inputs and return a fresh UdpConfiguration.
 */
public class UdpTransport extends RadiusTransport {
    @Override
    public UdpConfiguration toNewConfiguration() {
        return new UdpConfiguration();
    }

    @Override
    public UdpConfiguration toExistingConfiguration(ConfigurationSource currentConfiguration, DirectoryConfiguration2 directoryConfiguration) {
        return new UdpConfiguration();
    }

}
