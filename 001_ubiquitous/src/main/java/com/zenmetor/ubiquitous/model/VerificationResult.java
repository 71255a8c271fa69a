/*
 * JSON view of a verification outcome with seven levels, each a Level value, filled from
 * LevelSettings by from.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.ldap.Level;
import com.zenmetor.ubiquitous.ldap.LevelSettings;

public class VerificationResult implements ConfigEntity {
	
	@JsonProperty("network")
	public Level network;
	
	@JsonProperty("credentials")
	public Level credentials;

	@JsonProperty("version")
	public Level version;

	/**
	 * The JSON key is hasConfiguration while the field is named configuration, so renaming the
	 * field leaves the key unchanged.
	 */
	@JsonProperty("hasConfiguration")
	public Level configuration;

	@JsonProperty("application")
	public Level application;

	@JsonProperty("organization")
	public Level organization;

	@JsonProperty("caCertificates")
	public Level caCertificates;

	/**
	 * Copies level1 through level7, in that order, onto network, credentials, version,
	 * configuration, application, organization and caCertificates. A null status throws
	 * NullPointerException.
	 */
	public static VerificationResult from(final LevelSettings status) {
		VerificationResult dto = new VerificationResult();
		dto.network = status.level1;
		dto.credentials = status.level2;
		dto.version = status.level3;
		dto.configuration = status.level4;
		dto.application = status.level5;
		dto.organization = status.level6;
		dto.caCertificates = status.level7;
		return dto;
	}

}
