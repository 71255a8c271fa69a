package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.groups.CredentialsGroup;

import jakarta.validation.constraints.NotBlank;

public class FingerprintCredentialsDto extends CredentialsDto {

	@NotBlank(groups = CredentialsGroup.class, message = "Fingerprint is required")
	public String fingerprint;

	@JsonCreator
	public FingerprintCredentialsDto(
			@JsonProperty("host") final String host,
			@JsonProperty("username") final String username,
			@JsonProperty("password") final String password,
			@JsonProperty("fingerprint") final String fingerprint) {
		super(host, username, password);
		this.fingerprint = fingerprint;
	}

}
