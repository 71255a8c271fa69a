/*
 * Validates the transports of a RadiusServer. When ConstraintValidatorRunner.getGuard() returns
 * non-null, a server needs a UDP or TLS transport, and a UDP transport needs a non-empty secret
 * unless an existing RadiusEndpoint already lists clients. Each failure reports one template from
 * the messages table on a named property node.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.ValidRadiusTransports;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.RadiusServer;
import com.zenmetor.ubiquitous.model.UdpSettings;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class RadiusTransportValidator implements ConstraintValidator<ValidRadiusTransports, RadiusServer> {

	/**
	 * Null when the no-argument constructor is used, which means the secret check is always
	 * applied.
	 */
	private final RadiusEndpoint existingRadiusEndpointConfiguration;

	public RadiusTransportValidator() {
		this.existingRadiusEndpointConfiguration = null;
	}

	/**
	 * May receive null, which behaves like the no-argument constructor.
	 */
	public RadiusTransportValidator(final RadiusEndpoint existingRadiusEndpointConfiguration) {
		this.existingRadiusEndpointConfiguration = existingRadiusEndpointConfiguration;
	}

	/**
	 * Filled once by the static block below; isValid uses entries 0 and 2 as property node names
	 * and 1 and 3 as templates.
	 */
	private static final String[] messages;
	static {
		// Decodes the obfuscated string table
		String[] decoded = new String[4];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char segmentLength = '\u0015';
		int position = -1;
		int seed = 120;
		boolean lastSource = false;
		while (true) {
			position++;
			char[] chars = source.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0: {
					key = 31;
					break;
				}
				case 1: {
					key = 14;
					break;
				}
				case 2: {
					key = 52;
					break;
				}
				case 3: {
					key = 43;
					break;
				}
				case 4: {
					key = 119;
					break;
				}
				case 5: {
					key = 121;
					break;
				}
				default: {
					key = 64;
					break;
				}
				}
				chars[index] = (char)(chars[index] ^ (seed ^ key));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < sourceLength) {
				segmentLength = source.charAt(position);
				continue;
			}
			if (lastSource) {
				break;
			}
			source = "";
			sourceLength = "".length();
			segmentLength = '\n';
			position = -1;
			seed = 8;
			lastSource = true;
		}
		messages = decoded;
	}
	
	@Override
	public boolean isValid(RadiusServer value, ConstraintValidatorContext context) {
		final Result[] guard = ConstraintValidatorRunner.getGuard();
		if (guard != null) {
			if (value.transports != null && (value.transports.udp != null || value.transports.tls != null)) {
				// An existing endpoint with a non-empty client list bypasses the secret
				// requirement entirely.
				if (this.existingRadiusEndpointConfiguration != null
						&& !this.existingRadiusEndpointConfiguration.getClient().getClients().isEmpty()) {
					return true;
				}
				UdpSettings udp = value.transports.udp;
				// A TLS-only transport passes without any secret check.
				if (udp == null) {
					return true;
				}
				// A null or empty secret, for example "", falls through to the failure below.
				if (udp.secret != null && !value.transports.udp.secret.isEmpty()) {
					return true;
				}
				context.disableDefaultConstraintViolation();
				context.buildConstraintViolationWithTemplate(RadiusTransportValidator.messages[1]).addPropertyNode(RadiusTransportValidator.messages[0]).addConstraintViolation();
				return false;
			}
			// There is no transport at all, or both udp and tls are null; the default violation is
			// dropped before the shared failure below.
			context.disableDefaultConstraintViolation();
		}
		// Reached when transports is missing, and also when no guard is in effect; in every case
		// the result is false.
		context.buildConstraintViolationWithTemplate(RadiusTransportValidator.messages[3]).addPropertyNode(RadiusTransportValidator.messages[2]).addConstraintViolation();
		return false;
	}
}
