package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.configuration.AnonymousBindConfiguration;
import com.zenmetor.ubiquitous.configuration.BindConfiguration;

public class AnonymousBind extends BindDetails {

    public static AnonymousBind fromConfiguration(AnonymousBindConfiguration configuration) {
        return new AnonymousBind();
    }

    @Override
    public BindConfiguration toNewConfiguration() {
        return new AnonymousBindConfiguration();
    }

    @Override
    public BindConfiguration toExistingConfiguration(BindConfiguration clone) {
        return new AnonymousBindConfiguration();
    }
}
