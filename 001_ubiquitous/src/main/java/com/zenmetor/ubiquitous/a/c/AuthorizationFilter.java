/*
 * Rejects a request with 401 Unauthorized when no user can be resolved from it. On each call a
 * SessionsHelper is built from the injected clock and secrets service and asked for the request's
 * user. An empty result aborts with a MessageResult carrying the message decoded at class load.
 * The priority sits at the plain authorization level, so this filter runs before the CSRF, setup
 * and appliance filters, which use higher numbers.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.Provider;

/**
 * This filter is responsible for ensuring the request is authorized.
 */
@Priority(Priorities.AUTHORIZATION)
@Authorized
@Provider
@ApplicationScoped
public class AuthorizationFilter implements ContainerRequestFilter {
	private static final String unauthorizedMessage;

	static {
		// The message is stored encoded and decoded once on class load
		final char[] chars = "".toCharArray();
		int index = 0;
		do {
			final int key;
			switch (index % 7) {
				case 0:
					key = 86;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 120;
					break;
				case 4:
					key = 7;
					break;
				case 5:
					key = 103;
					break;
				default:
					key = 102;
					break;
			}
			// Each character is XORed with the seed 10 combined with a key chosen by index modulo
			// 7, so the key pattern repeats every seven characters.
			chars[index] = (char) (chars[index] ^ (10 ^ key));
			index++;
		} while (index < chars.length);
		unauthorizedMessage = new String(chars).intern();
	}

	@Inject
	private TimeProvider clock;

	@Inject
	private SecretsService secretsService;

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// A new helper is built for every request, so this application-scoped filter keeps no
		// session state between calls.
		final SessionsHelper sessionsHelper = new SessionsHelper(clock, secretsService);

		if (sessionsHelper.getUser(requestContext).isEmpty()) {
			// abortWith ends the chain, so the resource method and later request filters don't run
			// for this request.
			requestContext.abortWith(
				Response.status(Status.UNAUTHORIZED)
					.entity(new MessageResult(unauthorizedMessage))
					.build());
		}
	}
}
