/*
 * Wraps a single name, bound to the JSON key "name" through both the field and the constructor
 * parameter.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NamedReference implements ConfigEntity {

    @JsonProperty("name")
    public String name;

    public NamedReference(
            @JsonProperty("name") String name) {
        this.name = name;
    }
}
