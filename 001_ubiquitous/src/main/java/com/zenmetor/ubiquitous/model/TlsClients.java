/*
 * Wraps the list of TLS client credentials used as RadiusTransports.tls, always written to JSON
 * even when null.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class TlsClients implements ConfigEntity {
    /**
     * Needs 1 to 25 entries: null fails NotNull, 0 or 26 entries fail Size, and Valid cascades
     * into each TlsClient.
     */
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Clients is required")
    @Size(min = 1, max = 25, message = "There must be at least one client certificate", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    @JsonProperty
    public List<@Valid TlsClient> clients;
}
