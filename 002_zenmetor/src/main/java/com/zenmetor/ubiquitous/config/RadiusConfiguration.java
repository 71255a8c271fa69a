/*
 * Root radius element of the configuration. It binds only its optional tls child, because access
 * type NONE ignores unannotated members.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "radius")
@XmlAccessorType(XmlAccessType.NONE)
public class RadiusConfiguration {

    @XmlElement(name = "tls")
    private final TlsConfiguration tls;

    @SuppressWarnings("unused")
    RadiusConfiguration() {
        this(null);
    }

    public RadiusConfiguration(TlsConfiguration tls) {
        this.tls = tls;
    }

    /**
     * Returns null when the XML has no tls element.
     */
    public TlsConfiguration getTls() {
        return tls;
    }

}
