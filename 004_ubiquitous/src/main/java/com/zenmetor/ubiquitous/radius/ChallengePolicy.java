package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;

/**
 * Decides, for a request and user name, whether the challenge step applies. It may fail with
 * AuthenticationException.
 */
interface ChallengePolicy {
    boolean requiresChallenge(AuthRequest request, String username) throws AuthenticationException;
}
