/*
 * Keystore settings, all written to JSON even when null. keystore accepts either one string or an
 * array; a single string becomes a one-element list.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class KeystoreConfig implements ConfigEntity {
    public String certificates;

    public String key;

    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public List<String> keystore;

    public String password;

    public String alias;
}
