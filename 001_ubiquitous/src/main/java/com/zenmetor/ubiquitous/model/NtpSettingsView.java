package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.ValidHost;
import com.zenmetor.ubiquitous.api.config.validation.ValidNtp;
import com.zenmetor.ubiquitous.api.config.groups.NetworkGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@ValidNtp(groups = NetworkGroup.class)
public class NtpSettings implements ApiModel {
	@JsonProperty
	@NotNull(message = "Enabled field is required", groups = NetworkGroup.class)
	public Boolean enabled;

	@JsonProperty
	@NotNull(message = "Server list is required", groups = NetworkGroup.class)
	public List<@ValidHost(message = "Server must be a valid hostname or IPv4 address", groups = NetworkGroup.class) String> servers;

	@JsonCreator
	public NtpSettings(@JsonProperty("enabled") boolean enabled, @JsonProperty("servers") List<String> servers) {
		this.enabled = enabled;
		this.servers = servers;
	}
}
