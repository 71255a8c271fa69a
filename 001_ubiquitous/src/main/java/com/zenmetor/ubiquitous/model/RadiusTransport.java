/*
 * Abstract base of the API transport models, selected by a "type" property in JSON, and the place
 * where stored ServerTransport values become API objects. Each subclass converts back through
 * toNewConfiguration or toExistingConfiguration. Model and config classes share the names
 * UdpTransport and TlsTransport, so the config types are written fully qualified.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.ServerTransport;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.crypto.CertificateUtil;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.TimeZone;

/**
 * Jackson reads "type" to pick the subclass: "UDP" gives UdpTransport and "TLS" gives
 * TlsTransport.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = UdpTransport.class, name = "UDP"),
        @JsonSubTypes.Type(value = TlsTransport.class, name = "TLS")
})
public abstract class RadiusTransport implements ConfigEntity {

    // The switch has no default, so it compiles only while these two cases cover every
    // ServerTransport. A new source type needs a case here. now and serverTimeZone are only
    // passed on to CertificateInfo.fromX509Certificate for each certificate.
    public static RadiusTransport fromConfiguration(ServerTransport configurationSource, Instant now, TimeZone serverTimeZone) {

        return switch (configurationSource) {
            case com.zenmetor.ubiquitous.config.UdpTransport udpConfiguration -> {
                var udpTransport = new UdpTransport();

                yield udpTransport;
            }
            case com.zenmetor.ubiquitous.config.TlsTransport tlsConfiguration -> {
                var tlsTransport = new TlsTransport();

                // Certificates are kept both as encoded text and as CertificateInfo views, built
                // from the same list in the same order.
                tlsTransport.clientCertificates = CertificateUtil.encodeCertificates(tlsConfiguration.getIdentity().getCertificates());
                // The cast to X509Certificate throws ClassCastException for any other certificate
                // type.
                tlsTransport.clientCertificateObjects = tlsConfiguration.getIdentity().getCertificates().stream()
                        .map(X509Certificate.class::cast)
                        .map(certificate -> CertificateInfo.fromX509Certificate(certificate, now, serverTimeZone))
                        .toList();
                // the client key is never sent back; only the first certificate is flagged as having one
                if (!tlsTransport.clientCertificateObjects.isEmpty()) {
                    // Stream.toList returns an unmodifiable list, but its elements are still
                    // mutable, so setting hasKey on the first one works.
                    tlsTransport.clientCertificateObjects.getFirst().hasKey = true;
                }
                tlsTransport.clientKey = null;
                // Trust settings carry over as they are: the system-roots flag and the CA
                // certificates, again in both forms.
                tlsTransport.caUseSystemCertificates = tlsConfiguration.getTrust().includeSystemRoots();
                tlsTransport.caCertificates = CertificateUtil.encodeCertificates(tlsConfiguration.getTrust().getCertificates());
                tlsTransport.caCertificateObjects = tlsConfiguration.getTrust().getCertificates().stream()
                        .map(X509Certificate.class::cast)
                        .map(certificate -> CertificateInfo.fromX509Certificate(certificate, now, serverTimeZone))
                        .toList();

                yield tlsTransport;
            }
        };
    }

    public abstract ServerTransport toNewConfiguration();

    public abstract ServerTransport toExistingConfiguration(ServerTransport currentConfiguration, UbiquitousConfig config);

}
