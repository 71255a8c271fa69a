/*
 * Describes a private key with its certificates, algorithm and aliases; Jackson writes every
 * field, nulls included.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class PrivateKeyConfig implements ConfigEntity {
    public List<CertificateInfo> certificates;
    public String key;
    public String keyAlgorithm;
    public List<String> aliases;
}
