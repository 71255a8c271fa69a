/*
 * JAX-RS resource at the sessions path. POST checks the posted username and password with
 * Appliance.authenticate and answers 204 with a new session cookie, or 401 without one. DELETE
 * answers 204 with an expired session cookie. Each call builds a fresh SessionsHelper from the
 * injected clock and secrets service to make the cookie.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.Credentials;
import com.zenmetor.ubiquitous.a.c.SecretsService;
import com.zenmetor.ubiquitous.a.c.SessionsHelper;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

@Path(value = "sessions")
@ApplicationScoped
public class SessionResource {

    @Inject
    private Appliance appliance;
    @Inject
    private TimeProvider clock;
    @Inject
    private SecretsService secretsService;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response signIn(final Credentials credentials) {
        // A failed check returns 401 with no cookie and no body.
        if (!appliance.authenticate(credentials.username, credentials.password)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        return Response.noContent()
            .cookie(new SessionsHelper(clock, secretsService).newSessionCookie(credentials.username))
            .build();
    }

    @DELETE
    public Response signOut() {
        // Sign-out requires no current session: any caller, signed in or not, gets the expired
        // cookie.
        return Response.noContent()
            .cookie(new SessionsHelper(clock, secretsService).newExpiredSessionCookie())
            .build();
    }
}
