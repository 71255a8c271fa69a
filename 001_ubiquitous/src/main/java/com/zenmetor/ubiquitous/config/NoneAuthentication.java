package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.domain.AuthEndpoint;
import com.zenmetor.ubiquitous.domain.IframeEndpoint;

public class NoneAuthentication extends AuthenticationMode {
    public static NoneAuthentication fromConfiguration(final IframeEndpoint iframeEndpoint) {
        return new NoneAuthentication();
    }

    @Override
    public AuthEndpoint toConfiguration() {
        return new IframeEndpoint();
    }
}
