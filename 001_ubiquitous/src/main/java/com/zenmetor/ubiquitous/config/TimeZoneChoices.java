/*
 * API model pairing the current time zone with the list to choose from; Jackson builds it through
 * the annotated constructor.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.groups.TimeZoneGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public class TimeZoneChoices implements ApiModel {
    @JsonProperty
    @Valid
    @NotNull(message = "Time zone is required", groups = { TimeZoneGroup.class })
    public TimeZoneEntry current;

    /**
     * No constraints apply here, so a null or empty list passes validation and the field keeps the
     * list instance passed in.
     */
    @JsonProperty
    public List<TimeZoneEntry> available;

    @JsonCreator
    public TimeZoneChoices(@JsonProperty("current") final TimeZoneEntry current, @JsonProperty("available") final List<TimeZoneEntry> available) {
        this.current = current;
        this.available = available;
    }
}
