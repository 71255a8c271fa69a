/*
 * Holds a versioned configuration payload as a Jackson-mapped value object: the @JsonCreator
 * constructor builds it from the three named JSON properties, and the public fields are written
 * back under those same names.
 */
package com.zenmetor.ubiquitous;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConfigDocument {
	private static final int CURRENT_VERSION = 1;
	@JsonProperty("version") @JsonInclude public int version;
	@JsonProperty("configuration") @JsonInclude public String configuration;
	@JsonProperty("configurationSecret") @JsonInclude public String configurationSecret;
	@JsonCreator public ConfigDocument(@JsonProperty("version") final int version, @JsonProperty("configuration") final String configuration, @JsonProperty("configurationSecret") final String configurationSecret) {
		this.version = version;
		this.configuration = configuration;
		this.configurationSecret = configurationSecret;
	}
}
