/*
 * The base for strategies that start a session through the subclass's createSession and then poll
 * it once a second. Polling stops when the state is no longer PENDING or the time limit passes. An
 * APPROVED state gives APPROVED, any other final state gives FAILED, and a timeout gives
 * TIMED_OUT. Client errors and interrupts become AuthenticationException. sessionRequest fills the
 * fields shared by several subclasses.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.AuthenticationRecord;
import com.zenmetor.client.AuthenticationRequest;
import com.zenmetor.client.AuthenticationState;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.UserRef;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;

import java.util.concurrent.TimeUnit;

abstract class SessionStrategy implements AuthStrategy {
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;
    private static final long POLL_INTERVAL_MILLIS = 1000;

    abstract AuthenticationRecord createSession(AuthRequest request, LoginTCApplicationClient client)
            throws LoginTCApplicationClientException, InterruptedException;

    @Override
    public AuthResult authenticate(AuthRequest request, LoginTCApplicationClient client) throws AuthenticationException {
        final Integer timeout = request.getProfile().getServiceConfig().getRequestTimeout();
        // A null timeout means 60 seconds. A timeout of 30 puts the deadline 30 seconds of
        // nanoTime after now, which does not move when the wall clock is changed.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout == null ? DEFAULT_TIMEOUT_SECONDS : timeout);
        try {
            AuthenticationRecord session = createSession(request, client);
            // A session that createSession already returns as not PENDING is decided without
            // polling.
            while (session.state == AuthenticationState.PENDING) {
                // Checked before each sleep, so a poll started just before the deadline can still
                // return APPROVED up to one interval after it.
                if (System.nanoTime() >= deadline) {
                    return AuthResult.TIMED_OUT;
                }
                Thread.sleep(POLL_INTERVAL_MILLIS);
                session = client.getSession(session.id);
            }
            return session.state == AuthenticationState.APPROVED ? AuthResult.APPROVED : AuthResult.FAILED;
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException(e);
        }
    }

    static AuthenticationRequest sessionRequest(AuthRequest request) {
        final AuthenticationRequest session = new AuthenticationRequest();
        session.user = new UserRef();
        session.user.username = request.getUsername();
        // Absent context and absent number challenge are sent as null.
        session.ipAddress = request.getContext().orElse(null);
        session.matchingNumberSuggestion = request.getNumberChallenge().orElse(null);
        // True exactly when a number challenge is present.
        session.pushNumberEnabled = request.getNumberChallenge().isPresent();
        return session;
    }
}
