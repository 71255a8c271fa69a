/*
 * Holds a host, username and password bound from JSON and checked only under ValidationGroup.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.api.model.group.ValidationGroup;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

public class InitialVerificationRequest implements ConfigEntity {

	@NotBlank(groups = ValidationGroup.class, message = "Host is required")
	@HostnameConstraint(groups = ValidationGroup.class, message = "Host must be a valid hostname or IPv4 address")
	public String host;

	@Pattern(groups = ValidationGroup.class, regexp = "logintc-user", message = "Username must be logintc-user")
	public String username;

	/**
	 * Null, empty and whitespace-only passwords all fail.
	 */
	@NotBlank(groups = ValidationGroup.class, message = "Password is required")
	public String password;

	@JsonCreator
	public InitialVerificationRequest(
			@JsonProperty("host") final String host,
			@JsonProperty("username") final String username,
			@JsonProperty("password") final String password) {
		this.host = host;
		this.username = username;
		this.password = password;
	}

}
