/*
 * JSON view of an address with plain and TLS ports. Only the address goes through the constructor,
 * so Jackson fills port and portTls through their fields, and they stay null when absent.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientPorts implements ConfigEntity {
	@JsonProperty
	public String ipAddress;

	@JsonProperty
	public Integer port;

	@JsonProperty
	public Integer portTls;

	@JsonCreator
	public ClientPorts(@JsonProperty("ipAddress") String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
