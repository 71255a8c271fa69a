/*
 * Authentication mode with no fields that maps to and from a DirectEndpoint, each conversion
 * creating a fresh instance.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.domain.AuthEndpoint;
import com.zenmetor.ubiquitous.domain.DirectEndpoint;

public class NoneStrategy extends AuthenticationMode {
    public static NoneStrategy fromConfiguration(final DirectEndpoint directEndpoint) {
        return new NoneStrategy();
    }

    @Override
    public AuthEndpoint toConfiguration() {
        return new DirectEndpoint();
    }
}
