/*
 * Sends a code the user entered as the bypass code of a new session. PROVIDER builds one only for
 * exactly nine digits: "123456789" matches, while "12345678" and "12345678a" return null.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.AuthenticationRecord;
import com.zenmetor.client.AuthenticationRequest;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.appliance.AuthRequest;

final class BackupCodeFactor extends SessionStrategy {
    static final AuthStrategyProvider<BackupCodeFactor> PROVIDER = (request, entered) -> entered.matches("\\d{9}") ? new BackupCodeFactor(entered) : null;

    private final String code;

    BackupCodeFactor(String code) {
        this.code = code;
    }

    @Override
    AuthenticationRecord createSession(AuthRequest request, LoginTCApplicationClient client)
            throws LoginTCApplicationClientException, InterruptedException {
        final AuthenticationRequest session = sessionRequest(request);
        // The only field added to the common session fields from sessionRequest.
        session.bypasscode = code;
        return client.createSession(session);
    }
}
