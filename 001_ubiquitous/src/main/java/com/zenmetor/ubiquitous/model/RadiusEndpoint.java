/*
 * Id-and-name summary of an endpoint, made either by Jackson from JSON or by fromConfiguration
 * from any BaseEndpoint.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.BaseEndpoint;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class RadiusEndpoint implements ConfigEntity {
    public String id;
    public String name;

    public RadiusEndpoint() {
    }

    @JsonCreator
    public RadiusEndpoint(@JsonProperty("id") String id,
                          @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads only getId and getName, so every other detail of the BaseEndpoint subtype passed in is
     * dropped. A null argument throws NullPointerException.
     */
    public static RadiusEndpoint fromConfiguration(BaseEndpoint configuration) {
        RadiusEndpoint endpoint = new RadiusEndpoint();
        endpoint.id = configuration.getId();
        endpoint.name = configuration.getName();
        return endpoint;
    }
}
