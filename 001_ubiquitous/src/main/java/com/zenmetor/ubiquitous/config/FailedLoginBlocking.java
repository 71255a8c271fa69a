/*
 * Holds a RADIUS server's failed-login blocking policy in its API form and copies it field for
 * field to and from the domain FailedLoginConfig. Every field check runs in the CreateGroup2 and
 * UpdateGroup2 validation groups. The class-level ValidBlockPolicy check is applied to the whole
 * object rather than to a single field.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.ValidAttributeName;
import com.zenmetor.ubiquitous.api.config.validation.ValidBlockPolicy;
import com.zenmetor.ubiquitous.api.config.validation.ValidIpAddress;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.FailedLoginConfig;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

@ValidBlockPolicy(groups = { CreateGroup2.class, UpdateGroup2.class })
public class FailedLoginBlocking {

	@NotNull(message = "RADIUS Attribute Name is invalid", groups = { CreateGroup2.class, UpdateGroup2.class })
	@ValidAttributeName(message = "RADIUS Attribute Name is invalid", groups = { CreateGroup2.class, UpdateGroup2.class })
	public String radiusAttributeName;

	// These three counts carry no field-level constraints and are boxed, so they stay null when
	// absent from the request.
	public Integer failedLoginAttempts;
	public Integer blockTimeWindow;
	public Integer blockDuration;

	// Primitive, so an absent value reads as false.
	public boolean ignoreEmptyPassword;

	// Null is rejected, and the list may hold at most 25 entries, each checked as an IPv4 address
	// or CIDR block; an empty list passes.
	@NotNull(message = "IP Address Allow List is invalid", groups = { CreateGroup2.class, UpdateGroup2.class })
	@Size(max = 25, message = "There must be at most 25 IPv4 addresses in the allow list", groups = { CreateGroup2.class, UpdateGroup2.class })
	public List<@ValidIpAddress(message = "The allowed IP address must be a valid IPv4 address or IPv4 CIDR block", groups = { CreateGroup2.class, UpdateGroup2.class }) String> allowedIpAddresses;

	// Builds an instance from explicit values given in constructor order, without running
	// validation.
	public static FailedLoginBlocking with(String radiusAttributeName, Integer failedLoginAttempts, Integer blockTimeWindow, Integer blockDuration, boolean ignoreEmptyPassword, List<String> allowedIpAddresses) {
		final var instance = new FailedLoginBlocking();
		instance.radiusAttributeName = radiusAttributeName;
		instance.failedLoginAttempts = failedLoginAttempts;
		instance.blockTimeWindow = blockTimeWindow;
		instance.blockDuration = blockDuration;
		instance.ignoreEmptyPassword = ignoreEmptyPassword;
		instance.allowedIpAddresses = allowedIpAddresses;
		return instance;
	}

	public static FailedLoginBlocking fromConfiguration(FailedLoginConfig config) {
		final var instance = new FailedLoginBlocking();
		instance.radiusAttributeName = config.getRadiusAttributeName();
		instance.failedLoginAttempts = config.getFailedLoginAttempts();
		instance.blockTimeWindow = config.getBlockTimeWindow();
		instance.blockDuration = config.getBlockDuration();
		instance.ignoreEmptyPassword = config.getIgnoreEmptyPassword();
		instance.allowedIpAddresses = config.getAllowedIpAddresses();
		return instance;
	}

	// Arguments go to FailedLoginConfig in the same order that fromConfiguration reads them, so a
	// round trip keeps each value in its place.
	public FailedLoginConfig toConfiguration() {
		return new FailedLoginConfig(radiusAttributeName, failedLoginAttempts, blockTimeWindow, blockDuration, ignoreEmptyPassword, allowedIpAddresses);
	}
}
