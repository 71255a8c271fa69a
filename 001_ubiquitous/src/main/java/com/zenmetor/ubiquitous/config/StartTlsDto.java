/*
 * Does for STARTTLS trust settings what the SSL form does for SSL: PEM strings plus display
 * details in one direction, and decoded certificates in the other. It has the same fields,
 * defaults and conversion steps, but it builds StartTlsConfiguration.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.ValidCertificate;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.api.config.groups.LdapSettingsGroup;
import com.zenmetor.ubiquitous.model.StartTlsConfiguration;
import com.zenmetor.ubiquitous.security.pem.CertificateDecoder;
import com.zenmetor.ubiquitous.security.pem.CertificateEncoder;

import jakarta.validation.constraints.NotNull;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class StartTlsDto extends EncryptionDto {

	@NotNull(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Uses system certificates is required")
	public Boolean useSystemCertificates;

	@NotNull(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Connection encryption certificates are required")
	public List<@ValidCertificate(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Certificate must be a valid X.509 PEM certificate") String> certificates;

	/**
	 * Output-only detail list built from the configuration; toConfiguration never reads it.
	 */
	public List<CertificateInfo> certificateObjects;

	/**
	 * Defaults to no system trust and an empty immutable list when the JSON omits these fields.
	 */
	public StartTlsDto() {
		useSystemCertificates = false;
		certificates = List.of();
	}

	public static StartTlsDto fromConfiguration(StartTlsConfiguration trustConf, Instant baseInstant, TimeZone tz) {
		StartTlsDto dto = new StartTlsDto();
		dto.useSystemCertificates = trustConf.usesSystemCertificates();
		// Each certificate is PEM-encoded with a new encoder, and encoding errors surface as
		// RuntimeException.
		dto.certificates = trustConf.getCertificates().stream()
				.map(certificate -> {
					try {
						return new CertificateEncoder().encode(certificate);
					} catch (CertificateException e) {
						throw new RuntimeException(e);
					}
				}).collect(Collectors.toList());

		// Requires X.509 certificates, because of the cast; each certificate's info is derived
		// relative to baseInstant and tz.
		dto.certificateObjects = trustConf.getCertificates().stream()
				.map(certificate -> (X509Certificate)certificate)
				.map(certificate -> CertificateInfo.fromX509Certificate(certificate, baseInstant, tz))
				.toList();

		return dto;
	}

	/**
	 * Narrows the return type to StartTlsConfiguration, so callers with a StartTlsDto need no
	 * cast.
	 */
	@Override
	public StartTlsConfiguration toConfiguration() {
		// The decoded results from all strings are concatenated in order. A string that fails to
		// decode throws an unchecked exception instead of being skipped.
		List<Certificate> certificates = this.certificates.stream()
				.map(certificate -> {
					try {
						return new CertificateDecoder().decode(certificate);
					} catch (CertificateException e) {
						throw new RuntimeException(e);
					}
				}).flatMap((Collection<Certificate> certs) -> certs.stream())
				.collect(Collectors.toList());
		return new StartTlsConfiguration(useSystemCertificates, certificates);
	}

}
