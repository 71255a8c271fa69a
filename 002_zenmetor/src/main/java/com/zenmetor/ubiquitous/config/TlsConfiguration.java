/*
 * Bound as a root tls element holding a single server element of type ServerConfiguration.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RadiusConfigurationTlsConfiguration")
@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class TlsConfiguration {
    @XmlElement(name = "server")
    private final ServerConfiguration server;

    /**
     * Package-private no-argument constructor for JAXB; server stays null, and the public
     * constructor accepts null as well.
     */
    TlsConfiguration() {
        this.server = null;
    }

    public TlsConfiguration(ServerConfiguration server) {
        this.server = server;
    }

    public ServerConfiguration getServer() {
        return server;
    }
}
