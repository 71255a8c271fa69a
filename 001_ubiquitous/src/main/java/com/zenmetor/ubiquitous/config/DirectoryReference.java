/*
 * Id and name pair that is serialized with nulls kept. Jackson uses the annotated constructor,
 * while fromConfiguration uses the empty one and sets the fields itself.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.domain.RadiusConfiguration2;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class DirectoryReference implements ApiModel {

    public String id;
    public String name;

    public DirectoryReference() {
    }

    @JsonCreator
    public DirectoryReference(
        @JsonProperty("id") String id,
        @JsonProperty("name") String name
    ) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies config.a() into id and config.b() into name, and a null config throws
     * NullPointerException.
     */
    public static DirectoryReference fromConfiguration(RadiusConfiguration2 config) {
        final DirectoryReference r = new DirectoryReference();
        r.id = config.a();
        r.name = config.b();
        return r;
    }

}
