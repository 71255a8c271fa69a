package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrganizationResponse extends ValidationResult {
    @JsonProperty(value = "object")
    public OrganizationReference connectorInfoOrganization;

    public OrganizationResponse(@JsonProperty(value = "object") final OrganizationReference connectorInfoOrganization) {
        super(true);
        this.connectorInfoOrganization = connectorInfoOrganization;
    }
}
