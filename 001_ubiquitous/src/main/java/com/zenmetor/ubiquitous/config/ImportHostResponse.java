/*
 * Response body that wraps a host identity under the JSON key "object" and passes true to the
 * ValidationResult constructor.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImportHostResponse extends ValidationResult {
    @JsonProperty(value = "object")
    public HostIdentityDto importHostInfo;

    public ImportHostResponse(@JsonProperty(value = "object") final HostIdentityDto importHostInfo) {
        super(true);
        this.importHostInfo = importHostInfo;
    }
}
