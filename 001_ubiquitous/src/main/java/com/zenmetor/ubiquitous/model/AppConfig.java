/*
 * Holds the LoginTC API settings and the network settings that make up the application
 * configuration; Jackson builds it through the property constructor.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.ApiConfigChecks;
import com.zenmetor.ubiquitous.api.model.group.ApiDetailsChecks;
import com.zenmetor.ubiquitous.model.constraint.ApiValidated;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@ApiValidated(groups = ApiConfigChecks.class)
public class AppConfig implements ConfigEntity {

    @Valid
    @NotNull(message = "LoginTC API details are required", groups = ApiDetailsChecks.class)
    public LoginTcApiSettings logintc;

    @Valid
    @NotNull(message = "Settings details are required", groups = ApiDetailsChecks.class)
    public NetworkSettings settings;

    @JsonCreator
    public AppConfig(@JsonProperty("logintc") LoginTcApiSettings logintc,
                     @JsonProperty("settings") NetworkSettings settings) {
        this.logintc = logintc;
        this.settings = settings;
    }
}
