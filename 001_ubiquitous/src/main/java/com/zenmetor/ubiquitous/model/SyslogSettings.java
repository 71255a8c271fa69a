/*
 * Syslog forwarding settings: host, port, transport and facility, with rules checked under
 * SyslogGroup. fromConfiguration copies a SyslogConfiguration into a new instance that is always
 * marked enabled.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.api.model.constraint.PortConstraint;
import com.zenmetor.ubiquitous.api.model.group.SyslogGroup;
import com.zenmetor.ubiquitous.config.SyslogConfiguration;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

public class SyslogSettings implements ConfigEntity {

	public boolean enabled;

    @NotNull(
        message = "Host is required",
        groups = SyslogGroup.class
    )
    @HostnameConstraint(
        message = "Host must be a valid hostname or IPv4 address",
        groups = SyslogGroup.class
    )
	public String host;

    @PortConstraint(
        message = "Port must be a valid number",
        groups = SyslogGroup.class
    )
	public int port;

    @NotNull(
        message = "Transport is required",
        groups = SyslogGroup.class
    )
    @Pattern(
        regexp = "^(UDP|TCP)$",
        message = "Transport is invalid",
        groups = SyslogGroup.class
    )
	public String transport;

    @NotNull(
        message = "Facility is required",
        groups = SyslogGroup.class
    )
    @Pattern(
        regexp = "^(LOCAL0|LOCAL1|LOCAL2|LOCAL3|LOCAL4|LOCAL5|LOCAL6|LOCAL7)$",
        message = "Facility is invalid",
        groups = SyslogGroup.class
    )
	public String facility;

	public static SyslogSettings fromConfiguration(final SyslogConfiguration configuration) {
		final SyslogSettings settings = new SyslogSettings();
		// A configuration that exists is taken to mean forwarding is on, so enabled is never false
		// on this path.
		settings.enabled = true;
		settings.host = configuration.getHost();
		settings.port = configuration.getPort();
		settings.transport = configuration.getTransport();
		settings.facility = configuration.getFacility();
		return settings;
	}

}
