/*
 * Asks the service to deliver a one-time code by SMS or by email. It returns INCONCLUSIVE once the
 * delivery request succeeds, and never APPROVED or FAILED.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.OtpDeliveryRequest;
import com.zenmetor.client.PhoneSelectionRequest;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;

final class SmsFactor implements AuthStrategy {
    /**
     * Letter case is ignored: "SMS" gives an SMS factor, "Email" gives an email factor, and any
     * other entry gives null.
     */
    static final AuthStrategyProvider<SmsFactor> PROVIDER = (request, entered) -> entered.equalsIgnoreCase("sms") ? new SmsFactor(false)
            : entered.equalsIgnoreCase("email") ? new SmsFactor(true) : null;

    private final boolean email;

    SmsFactor(boolean email) {
        this.email = email;
    }

    @Override
    public AuthResult authenticate(AuthRequest request, LoginTCApplicationClient client) throws AuthenticationException {
        try {
            if (email) {
                final OtpDeliveryRequest delivery = new OtpDeliveryRequest();
                delivery.username = request.getUsername();
                delivery.ipAddress = request.getContext().orElse(null);
                client.createDeliverableOtpEmail(delivery);
            } else {
                final PhoneSelectionRequest delivery = new PhoneSelectionRequest();
                delivery.username = request.getUsername();
                delivery.ipAddress = request.getContext().orElse(null);
                // Set only on the SMS request.
                delivery.autoSelect = true;
                client.createDeliverableOtpSms(delivery);
            }
            return AuthResult.INCONCLUSIVE;
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new AuthenticationException(e);
        }
    }
}
