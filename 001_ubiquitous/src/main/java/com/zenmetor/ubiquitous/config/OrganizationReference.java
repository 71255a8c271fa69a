/*
 * Wraps one NamedReference under the JSON key "organization". The only constructor sets it, and
 * there is no no-argument constructor.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrganizationReference implements ApiModel {

    @JsonProperty("organization")
    public NamedReference organization;

    public OrganizationReference(@JsonProperty("organization") NamedReference organization) {
        this.organization = organization;
    }

}
