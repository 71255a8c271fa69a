/*
 * JSON body pairing RADIUS server ports, LDAP client ports and NTP settings. Jackson builds it
 * through the annotated constructor, and a property absent from the input arrives as null.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplianceSettings implements ConfigEntity {
	@JsonProperty
	public ServerPorts radius;

	@JsonProperty
	public ClientPorts ldap;

	@JsonProperty
	public NtpSettingsView ntp;

	@JsonCreator
	public ApplianceSettings(@JsonProperty("radius") ServerPorts radius, @JsonProperty("ldap") ClientPorts ldap, @JsonProperty("ntp") NtpSettingsView ntp) {
		this.radius = radius;
		this.ldap = ldap;
		this.ntp = ntp;
	}
}
