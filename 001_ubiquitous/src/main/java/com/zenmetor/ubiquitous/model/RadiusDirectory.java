/*
 * Id-and-name summary of a RADIUS client configuration, built by Jackson through the property
 * constructor or from a ClientConfig.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.ClientConfig;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class RadiusDirectory implements ConfigEntity {
    public String id;
    public String name;

    public RadiusDirectory() {
    }

    @JsonCreator
    public RadiusDirectory(@JsonProperty("id") String id,
            @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies only the id and name, and a null argument throws NullPointerException.
     * AppCapabilities uses this type for both its client and its CA RADIUS directory lists.
     */
    public static RadiusDirectory fromConfiguration(ClientConfig configuration) {
        RadiusDirectory radiusDirectory = new RadiusDirectory();
        radiusDirectory.id = configuration.getId();
        radiusDirectory.name = configuration.getName();
        return radiusDirectory;
    }
}
