/*
 * Carries StartTLS certificate settings between the configuration and an editable model. Reading a
 * StartTlsSettings fills both a list of PEM text and a list of CertificateInfo summaries, built
 * for the given instant and timezone. Writing back parses only the PEM text, so toConfiguration
 * ignores certificateObjects. Any encode or parse failure is rethrown unchecked and aborts the
 * whole conversion.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.api.model.constraint.PemCertificateConstraint;
import com.zenmetor.ubiquitous.config.StartTlsSettings;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;
import com.zenmetor.ubiquitous.keys.CertificateDecoder;

import jakarta.validation.constraints.NotNull;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class CertificateSettings extends TransportSecurity {

    @NotNull(message = "Uses system certificates is required", groups = { CreateChecks.class, ConnectionGroup.class })
    public Boolean useSystemCertificates = false;

    @NotNull(message = "Connection encryption certificates are required", groups = { CreateChecks.class, ConnectionGroup.class })
    public List<@PemCertificateConstraint(message = "Certificate must be a valid X.509 PEM certificate", groups = { CreateChecks.class, ConnectionGroup.class }) String> certificates = List.of();

    /**
     * Filled only by fromConfiguration and left null on instances built any other way.
     */
    public List<CertificateInfo> certificateObjects;

    public static CertificateSettings fromConfiguration(StartTlsSettings configuration, Instant timestamp, TimeZone timezone) {
        CertificateSettings settings = new CertificateSettings();
        settings.useSystemCertificates = configuration.usesSystemCertificates();
        settings.certificates = configuration.getCertificates().stream()
                .map(certificate -> {
                    try {
                        return new CertificateEncoder().encode(certificate);
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
        // Assumes every stored certificate is X.509; any other certificate type fails the cast
        // with ClassCastException.
        settings.certificateObjects = configuration.getCertificates().stream()
                .map(certificate -> ((X509Certificate) certificate))
                .map(certificate -> CertificateInfo.fromX509Certificate(certificate, timestamp, timezone))
                .toList();
        return settings;
    }

    @Override
    public StartTlsSettings toConfiguration() {
        List<X509Certificate> parsedCertificates = certificates.stream()
                .map(certificate -> {
                    try {
                        return new CertificateDecoder().parse(certificate);
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return new StartTlsSettings(useSystemCertificates, parsedCertificates);
    }
}
