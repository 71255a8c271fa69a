/*
 * Converts between the API's authentication mode objects and the domain's endpoint types, in both
 * directions. Jackson picks the concrete subclass from the JSON "type" property, and each subclass
 * turns itself back into a domain endpoint through toConfiguration. The static factory reads the
 * shared DirectoryConfiguration mode before it chooses a subclass.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.zenmetor.ubiquitous.domain.AuthEndpoint;
import com.zenmetor.ubiquitous.domain.ChallengeEndpoint;
import com.zenmetor.ubiquitous.domain.ChallengeInteractiveEndpoint;
import com.zenmetor.ubiquitous.domain.DirectEndpoint;
import com.zenmetor.ubiquitous.domain.IframeEndpoint;

/**
 * The type names DIRECT, CHALLENGE, CHALLENGE_INTERACTIVE and IFRAME map in order to NoneStrategy,
 * ChallengeMode, ChallengeMessages and NoneAuthentication. A new subclass needs an entry here
 * before it can be read from JSON.
 */
@JsonTypeInfo(use = Id.NAME, property = "type")
@JsonSubTypes({ @Type(value = NoneStrategy.class, name = "DIRECT"), @Type(value = ChallengeMode.class, name = "CHALLENGE"), @Type(value = ChallengeMessages.class, name = "CHALLENGE_INTERACTIVE"), @Type(value = NoneAuthentication.class, name = "IFRAME") })
public abstract class AuthenticationMode implements ApiModel {

	// With no mode set, the endpoint is tested against each known subtype in turn, and the first
	// match builds the model. An endpoint of none of the four types ends in
	// IllegalArgumentException.
	public static AuthenticationMode fromConfiguration(AuthEndpoint endpoint) {
		var segment = DirectoryConfiguration.getMode();
		boolean matches = endpoint instanceof DirectEndpoint;

		if (segment == null) {
			if (matches) {
				return NoneStrategy.fromConfiguration((DirectEndpoint) endpoint);
			}

			matches = endpoint instanceof ChallengeEndpoint;
			if (matches) {
				return ChallengeMode.fromConfiguration((ChallengeEndpoint) endpoint);
			}

			matches = endpoint instanceof ChallengeInteractiveEndpoint;
			if (matches) {
				return ChallengeMessages.fromConfiguration((ChallengeInteractiveEndpoint) endpoint);
			}

			matches = endpoint instanceof IframeEndpoint;
		}

		if (!matches) {
			throw new IllegalArgumentException();
		}

		return NoneAuthentication.fromConfiguration((IframeEndpoint) endpoint);
	}

	public abstract AuthEndpoint toConfiguration();

}
