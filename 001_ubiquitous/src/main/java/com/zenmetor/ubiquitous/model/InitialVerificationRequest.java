package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.ValidHost;
import com.zenmetor.ubiquitous.api.config.groups.CredentialsGroup;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

public class CredentialsDto implements ApiModel {

	@NotBlank(groups = CredentialsGroup.class, message = "Host is required")
	@ValidHost(groups = CredentialsGroup.class, message = "Host must be a valid hostname or IPv4 address")
	public String host;

	@Pattern(groups = CredentialsGroup.class, regexp = "logintc-user", message = "Username must be logintc-user")
	public String username;

	@NotBlank(groups = CredentialsGroup.class, message = "Password is required")
	public String password;

	@JsonCreator
	public CredentialsDto(
			@JsonProperty("host") final String host,
			@JsonProperty("username") final String username,
			@JsonProperty("password") final String password) {
		this.host = host;
		this.username = username;
		this.password = password;
	}

}
