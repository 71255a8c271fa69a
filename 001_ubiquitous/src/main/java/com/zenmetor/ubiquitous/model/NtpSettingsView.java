/*
 * NTP settings exchanged as JSON and validated in NtpValidationGroup. Each server is checked as a
 * hostname or IPv4 address, and ValidServerList checks the list as a whole.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.api.model.constraints.ValidServerList;
import com.zenmetor.ubiquitous.api.model.group.NtpValidationGroup;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@ValidServerList(groups = NtpValidationGroup.class)
public class NtpSettingsView implements ConfigEntity {
	@JsonProperty
	@NotNull(message = "Enabled field is required", groups = NtpValidationGroup.class)
	public Boolean enabled;

	@JsonProperty
	@NotNull(message = "Server list is required", groups = NtpValidationGroup.class)
	public List<@HostnameConstraint(message = "Server must be a valid hostname or IPv4 address", groups = NtpValidationGroup.class) String> servers;

	@JsonCreator
	public NtpSettingsView(@JsonProperty(value = "enabled", required = true) boolean enabled, @JsonProperty("servers") List<String> servers) {
		this.enabled = enabled;
		this.servers = servers;
	}
}
