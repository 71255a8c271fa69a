/*
 * The contract for handling one authentication request alongside an API request.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.api.ApiRequest;
import com.zenmetor.ubiquitous.core.AuthDecision;
import com.zenmetor.ubiquitous.core.AuthRequest;
import com.zenmetor.ubiquitous.core.AuthenticationException;

interface RadiusCallback {

    /**
     * Returns the decision for the request, or throws when authentication cannot be completed.
     */
    AuthDecision handle(final AuthRequest request, final ApiRequest response) throws AuthenticationException;
}
