/*
 * Starts the session with a phone-call request and inherits polling and the result mapping from
 * SessionStrategy. PROVIDER matches "call" in any letter case.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.AuthenticationRecord;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.UserLocaleRequest;
import com.zenmetor.ubiquitous.appliance.AuthRequest;

final class VoiceFactor extends SessionStrategy {
    static final AuthStrategyProvider<VoiceFactor> PROVIDER = (request, entered) -> entered.equalsIgnoreCase("call") ? new VoiceFactor() : null;

    @Override
    AuthenticationRecord createSession(AuthRequest request, LoginTCApplicationClient client)
            throws LoginTCApplicationClientException, InterruptedException {
        // Built without sessionRequest, so only the user name and the optional IP address are
        // sent, and no number challenge.
        final UserLocaleRequest call = new UserLocaleRequest();
        call.username = request.getUsername();
        call.ipAddress = request.getContext().orElse(null);
        return client.createSessionPhoneCall(call);
    }
}
