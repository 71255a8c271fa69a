/*
 * Carries an LDAP host, port and transport security setting between JSON and HostConfiguration,
 * filling in a port on the way back when none is given.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.api.model.constraint.PortConstraint;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.HostConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class LdapConnection implements ConfigEntity {
	
	private static final int DEFAULT_PORT = 389;
	
	private static final int DEFAULT_SSL_PORT = 636;
	
	@NotBlank(groups = { CreateChecks.class, ConnectionGroup.class }, message = "Host is required")
	@HostnameConstraint(groups = { CreateChecks.class, ConnectionGroup.class }, message = "Host must be a valid hostname or IPv4 address")
	public String host;
	
	@PortConstraint(groups = { CreateChecks.class, ConnectionGroup.class }, message = "Port must be a valid number")
	public Integer port;
	
	@NotNull(groups = { CreateChecks.class, ConnectionGroup.class }, message = "Connection encryption is required")
	@Valid
	public TransportSecurity encryption;

	public static LdapConnection fromConfiguration(HostConfiguration connectionConf, Instant baseInstant, TimeZone tz) {
		LdapConnection dto = new LdapConnection();
		dto.host = connectionConf.getHost();
		// Copied unchanged, with no default applied.
		dto.port = connectionConf.getPort();
		dto.encryption = TransportSecurity.fromConfiguration(connectionConf.getEncryption(), baseInstant, tz);
		return dto;
	}
	
	public HostConfiguration toConfiguration() {
		final String mode = DirectoryConfiguration.getMode();

		Integer configPort = port;

		// Default port rule: with no mode set, SslSecurity gives 636 and any other encryption
		// gives 389; with a mode set, the values are 1 and 0. For example, port null with
		// SslSecurity and no mode gives 636.
		if (configPort == null) {
			final var withSsl = encryption instanceof SslSecurity;

			if (mode == null) {
				configPort = withSsl ? DEFAULT_SSL_PORT : DEFAULT_PORT;
			} else {
				configPort = withSsl ? 1 : 0;
			}
		}

		// encryption must be non-null, or this call throws NullPointerException.
		return new HostConfiguration(host, configPort, encryption.toConfiguration());
	}

}
