/*
 * Reports the session username and timeout, whether setup is complete, whether this is an
 * appliance, and a version string; Jackson builds it through the property constructor.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SessionStatus implements ConfigEntity {

    @JsonInclude
    public String sessionUsername;

    @JsonInclude
    public Long sessionTimeoutInMillis;

    public boolean setupComplete;

    public boolean appliance;

    @JsonInclude
    public String version;

    @JsonCreator
    public SessionStatus(@JsonProperty("sessionUsername") String sessionUsername,
                         @JsonProperty("sessionTimeoutInMillis") Long sessionTimeoutInMillis,
                         @JsonProperty("setupComplete") boolean setupComplete,
                         @JsonProperty("appliance") boolean appliance,
                         @JsonProperty("version") String version) {
        this.sessionUsername = sessionUsername;
        this.sessionTimeoutInMillis = sessionTimeoutInMillis;
        this.setupComplete = setupComplete;
        this.appliance = appliance;
        this.version = version;
    }

}
