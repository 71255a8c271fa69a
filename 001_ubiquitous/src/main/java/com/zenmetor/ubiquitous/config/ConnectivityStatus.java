/*
 * Describes the connectivity part of a health report: the inherited nominal flag plus an API host
 * and a message.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConnectivityStatus extends ComponentStatus {
	@JsonProperty
	public String apiHost;

	@JsonProperty
	public String message;

	/**
	 * Sets all three fields; Jackson does not use this constructor because the other one is the
	 * annotated creator.
	 */
	public ConnectivityStatus(boolean nominal, String apiHost, String message) {
		super(nominal);
		this.apiHost = apiHost;
		this.message = message;
	}

	/**
	 * Jackson builds instances here from "nominal" and "message"; apiHost is not a parameter, so
	 * this constructor leaves it null.
	 */
	@JsonCreator
	public ConnectivityStatus(@JsonProperty("nominal") boolean nominal, @JsonProperty("message") String message) {
		super(nominal);
		this.message = message;
	}
}
