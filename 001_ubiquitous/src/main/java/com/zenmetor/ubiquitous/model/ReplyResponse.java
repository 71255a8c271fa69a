/*
 * Result of a RADIUS operation: the auth type, a test result, a state value, a reply message and
 * an error message, each written by Jackson under its field name.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReplyResponse implements ConfigEntity {
	@JsonProperty
	public RadiusAuthType type;
	@JsonProperty
	public RadiusTestResult result;
	@JsonProperty
	public String state;
	@JsonProperty
	public String replyMessage;
	@JsonProperty
	public String errorMessage;
}
