package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.ValidHost;
import com.zenmetor.ubiquitous.api.config.validation.ValidPort;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.api.config.groups.LdapSettingsGroup;
import com.zenmetor.ubiquitous.model.ConnectionConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class LdapConnectionDto implements ApiModel {
	
	private static final int DEFAULT_PORT = 389;
	
	private static final int DEFAULT_SSL_PORT = 636;
	
	@NotBlank(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Host is required")
	@ValidHost(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Host must be a valid hostname or IPv4 address")
	public String host;
	
	@ValidPort(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Port must be a valid number")
	public Integer port;
	
	@NotNull(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Connection encryption is required")
	@Valid
	public EncryptionDto encryption;

	public static LdapConnectionDto fromConfiguration(ConnectionConfiguration connectionConf, Instant baseInstant, TimeZone tz) {
		LdapConnectionDto dto = new LdapConnectionDto();
		dto.host = connectionConf.getHost();
		dto.port = connectionConf.getPort();
		dto.encryption = EncryptionDto.fromConfiguration(connectionConf.getEncryption(), baseInstant, tz);
		return dto;
	}
	
	public ConnectionConfiguration toConfiguration() {
		final String mode = DirectoryConfiguration.getMode();

		Integer configPort = port;

		if (configPort == null) {
			final var withSsl = encryption instanceof SslDto;

			if (mode == null) {
				configPort = withSsl ? DEFAULT_SSL_PORT : DEFAULT_PORT;
			} else {
				configPort = withSsl ? 1 : 0;
			}
		}

		return new ConnectionConfiguration(host, configPort, encryption.toConfiguration());
	}

}
