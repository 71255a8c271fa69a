/*
 * Response holding certificate details and a key string; ALWAYS inclusion serializes both even
 * when null.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class KeyPairCreatedResponse implements ConfigEntity {

    public List<CertificateInfo> certificates;
    public String key;

}
