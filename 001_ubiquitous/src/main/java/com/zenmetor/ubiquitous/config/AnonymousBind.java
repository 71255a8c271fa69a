/*
 * Represents a bind with no credentials. Every conversion builds a fresh
 * AnonymousBindConfiguration, whether it starts from a stored configuration or produces a new or
 * updated one.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.configuration.AnonymousBindConfiguration;
import com.zenmetor.ubiquitous.configuration.BindConfiguration;

public class AnonymousBind extends BindAuthentication {
    public AnonymousBind() {}

    public static AnonymousBind fromConfiguration(AnonymousBindConfiguration configuration) {
        return new AnonymousBind();
    }

    @Override
    public BindConfiguration toNewConfiguration() {
        return new AnonymousBindConfiguration();
    }

    @Override
    public BindConfiguration toExistingConfiguration(BindConfiguration configuration) {
        // The existing configuration is ignored because there is nothing to carry over.
        return new AnonymousBindConfiguration();
    }
}
