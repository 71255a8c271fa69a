/*
 * Builds an AuthStrategy of type T for one request and user name.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;

public interface AuthStrategyProvider<T extends AuthStrategy> {
    T create(AuthRequest request, String user);
}
