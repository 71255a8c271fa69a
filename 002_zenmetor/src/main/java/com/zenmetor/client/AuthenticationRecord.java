/*
 * Jackson-bound data holder pairing an id with its authentication state and method; all fields are
 * public and mutable.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationRecord {

	@JsonProperty
	public String id;

	@JsonProperty
	public AuthenticationState state;

	@JsonProperty
	public AuthenticationMethod authenticationMethod;

}
