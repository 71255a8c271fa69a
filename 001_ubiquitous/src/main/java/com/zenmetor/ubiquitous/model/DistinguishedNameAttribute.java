/*
 * One attribute of a certificate subject or issuer name. CertificateInfo fills type with a short
 * name such as CN or the dotted OID, typeDisplayName from AttributeLabels, and value with the
 * attribute's string form.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class DistinguishedNameAttribute implements ConfigEntity {
    public String type;
    public String typeDisplayName;
    public String value;

    @JsonCreator
    public DistinguishedNameAttribute(@JsonProperty(value="type") final String type,
                                                   @JsonProperty(value="typeDisplayName") final String typeDisplayName,
                                                   @JsonProperty(value="value") final String value) {
        this.type = type;
        this.typeDisplayName = typeDisplayName;
        this.value = value;
    }
}
