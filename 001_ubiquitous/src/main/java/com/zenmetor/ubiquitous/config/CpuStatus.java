/*
 * Reports CPU load with the inherited nominal flag, built by Jackson through the annotated
 * constructor from the "nominal" and "load" keys.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CpuStatus extends ComponentStatus {
	@JsonProperty
	public double load;

	@JsonCreator
	public CpuStatus(@JsonProperty("nominal") boolean nominal, @JsonProperty("load") double load) {
		super(nominal);
		this.load = load;
	}
}
