package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.ValidHost;
import com.zenmetor.ubiquitous.api.config.groups.HostnameGroup;
import com.zenmetor.ubiquitous.api.config.groups.NetworkGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificateSubject implements ApiModel {
	@JsonProperty
	@ValidHost(message = "Common Name must be a valid hostname or IPv4 address", groups = HostnameGroup.class)
	public String commonName;

	@JsonProperty
	@NotNull(message = "Subject Alternative Name list is required", groups = NetworkGroup.class)
	public List<@ValidHost(message = "Subject Alternative Name must be a valid hostname or IPv4 address", groups = HostnameGroup.class) String> sans;
}
