/*
 * Sends a one-time code in the otp field of a new session. PROVIDER accepts exactly six digits,
 * such as "123456", and returns null otherwise. The constructor takes any string, and other
 * providers call it directly with their own length rules.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.AuthenticationRecord;
import com.zenmetor.client.AuthenticationRequest;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.appliance.AuthRequest;

final class OtpFactor extends SessionStrategy {
    static final AuthStrategyProvider<OtpFactor> PROVIDER = (request, entered) -> entered.matches("\\d{6}") ? new OtpFactor(entered) : null;

    private final String otp;

    OtpFactor(String otp) {
        this.otp = otp;
    }

    @Override
    AuthenticationRecord createSession(AuthRequest request, LoginTCApplicationClient client)
            throws LoginTCApplicationClientException, InterruptedException {
        final AuthenticationRequest session = sessionRequest(request);
        session.otp = otp;
        return client.createSession(session);
    }
}
