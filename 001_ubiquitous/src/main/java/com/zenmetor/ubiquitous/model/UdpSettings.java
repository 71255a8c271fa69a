/*
 * UDP settings holding the shared secret; NotNull applies only in ChallengeCreateChecks, so under
 * ChallengeGroup a null secret passes and RadiusServer keeps the stored one.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;

import jakarta.validation.constraints.NotNull;

public class UdpSettings implements ConfigEntity {
    @NotNull(groups = ChallengeCreateChecks.class, message = "Secret is required")
    @JsonProperty
    public String secret;
}
