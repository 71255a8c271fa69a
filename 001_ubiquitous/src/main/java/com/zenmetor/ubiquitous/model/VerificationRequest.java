/*
 * Verification request that adds a fingerprint to the host, username and password. Those three are
 * passed unchanged to the InitialVerificationRequest constructor.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.ValidationGroup;

import jakarta.validation.constraints.NotBlank;

public class VerificationRequest extends InitialVerificationRequest {

	/**
	 * NotBlank rejects a null, empty or whitespace-only fingerprint, but only when ValidationGroup
	 * is among the groups being validated.
	 */
	@NotBlank(groups = ValidationGroup.class, message = "Fingerprint is required")
	public String fingerprint;

	@JsonCreator
	public VerificationRequest(
			@JsonProperty("host") final String host,
			@JsonProperty("username") final String username,
			@JsonProperty("password") final String password,
			@JsonProperty("fingerprint") final String fingerprint) {
		super(host, username, password);
		this.fingerprint = fingerprint;
	}

}
