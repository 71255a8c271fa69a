/*
 * Holds one PEM string, serialized even when the value is null.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class PemCertificate implements ApiModel {

    public String pem;

}
