/*
 * Type and value pair for a subject alternative name. JsonInclude ALWAYS writes null members as
 * JSON null instead of leaving them out.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class SubjectAltName implements ConfigEntity {
    public String type;
    public String value;

    public SubjectAltName(final String type, final String value) {
        this.type = type;
        this.value = value;
    }
}
