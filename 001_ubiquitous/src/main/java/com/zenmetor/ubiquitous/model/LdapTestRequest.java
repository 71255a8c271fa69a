package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapCredentials implements ApiModel {
	@JsonProperty
	public String username;

	@JsonProperty
	public String password;
}
