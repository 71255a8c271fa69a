/*
 * Request body for a server key pair: a common name and a list of subject alternative names. Each
 * one must be a hostname or an IPv4 address, but these checks run only when validation uses
 * KeyPairRequestGroup.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.api.model.group.KeyPairRequestGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class ServerKeyPairRequest implements ConfigEntity {
	@JsonProperty
	@HostnameConstraint(message = "Common Name must be a valid hostname or IPv4 address", groups = KeyPairRequestGroup.class)
	public String commonName;

	/**
	 * The list must be present but may be empty. A null entry passes the element check, because
	 * HostnameValidator accepts null.
	 */
	@JsonProperty
	@NotNull(message = "Subject Alternative Name list is required", groups = KeyPairRequestGroup.class)
	public List<@HostnameConstraint(message = "Subject Alternative Name must be a valid hostname or IPv4 address", groups = KeyPairRequestGroup.class) String> sans;
}
