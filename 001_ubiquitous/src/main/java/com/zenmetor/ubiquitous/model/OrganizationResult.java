/*
 * Successful result wrapping an organization holder, serialized and read under the JSON key
 * "object" rather than the field name.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrganizationResult extends Result {
    @JsonProperty(value = "object")
    public OrganizationHolder connectorInfoOrganization;

    public OrganizationResult(@JsonProperty(value = "object") final OrganizationHolder connectorInfoOrganization) {
        super(true);
        this.connectorInfoOrganization = connectorInfoOrganization;
    }
}
