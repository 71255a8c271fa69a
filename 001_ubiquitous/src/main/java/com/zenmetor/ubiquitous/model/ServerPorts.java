package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RadiusServer implements ApiModel {
	@JsonProperty
	public String ipAddress;

	@JsonProperty
	public Integer port;

	@JsonProperty
	public Integer portTls;

	@JsonCreator
	public RadiusServer(@JsonProperty("ipAddress") String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
