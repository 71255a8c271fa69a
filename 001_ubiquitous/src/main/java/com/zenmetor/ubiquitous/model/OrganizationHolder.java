package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrganizationHolder implements ApiModel {

    @JsonProperty("organization")
    public NamedReference organization;

    public OrganizationHolder(@JsonProperty("organization") NamedReference organization) {
        this.organization = organization;
    }
}
