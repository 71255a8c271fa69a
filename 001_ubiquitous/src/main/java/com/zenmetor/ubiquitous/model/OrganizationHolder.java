/*
 * Wraps one named organization reference under the JSON property "organization", read through the
 * constructor parameter and written from the field.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrganizationHolder implements ConfigEntity {

    @JsonProperty("organization")
    public NamedReference organization;

    public OrganizationHolder(@JsonProperty("organization") NamedReference organization) {
        this.organization = organization;
    }
}
