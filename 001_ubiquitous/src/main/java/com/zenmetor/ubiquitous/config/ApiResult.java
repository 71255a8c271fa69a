/*
 * Carries the outcome of an LDAP operation as JSON: its type, its status and an error message.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiResult implements ApiModel {
	@JsonProperty
	public LdapResultType type;

	@JsonProperty
	public LdapResultStatus result;

	@JsonProperty
	public String errorMessage;
}
