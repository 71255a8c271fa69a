/*
 * Represents one TLS client of a RADIUS server as a PEM certificate, its PEM private key and
 * details parsed from the certificate. ALWAYS keeps every property in JSON output even when null.
 * In create and update validation the key is required, while the certificate is only
 * format-checked. certificateObject is filled when reading from the domain.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.ValidCertificate;
import com.zenmetor.ubiquitous.api.config.validation.ValidPrivateKey;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;

import jakarta.validation.constraints.NotNull;

@JsonInclude(Include.ALWAYS)
public class TlsClient implements ApiModel {

	@ValidCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = { CreateGroup2.class, UpdateGroup2.class })
	@JsonProperty
	public String certificate;

	@JsonProperty
	public CertificateInfo certificateObject;

	@NotNull(message = "Key is required", groups = { CreateGroup2.class, UpdateGroup2.class })
	@ValidPrivateKey(groups = { CreateGroup2.class, UpdateGroup2.class })
	@JsonProperty
	public String key;
}
