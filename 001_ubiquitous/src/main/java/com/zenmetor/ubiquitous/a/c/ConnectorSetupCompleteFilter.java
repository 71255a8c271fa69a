/*
 * Answers 409 Conflict for bound resources while the stored configuration holds no login TC value;
 * otherwise the request passes untouched. The configuration store is read on every request rather
 * than the result being cached. Its priority, authorization plus two, places it after the
 * authorization and CSRF filters.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;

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
 * This filter is responsible for ensuring the Connector has been set up.
 */
@Priority(Priorities.AUTHORIZATION + 2)
@ConnectorSetupComplete
@Provider
@ApplicationScoped
public class ConnectorSetupCompleteFilter implements ContainerRequestFilter {
	private static final String conflictMessage;

	static {
		// The message is stored encoded and decoded once on class load
		final char[] chars = "".toCharArray();
		int index = 0;
		do {
			final int key;
			switch (index % 7) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 66;
					break;
				case 4:
					key = 81;
					break;
				case 5:
					key = 8;
					break;
				default:
					key = 78;
					break;
			}
			// Same XOR scheme as the other messages: the seed 25 is combined with a key picked by
			// index modulo 7.
			chars[index] = (char) (chars[index] ^ (25 ^ key));
			index++;
		} while (index < chars.length);
		conflictMessage = new String(chars).intern();
	}

	@Inject
	private ConfigurationStore configurationStore;

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// Only the presence of the value is checked here; its content is not inspected.
		if (configurationStore.getConfig().getLoginTc().isPresent() == false) {
			requestContext.abortWith(
				Response.status(Status.CONFLICT)
					.entity(new MessageResult(conflictMessage))
					.build());
		}
	}
}
