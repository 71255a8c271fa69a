/*
 * Immutable value holding one status string, which Jackson reads through the annotated constructor
 * and writes back under the same property name.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StatusResponse {

	@JsonProperty
	private final String status;

	@JsonCreator
	public StatusResponse(
			@JsonProperty("status") String status) {
		this.status = status;
	}

	@JsonGetter("status")
	public String getStatus() {
		return status;
	}

}
