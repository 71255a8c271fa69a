/*
 * Id-and-name summary of an AppConfig for the JSON API, created by Jackson through the annotated
 * constructor or by fromConfiguration; null fields are still written.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.AppConfig;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class RadiusEndpoint implements ApiModel {
    public String id;
    public String name;

    /**
     * Leaves id and name null until fromConfiguration or a caller fills them.
     */
    public RadiusEndpoint() {
    }

    @JsonCreator
    public RadiusEndpoint(@JsonProperty(value="id") final String id, @JsonProperty(value = "name") final String name) {
        this.id = id;
        this.name = name;
    }

    public static RadiusEndpoint fromConfiguration(final AppConfig directoryConfig) {
        final RadiusEndpoint r = new RadiusEndpoint();
        r.id = directoryConfig.getId();
        r.name = directoryConfig.getName();
        return r;
    }
}
