/*
 * Server-side TLS settings: a certificate list and a key, each converted by a type adapter. With
 * access type NONE, only these annotated fields bind.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

@XmlType(name = "RadiusConfigurationTlsConfigurationServerConfiguration")
@XmlAccessorType(XmlAccessType.NONE)
public class ServerConfiguration {
    @XmlElement(name = "certificates")
    @XmlJavaTypeAdapter(CertificateAdapter.class)
    private final List<X509Certificate> certificates;

    /**
     * Because this uses the ApiKeyAdapter type, ConfigReader and ConfigWriter convert it with the
     * adapter instance they register, such as EncryptedAdapter.
     */
    @XmlElement(name = "key")
    @XmlJavaTypeAdapter(ApiKeyAdapter.class)
    private final BinaryValue key;

    private ServerConfiguration() {
        this.certificates = null;
        this.key = null;
    }

    /**
     * certificates may be null, but key must not be.
     */
    public ServerConfiguration(List<X509Certificate> certificates, BinaryValue key) {
        this.certificates = certificates;
        this.key = Objects.requireNonNull(key);
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public BinaryValue getKey() {
        return key;
    }
}
