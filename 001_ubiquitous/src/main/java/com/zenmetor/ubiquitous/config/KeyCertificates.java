/*
 * Holds certificates and a key as strings, and both are serialized even when null.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class KeyCertificates implements ApiModel {

    public String certificates;
    public String key;

}
