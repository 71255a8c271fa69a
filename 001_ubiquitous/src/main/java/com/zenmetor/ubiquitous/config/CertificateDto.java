package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.GroupsOnCertificatesDto;
import com.zenmetor.ubiquitous.api.config.validation.ValidCertificate;
import com.zenmetor.ubiquitous.api.config.groups.CertificatesGroup;
import com.zenmetor.ubiquitous.api.config.groups.CertificatesValidationGroup;
import com.zenmetor.ubiquitous.model.HttpsTrustConfiguration;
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

@GroupsOnCertificatesDto(groups = CertificatesGroup.class)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateDto implements ApiModel {
	
	public boolean useSystemCertificates;
	
	@NotNull(groups = CertificatesValidationGroup.class, message = "Certificates are required")
	public List<@ValidCertificate(groups = CertificatesValidationGroup.class, message = "Certificate must be a valid X.509 PEM certificate") String> certificates;
	
	public List<CertificateInfo> certificateObjects = List.of();
	
	public CertificateDto() {
		this.useSystemCertificates = true;
		this.certificates = List.of();
	}
	
	@JsonCreator
	public CertificateDto(
			@JsonProperty("useSystemCertificates") final boolean useSystemCertificates,
			@JsonProperty("certificates") final List<String> certificates) {
		this.useSystemCertificates = useSystemCertificates;
		this.certificates = certificates;
	}
	
	public static CertificateDto fromConfiguration(HttpsTrustConfiguration httpTrustConf, Instant baseInstant, TimeZone tz) {
		if (httpTrustConf == null) {
			return new CertificateDto(true, List.of());
		}
		
		CertificateDto dto = new CertificateDto();
		dto.useSystemCertificates = httpTrustConf.usesSystemCertificates();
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
	
	public HttpsTrustConfiguration toConfiguration() {
		List<Certificate> certificates = this.certificates.stream()
				.map(certificate -> {
					try {
						return new CertificateDecoder().decode(certificate);
					} catch (CertificateException e) {
						throw new RuntimeException(e);
					}
				}).flatMap((Collection<Certificate> certs) -> certs.stream())
				.collect(Collectors.toList());
		return new HttpsTrustConfiguration(useSystemCertificates, certificates);
	}

}
