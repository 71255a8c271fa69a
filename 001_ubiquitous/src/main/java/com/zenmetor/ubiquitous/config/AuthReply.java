/*
 * Carries the JSON reply to a RADIUS authentication step: result type and status, a state string,
 * a reply message and an error message.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthReply implements ApiModel {
	@JsonProperty
	public RadiusResultType type;

	@JsonProperty
	public RadiusResultStatus result;

	@JsonProperty
	public String state;

	@JsonProperty
	public String replyMessage;

	@JsonProperty
	public String errorMessage;
}
