/*
 * Validates a RadiusServer2 configuration as a Jakarta Bean Validation constraint. It requires a
 * non-empty UDP secret unless the endpoint has no UDP transport, or an injected existing
 * configuration already holds one. Violation message templates and property node names come from a
 * static array that the static initializer fills once, at class load.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.RadiusServer2;
import com.zenmetor.ubiquitous.api.config.constraints.ValidRadiusEndpoint;
import com.zenmetor.ubiquitous.configuration.LdapDirectoryConfiguration;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class RadiusEndpointValidator implements ConstraintValidator<ValidRadiusEndpoint, RadiusServer2>
{


	/**
	 * Null when built by the no-argument constructor, which turns off the existing-secret shortcut
	 * in isValid.
	 */
	private final LdapDirectoryConfiguration existingRadiusEndpointConfiguration;

	public RadiusEndpointValidator ( final LdapDirectoryConfiguration existingRadiusEndpointConfiguration ) {
		this.existingRadiusEndpointConfiguration = existingRadiusEndpointConfiguration;
	}

	public RadiusEndpointValidator ( ) {
		this.existingRadiusEndpointConfiguration = null;
	}

	@Override
	public boolean isValid ( final RadiusServer2 config, final ConstraintValidatorContext context ) {
		// Without validation hooks, every transport check is skipped and the generic violation
		// below is added while the default violation stays enabled.
		if ( ValidatorRunner.getValidationHooks() != null ) {
			if ( config.transports != null && ( config.transports.udp != null || config.transports.tls != null ) ) {
				// an existing endpoint that already has a UDP secret does not need a new one
				if ( this.existingRadiusEndpointConfiguration != null && !this.existingRadiusEndpointConfiguration.getTransports().getUdp().getSecret().isEmpty() ) {
					return true;
				}
				// A TLS-only endpoint passes, since only the UDP transport carries a secret here.
				if ( config.transports.udp == null ) {
					return true;
				}
				if ( config.transports.udp.secret != null && !config.transports.udp.secret.isEmpty() ) {
					return true;
				}
				context.disableDefaultConstraintViolation();
				context.buildConstraintViolationWithTemplate( RadiusEndpointValidator.messages[2] ).addPropertyNode( RadiusEndpointValidator.messages[3] ).addConstraintViolation();
				return false;
			}
			// Reached when hooks exist but neither UDP nor TLS is configured, so the generic
			// violation replaces the default one.
			context.disableDefaultConstraintViolation();
		}
		// Index 1 is the template and index 0 the property node, matching how indices 2 and 3 pair
		// up for the missing-secret case.
		context.buildConstraintViolationWithTemplate( RadiusEndpointValidator.messages[1] ).addPropertyNode( RadiusEndpointValidator.messages[0] ).addConstraintViolation();
		return false;
	}

	static {
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char segmentLength = 10;
		int position = -1;
		int mask = 125;
		int stage = -1;
		// Each segment is preceded by one char giving its length; a pass decodes one segment into
		// the next slot of decoded, then reads the following length char.
		for(;;)
		{
			position = position + 1;
			String segment = encoded.substring(position, position + segmentLength);
			char[] chars = segment.toCharArray();
			int charCount = chars.length;
			int i = 0;
			// the first character is decoded before the length is checked
			do
			{
				int key;
				switch ( (byte)( i % 7 ) )
				{
					case 0: key = 118; break;
					case 1: key = 21; break;
					case 2: key = 107; break;
					case 3: key = 21; break;
					case 4: key = 37; break;
					case 5: key = 108; break;
					default: key = 75; break;
				}
				// The key cycles through seven values by character index and is XORed with the
				// current mask; i++ advances only after chars[i] is read.
				chars[i] = (char)(chars[i++] ^ (key ^ mask));
			}
			while ( charCount > i );
			String value = (new String(chars)).intern();
			switch (stage)
			{
				case 0:
					decoded[count++] = value;
					position = position + segmentLength;
					if (position < length)
					{
						segmentLength = encoded.charAt(position);
						continue;
					}
					break;
				default:
					decoded[count++] = value;
					position = position + segmentLength;
					if (position < length)
					{
						segmentLength = encoded.charAt(position);
						continue;
					}
					// When the first string runs out (stage -1), decoding restarts on a second
					// string with mask 76 and stage 0, whose end breaks the loop.
					encoded = "";
					length = encoded.length();
					segmentLength = '\u0012';
					position = -1;
					mask = 76;
					stage = 0;
					continue;
			}
			break;
		}
		// The order of decoding fixes the indices that isValid uses.
		messages = decoded;
	}

	private static final String[] messages;
}
