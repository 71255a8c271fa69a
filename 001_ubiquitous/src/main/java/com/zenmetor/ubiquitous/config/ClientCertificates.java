/*
 * Carries client certificates as PEM strings, validated under SslValidationGroup, together with a
 * key and parsed CertificateInfo entries.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.ValidCertificate;
import com.zenmetor.ubiquitous.api.config.groups.SslValidationGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public class ClientCertificates implements ApiModel {
    /**
     * Defaults to an empty list, so an omitted field passes NotNull. Only a null assigned to the
     * field fails it.
     */
    @NotNull(message = "Certificate is required", groups = SslValidationGroup.class)
    public List<@ValidCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = SslValidationGroup.class) String> certificates = List.of();

    public String key;

    public List<CertificateInfo> certificateObjects;
}
