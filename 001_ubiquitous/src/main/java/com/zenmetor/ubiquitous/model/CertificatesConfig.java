/*
 * Wraps a list of certificate details, and Jackson writes the list even when it is null.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificatesConfig implements ConfigEntity {
    public List<CertificateInfo> certificates;
}
