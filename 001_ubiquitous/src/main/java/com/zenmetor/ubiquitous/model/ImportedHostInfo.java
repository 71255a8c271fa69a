/*
 * A Result constructed with true that carries VerificationDetails, which Jackson reads and writes
 * under the JSON key "object" rather than the field name.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImportedHostInfo extends Result {

    @JsonProperty("object")
    public VerificationDetails importHostInfo;

    public ImportedHostInfo(
            @JsonProperty("object") VerificationDetails importHostInfo) {
        super(true);
        this.importHostInfo = importHostInfo;
    }
}
