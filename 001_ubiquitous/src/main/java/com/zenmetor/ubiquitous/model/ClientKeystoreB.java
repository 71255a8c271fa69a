/*
 * Holds client keystore material: PEM certificate strings, a key, keystore entries, a password, an
 * alias and parsed certificate views. The certificate and key rules run only when validation is
 * asked for with RadiusKeystoreGroup.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenmetor.ubiquitous.api.model.constraint.KeyRequired;
import com.zenmetor.ubiquitous.api.model.constraint.PemCertificateConstraint;
import com.zenmetor.ubiquitous.api.model.group.RadiusKeystoreGroup;

import java.util.List;

public class ClientKeystoreB implements ConfigEntity {

    /**
     * Each element is checked as an X.509 PEM certificate only under RadiusKeystoreGroup. The
     * default List.of() is immutable, so adding to it throws.
     */
    public List<@PemCertificateConstraint(
        message = "Certificate must be a valid X.509 PEM certificate",
        groups = RadiusKeystoreGroup.class
    ) String> certificates = List.of();

    @KeyRequired(groups = RadiusKeystoreGroup.class)
	public String key;

    /**
     * A lone JSON string is accepted and becomes a one-element list.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
	public List<String> keystore;

	public String password;

	public String alias;

    public List<CertificateInfo> certificateObjects;

}
