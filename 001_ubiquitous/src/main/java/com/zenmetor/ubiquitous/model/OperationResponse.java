/*
 * Result of an LDAP operation: the auth type, a test result and an error message, each written by
 * Jackson under its field name.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OperationResponse implements ConfigEntity {
	@JsonProperty
	public LdapAuthType type;
	@JsonProperty
	public LdapTestResult result;
	@JsonProperty
	public String errorMessage;
}
