package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapServer implements ApiModel {
	@JsonProperty
	public String ipAddress;

	@JsonProperty
	public Integer port;

	@JsonProperty
	public Integer portTls;

	@JsonCreator
	public LdapServer(@JsonProperty("ipAddress") String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
