/*
 * Holds an authentication session's id, state and method as public Jackson-mapped fields.
 */
package com.zenmetor.a;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationSession {
	@JsonProperty
    public String id;
	
	@JsonProperty
    public AuthenticationState state;
	
	@JsonProperty
	public AuthenticationMethod authenticationMethod;
}
