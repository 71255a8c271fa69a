/*
 * The UDP transport holds only the shared secret, which is required on create; on update it may be
 * left out to keep the stored one.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;

import jakarta.validation.constraints.NotNull;

public class UdpTransport implements ApiModel {

	@NotNull(message = "Secret is required", groups = CreateGroup2.class)
	@JsonProperty
	public String secret;

}
