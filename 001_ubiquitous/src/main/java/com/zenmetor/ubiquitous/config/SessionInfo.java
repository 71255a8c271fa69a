/*
 * Session details carried as JSON. Jackson creates instances through the @JsonCreator constructor,
 * which maps each named property to the field of the same name.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SessionInfo implements ApiModel {

    @JsonInclude
    public String sessionUsername;
    @JsonInclude
    public Long sessionTimeoutInMillis;
    /**
     * Primitive, so when absent from input it becomes false under Jackson's default settings, as
     * does appliance.
     */
    public boolean setupComplete;
    public boolean appliance;
    @JsonInclude
    public String version;

    @JsonCreator
    public SessionInfo(
        final @JsonProperty("sessionUsername") String sessionUsername,
        final @JsonProperty("sessionTimeoutInMillis") Long sessionTimeoutInMillis,
        final @JsonProperty("setupComplete") boolean setupComplete,
        final @JsonProperty("appliance") boolean appliance,
        final @JsonProperty("version") String version
    ) {
        this.sessionUsername = sessionUsername;
        this.sessionTimeoutInMillis = sessionTimeoutInMillis;
        this.setupComplete = setupComplete;
        this.appliance = appliance;
        this.version = version;
    }

}
