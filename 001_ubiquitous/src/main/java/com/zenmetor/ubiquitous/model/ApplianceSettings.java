package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ExternalServices implements ApiModel {
	@JsonProperty
	public RadiusServer radius;

	@JsonProperty
	public LdapServer ldap;

	@JsonProperty
	public NtpSettings ntp;

	@JsonCreator
	public ExternalServices(@JsonProperty("radius") RadiusServer radius, @JsonProperty("ldap") LdapServer ldap, @JsonProperty("ntp") NtpSettings ntp) {
		this.radius = radius;
		this.ldap = ldap;
		this.ntp = ntp;
	}
}
