package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.DirectConfiguration;
import com.zenmetor.ubiquitous.config.AuthConfiguration;

public class DirectAuth extends AuthFlow {
    public static DirectAuth fromConfiguration(DirectConfiguration configuration) {
        return new DirectAuth();
    }

    @Override
    public AuthConfiguration toConfiguration() {
        return new DirectConfiguration();
    }
}
