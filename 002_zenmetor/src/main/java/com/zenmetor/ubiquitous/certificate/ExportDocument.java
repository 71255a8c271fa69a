/*
 * JSON form of an export bundle that Jackson writes and reads inside the encrypted package, with
 * both byte payloads held as Base64 text.
 */
package com.zenmetor.ubiquitous.certificate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ExportDocument {

    @JsonInclude
    @JsonProperty("version")
    public String version;

    @JsonInclude
    @JsonProperty("applianceSettings")
    public String applianceSettings;

    @JsonInclude
    @JsonProperty("configuration")
    public String configuration;

    /**
     * Jackson builds instances through this constructor, matching each argument to a JSON property
     * by name; a property absent from the JSON arrives here as null, and this class does not check
     * for it.
     */
    @JsonCreator
    public ExportDocument(@JsonProperty(value = "version") final String version,
            @JsonProperty(value = "applianceSettings") final String applianceSettings,
            @JsonProperty(value = "configuration") final String configuration) {
        this.version = version;
        this.applianceSettings = applianceSettings;
        this.configuration = configuration;
    }
}
