/*
 * Host, IP address and fingerprint, carried as JSON under matching property names. The constructor
 * stores its three arguments as given, nulls included.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VerificationDetails implements ConfigEntity {

	@JsonProperty("host")
	public String host;
	
	@JsonProperty("ipAddress")
	public String ipAddress;

	@JsonProperty("fingerprint")
	public String fingerprint;

	public VerificationDetails(
			@JsonProperty("host") final String host,
			@JsonProperty("ipAddress") final String ipAddress,
			@JsonProperty("fingerprint") final String fingerprint) {
		this.host = host;
		this.ipAddress = ipAddress;
		this.fingerprint = fingerprint;
	}

}
