/*
 * Checks a user name and password for a request and returns an AuthOutcome. An implementation is
 * enabled unless it overrides isEnabled, and usePrimaryChecksOnly is true when it is disabled.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;

interface Authenticator {
    AuthOutcome authenticate(AuthRequest request, String user, String password) throws AuthenticationException;

    default boolean isEnabled() {
        return true;
    }

    default boolean usePrimaryChecksOnly() {
        return !isEnabled();
    }
}
