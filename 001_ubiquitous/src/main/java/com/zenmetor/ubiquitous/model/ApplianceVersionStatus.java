/*
 * Carries whether the system runs as an appliance and its current and staged version strings,
 * filled from JSON through the annotated constructor.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplianceVersionStatus implements ConfigEntity {

	public Boolean isAppliance;

	@JsonInclude
	public String currentVersion;

	@JsonInclude
	public String stagedVersion;

	public ApplianceVersionStatus(@JsonProperty("isAppliance") Boolean isAppliance,
			@JsonProperty("currentVersion") String currentVersion,
			@JsonProperty("stagedVersion") String stagedVersion) {
		this.isAppliance = isAppliance;
		this.currentVersion = currentVersion;
		this.stagedVersion = stagedVersion;
	}

}
