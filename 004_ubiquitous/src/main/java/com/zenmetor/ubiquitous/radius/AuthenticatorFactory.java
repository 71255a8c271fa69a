/*
 * Declares how to build a RADIUS callback for each authentication request.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.core.AuthRequest;

public interface AuthenticatorFactory<T extends RadiusCallback> {

    public T create(AuthRequest request, String clientAddress);
}
