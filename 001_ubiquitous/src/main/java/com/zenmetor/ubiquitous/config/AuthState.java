/*
 * Carries a username, password and state string as JSON fields.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthState implements ApiModel {
	@JsonProperty
	public String username;

	@JsonProperty
	public String password;

	@JsonProperty
	public String state;
}
