/*
 * Answers 409 Conflict for resources bound by RequiresAppliance while the injected Appliance
 * reports it is not running; otherwise the request continues. The appliance is asked on every
 * request rather than the answer being cached. Its priority, authorization plus three, makes it
 * the last of these request filters, after the authorization, CSRF and setup checks.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.ldap.Appliance;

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
 * This filter rejects the request with a conflict when no appliance is configured.
 */
@Priority(Priorities.AUTHORIZATION + 3)
@RequiresAppliance
@Provider
@ApplicationScoped
public class RequiresApplianceFilter implements ContainerRequestFilter {
	private static final String applianceMessage;

	static {
		// The message is stored encoded and decoded once on class load
		final char[] chars = "".toCharArray();
		int index = 0;
		do {
			final int key;
			switch (index % 7) {
				case 0:
					key = 127;
					break;
				case 1:
					key = 1;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 17;
					break;
				case 4:
					key = 124;
					break;
				case 5:
					key = 81;
					break;
				default:
					key = 65;
					break;
			}
			// The seed 82 is combined with a key chosen by index modulo 7, so the key pattern
			// repeats every seven characters.
			chars[index] = (char) (chars[index] ^ (82 ^ key));
			index++;
		} while (index < chars.length);
		applianceMessage = new String(chars).intern();
	}

	@Inject
	private Appliance appliance;

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		if (appliance.isRunning() == false) {
			// abortWith stops processing, so the resource method is never called while the
			// appliance is down.
			requestContext.abortWith(
				Response.status(Status.CONFLICT)
					.entity(new MessageResult(applianceMessage))
					.build());
		}
	}
}
