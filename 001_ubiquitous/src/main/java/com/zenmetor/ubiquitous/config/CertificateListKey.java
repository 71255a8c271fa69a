package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class CertificateListKey implements ApiModel {

    public List<CertificateInfo> certificates;
    public String key;

}
