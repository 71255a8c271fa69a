/*
 * Reports whether a newer version exists and which version string it is, filled from JSON through
 * the annotated constructor.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionUpdate implements ConfigEntity {

	public Boolean isNewVersion;

	@JsonInclude
	public String version;

	public VersionUpdate(@JsonProperty("isNewVersion") Boolean isNewVersion,
			@JsonProperty("version") String version) {
		this.isNewVersion = isNewVersion;
		this.version = version;
	}

}
