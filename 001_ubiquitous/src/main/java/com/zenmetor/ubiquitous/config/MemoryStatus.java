/*
 * Reports memory total and free amounts with the inherited nominal flag, built by Jackson from the
 * "nominal", "total" and "free" keys, with both values stored as given.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MemoryStatus extends ComponentStatus {
	@JsonProperty
	public long total;

	@JsonProperty
	public long free;

	@JsonCreator
	public MemoryStatus(@JsonProperty("nominal") boolean nominal, @JsonProperty("total") long total, @JsonProperty("free") long free) {
		super(nominal);
		this.total = total;
		this.free = free;
	}
}
