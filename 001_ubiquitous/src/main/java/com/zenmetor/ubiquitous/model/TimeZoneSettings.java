/*
 * Pairs the selected time zone option with the list of zones offered for selection.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.TimeZoneGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public class TimeZoneSettings implements ConfigEntity {

	@NotNull(message = "Time zone is required", groups = TimeZoneGroup.class)
	@Valid
	@JsonProperty
	public TimeZoneOption current;

	@JsonProperty
	public List<TimeZoneOption> available;

	@JsonCreator
	public TimeZoneSettings(
		@JsonProperty("current") TimeZoneOption current, 
		@JsonProperty("available") List<TimeZoneOption> available) {
		this.current = current;
		this.available = available;
	}

}
