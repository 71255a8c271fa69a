/*
 * Mutable JSON-bound record holding an id, a username and an integer time since approval.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApprovalStatus {

    @JsonProperty
    public String id;

    @JsonProperty
    public String username;

    @JsonProperty
    public int timeSinceApproval;
}
