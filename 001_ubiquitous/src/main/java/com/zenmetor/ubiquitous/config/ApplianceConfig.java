/*
 * Holds the top-level appliance configuration, which Jackson builds through the annotated
 * constructor from the "logintc" and "settings" keys. Bean Validation then checks it: the null
 * checks belong to ConnectionGroup, and @Valid cascades into each nested object.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.ApplianceValidated;
import com.zenmetor.ubiquitous.api.config.groups.ConfigGroup;
import com.zenmetor.ubiquitous.api.config.groups.ConnectionGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * A class-level constraint runs only when validation targets ConfigGroup, apart from the
 * ConnectionGroup null checks.
 */
@ApplianceValidated(groups = ConfigGroup.class)
public class ApplianceConfig implements ApiModel {
	@NotNull(message = "LoginTC API details are required", groups = ConnectionGroup.class)
	@Valid
	public ApiSettings logintc;

	@NotNull(message = "Settings details are required", groups = ConnectionGroup.class)
	@Valid
	public ProxySettings settings;

	@JsonCreator
	public ApplianceConfig(@JsonProperty("logintc") ApiSettings logintc, @JsonProperty("settings") ProxySettings settings) {
		this.logintc = logintc;
		this.settings = settings;
	}
}
