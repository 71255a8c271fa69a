/*
 * PEM settings whose fields are always serialized. files accepts a single string as well as an
 * array, turning the string into a one-element list.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class PemConfig implements ConfigEntity {
    public String pem;

    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public List<String> files;

    public String password;
}
