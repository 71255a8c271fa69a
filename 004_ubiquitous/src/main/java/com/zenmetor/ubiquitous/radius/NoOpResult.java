/*
 * Creates a session with only the common fields and no code attached. Its own PROVIDER always
 * returns null; the PasswordFactor and PushFactor providers create instances.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.AuthenticationRecord;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.appliance.AuthRequest;

final class NoOpResult extends SessionStrategy {
    static final AuthStrategyProvider<NoOpResult> PROVIDER = (request, entered) -> null;

    @Override
    AuthenticationRecord createSession(AuthRequest request, LoginTCApplicationClient client)
            throws LoginTCApplicationClientException, InterruptedException {
        return client.createSession(sessionRequest(request));
    }
}
