/*
 * Holds the HTTP proxy and HTTPS trust settings that Jackson builds from the "httpProxy" and
 * "httpsTrust" keys. @Valid cascades validation into each one that is present, and Bean Validation
 * skips a null one.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;

public class ProxySettings implements ApiModel {
	@Valid
	public ProxyDto httpProxy;

	@Valid
	public CertificateDto httpsTrust;

	@JsonCreator
	public ProxySettings(@JsonProperty("httpProxy") ProxyDto httpProxy, @JsonProperty("httpsTrust") CertificateDto httpsTrust) {
		this.httpProxy = httpProxy;
		this.httpsTrust = httpsTrust;
	}
}
