/*
 * Abstract base for transport settings that Jackson reads as UDP or TLS from the type property;
 * subclasses convert them to and from EndpointConfiguration records. fromConfiguration builds the
 * API view from a stored record. With no mode set, certificate endpoints become MutualTlsSettings
 * carrying PEM text and per-certificate details, and UDP endpoints become DisabledSettings. The
 * loaded instant and time zone are passed into each CertificateInfo.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.EndpointCertificates;
import com.zenmetor.ubiquitous.configuration.EndpointConfiguration;
import com.zenmetor.ubiquitous.configuration.UdpEndpointConfiguration;
import com.zenmetor.ubiquitous.util.CertificateUtils;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.TimeZone;

/**
 * The name UDP maps to DisabledSettings, so a UDP transport is represented by the disabled
 * subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = DisabledSettings.class, name = "UDP"),
    @JsonSubTypes.Type(value = MutualTlsSettings.class, name = "TLS")
})
public abstract class Transport implements ApiModel {
    public abstract EndpointConfiguration toNewConfiguration();

    public abstract EndpointConfiguration toExistingConfiguration(EndpointConfiguration configuration, AppConfigSet appConfigSet);

    public static Transport fromConfiguration(EndpointConfiguration configuration, Instant loaded, TimeZone timeZone) {
        if (DirectoryConfiguration.getMode() == null) {
            // Pattern switch over the record's type, taken only when no mode is set.
            return switch (configuration) {
                case EndpointCertificates s -> {
                    final var settings = new MutualTlsSettings();
                    settings.clientCertificates = CertificateUtils.toPem(s.clientCertificates().certificates());
                    // Each certificate is cast to X509Certificate and summarized using the load
                    // time and zone. The PEM text and the objects come from the same list, in the
                    // same order.
                    settings.clientCertificateObjects = s.clientCertificates().certificates().stream()
                        .map(certificate -> (X509Certificate) certificate)
                        .map(certificate -> CertificateInfo.fromX509Certificate(certificate, loaded, timeZone))
                        .toList();
                    // Only element 0 has hasKey set here. For example, a chain of three
                    // certificates gets true on the first entry only.
                    if (settings.clientCertificateObjects.size() > 0) {
                        settings.clientCertificateObjects.getFirst().hasKey = true;
                    }
                    // The private key is not returned, so clientKey is null in every result built
                    // here.
                    settings.clientKey = null;
                    // CA settings keep the system-certificates flag alongside the CA PEM text and
                    // parsed CA certificates.
                    settings.caUseSystemCertificates = s.caCertificates().useSystemCertificates();
                    settings.caCertificates = CertificateUtils.toPem(s.caCertificates().certificates());
                    settings.caCertificateObjects = s.caCertificates().certificates().stream()
                        .map(certificate -> (X509Certificate) certificate)
                        .map(certificate -> CertificateInfo.fromX509Certificate(certificate, loaded, timeZone))
                        .toList();
                    yield settings;
                }
                case UdpEndpointConfiguration s -> new DisabledSettings();
            };
        }
        // Any configuration other than UDP fails this cast.
        final var udpConfiguration = (UdpEndpointConfiguration) configuration;
        // udpConfiguration is not read, so the result carries nothing from the record.
        return new DisabledSettings();
    }
}
