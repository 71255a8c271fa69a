/*
 * Serves as the polymorphic JSON form of a connection's certificate-trust settings, with Jackson
 * picking the subtype from the "type" property. fromConfiguration turns a domain trust object into
 * the matching subtype by testing its runtime class, and each subtype's toConfiguration builds the
 * domain object back.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.model.CertificateTrustInfo;
import com.zenmetor.ubiquitous.model.NoEncryptionConfiguration;
import com.zenmetor.ubiquitous.model.SslConfiguration;
import com.zenmetor.ubiquitous.model.StartTlsConfiguration;

import java.time.Instant;
import java.util.TimeZone;

/**
 * Jackson writes and reads a "type" field whose value NONE, SSL or STARTTLS selects the concrete
 * subclass to instantiate.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
	@JsonSubTypes.Type(value = NoEncryptionDto.class, name = "NONE"),
	@JsonSubTypes.Type(value = SslDto.class, name = "SSL"),
	@JsonSubTypes.Type(value = StartTlsDto.class, name = "STARTTLS") })
public abstract class EncryptionDto implements ApiModel {

	public static EncryptionDto fromConfiguration(CertificateTrustInfo trustConf, Instant baseInstant, TimeZone tz) {
		final String mode = DirectoryConfiguration.getMode();

		boolean matches = trustConf instanceof NoEncryptionConfiguration;

		// Only this null-mode branch tests for SslConfiguration and StartTlsConfiguration;
		// otherwise matches keeps the NoEncryptionConfiguration test result.
		if (mode == null) {
			if (matches) {
				return NoEncryptionDto.fromConfiguration((NoEncryptionConfiguration) trustConf);
			}

			matches = trustConf instanceof SslConfiguration;

			if (matches) {
				return SslDto.fromConfiguration((SslConfiguration) trustConf, baseInstant, tz);
			}

			matches = trustConf instanceof StartTlsConfiguration;
		}

		// Input that none of the applied tests matched, including null, throws an
		// IllegalArgumentException.
		if (!matches) {
			throw new IllegalArgumentException();
		}

		return StartTlsDto.fromConfiguration((StartTlsConfiguration) trustConf, baseInstant, tz);
	}

	public abstract CertificateTrustInfo toConfiguration();

}
