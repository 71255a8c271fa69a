/*
 * Maps HTTPS trust settings between the stored configuration and a JSON form in which certificates
 * are strings, checked as X.509 PEM in HttpsTrustGroup. fromConfiguration encodes each stored
 * certificate and also fills certificateObjects with per-certificate details computed against the
 * given instant and time zone. toConfiguration decodes the strings back and ignores
 * certificateObjects.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.model.constraint.ValidHttpsTrust;
import com.zenmetor.ubiquitous.api.model.constraint.PemCertificateConstraint;
import com.zenmetor.ubiquitous.api.model.group.HttpsTrustValidationGroup;
import com.zenmetor.ubiquitous.api.model.group.HttpsTrustGroup;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.security.pem.CertificateDecoder;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;

import jakarta.validation.constraints.NotNull;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@ValidHttpsTrust(groups = HttpsTrustValidationGroup.class)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class HttpsTrust implements ConfigEntity {
	
	public boolean useSystemCertificates;
	
	@NotNull(groups = HttpsTrustGroup.class, message = "Certificates are required")
	public List<@PemCertificateConstraint(groups = HttpsTrustGroup.class, message = "Certificate must be a valid X.509 PEM certificate") String> certificates;
	
	/**
	 * Output-only details; starting as an empty list keeps it non-null unless it is reassigned.
	 */
	public List<CertificateInfo> certificateObjects = List.of();
	
	public HttpsTrust() {
		this.useSystemCertificates = true;
		this.certificates = List.of();
	}
	
	@JsonCreator
	public HttpsTrust(
			@JsonProperty("useSystemCertificates") final boolean useSystemCertificates,
			@JsonProperty("certificates") final List<String> certificates) {
		this.useSystemCertificates = useSystemCertificates;
		this.certificates = certificates;
	}
	
	public static HttpsTrust fromConfiguration(HttpTrust httpTrustConf, Instant baseInstant, TimeZone tz) {
		if (httpTrustConf == null) {
			// No stored trust means system certificates on and no extra certificates.
			return new HttpsTrust(true, List.of());
		}
		
		HttpsTrust dto = new HttpsTrust();
		dto.useSystemCertificates = httpTrustConf.isUseSystemCertificates();
		// An encoding failure surfaces as a RuntimeException wrapping the CertificateException and
		// aborts the whole conversion.
		dto.certificates = httpTrustConf.getCertificates().stream()
				.map(certificate -> {
					try {
						return new CertificateEncoder().encode(certificate);
					} catch (CertificateException e) {
						throw new RuntimeException(e);
					}
				}).collect(Collectors.toList());

		dto.certificateObjects = httpTrustConf.getCertificates().stream()
				.map(certificate -> (X509Certificate)certificate)
				.map(certificate -> CertificateInfo.fromX509Certificate(certificate, baseInstant, tz))
				.toList();

		return dto;
	}
	
	public HttpTrust toConfiguration() {
		// One string may decode to several certificates, and flatMap merges them, so two strings
		// holding three certificates yield a list of three. certificates must be non-null here.
		List<Certificate> certificates = this.certificates.stream()
				.map(certificate -> {
					try {
						return new CertificateDecoder().decode(certificate);
					} catch (CertificateException e) {
						throw new RuntimeException(e);
					}
				}).flatMap((Collection<Certificate> certs) -> certs.stream())
				.collect(Collectors.toList());
		return new HttpTrust(useSystemCertificates, certificates);
	}

}
