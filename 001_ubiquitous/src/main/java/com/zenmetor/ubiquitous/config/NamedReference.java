/*
 * Single-field model whose name is bound to the JSON name property for both reading and writing.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NamedReference implements ApiModel {
    @JsonProperty("name")
    public String name;

    public NamedReference(@JsonProperty("name") String name) {
        this.name = name;
    }
}
