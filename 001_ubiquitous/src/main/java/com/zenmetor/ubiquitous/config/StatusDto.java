package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.server.ServerStatus;
import com.zenmetor.ubiquitous.server.StatusValue;

public class StatusDto implements ApiModel {
	
	@JsonProperty("network")
	public StatusValue network;
	
	@JsonProperty("credentials")
	public StatusValue credentials;

	@JsonProperty("version")
	public StatusValue version;

	@JsonProperty("hasConfiguration")
	public StatusValue configuration;

	@JsonProperty("application")
	public StatusValue application;

	@JsonProperty("organization")
	public StatusValue organization;

	@JsonProperty("caCertificates")
	public StatusValue caCertificates;

	public static StatusDto from(final ServerStatus status) {
		StatusDto dto = new StatusDto();
		dto.network = status.network;
		dto.credentials = status.credentials;
		dto.version = status.version;
		dto.configuration = status.configuration;
		dto.application = status.application;
		dto.organization = status.organization;
		dto.caCertificates = status.caCertificates;
		return dto;
	}

}
