/*
 * The SSL transport-security variant. It holds a flag for using the system certificates and a list
 * of certificate strings, both checked under CreateChecks and ConnectionGroup. fromConfiguration
 * turns the certificates of an LdapsSettings into encoded strings and into CertificateInfo views
 * computed against the given current instant and time zone. toConfiguration parses the strings
 * back into X509Certificate objects and builds a new LdapsSettings.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.constraint.PemCertificateConstraint;
import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.config.EncryptionSettings;
import com.zenmetor.ubiquitous.config.LdapsSettings;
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

public class SslSecurity extends TransportSecurity {

    @NotNull(
        message = "Uses system certificates is required",
        groups = { CreateChecks.class, ConnectionGroup.class }
    )
    public Boolean useSystemCertificates = false;

    @NotNull(
        message = "Connection encryption certificates are required",
        groups = { CreateChecks.class, ConnectionGroup.class }
    )
    public List<@PemCertificateConstraint(
        message = "Certificate must be a valid X.509 PEM certificate",
        groups = { CreateChecks.class, ConnectionGroup.class }
    ) String> certificates = List.of();

    /**
     * This is output only and derived from the configuration. toConfiguration ignores it.
     */
    public List<CertificateInfo> certificateObjects;

	public SslSecurity() {}

	public static SslSecurity fromConfiguration(final LdapsSettings configuration, final Instant current, final TimeZone timezone) {
        final SslSecurity v = new SslSecurity();
        v.useSystemCertificates = configuration.usesSystemCertificates();
        // CertificateException is checked and cannot leave a lambda, so it is wrapped in a
        // RuntimeException. One certificate that fails to encode aborts the whole conversion.
        v.certificates = configuration.getCertificates().stream()
            .map((final Certificate certificate) -> {
                try {
                    return new CertificateEncoder().encode(certificate);
                } catch (final CertificateException exception) {
                    throw new RuntimeException(exception);
                }
            })
            .collect(Collectors.toList());
        // The same certificates are read a second time to build the display views, so both lists
        // keep the same order.
        v.certificateObjects = configuration.getCertificates().stream()
            .map((final Certificate certificate) -> (X509Certificate) certificate)
            .map((final X509Certificate certificate) -> CertificateInfo.fromX509Certificate(certificate, current, timezone))
            .toList();
        return v;
	}

    @Override
	public EncryptionSettings toConfiguration() {
		final List<X509Certificate> certificates = this.certificates.stream()
            .map((final String certificate) -> {
                try {
                    // parse returns a collection because one string may hold several certificates.
                    return new CertificateDecoder().parse(certificate);
                } catch (final CertificateException exception) {
                    throw new RuntimeException(exception);
                }
            })
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
		// certificateObjects plays no part here; only the flag and the parsed strings reach the
		// configuration.
		return new LdapsSettings(this.useSystemCertificates, certificates);
	}

}
