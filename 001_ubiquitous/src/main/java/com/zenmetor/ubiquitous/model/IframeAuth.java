/*
 * Authentication flow with no settings: fromConfiguration ignores its argument, and
 * toConfiguration always returns a new EmptyLdapConfiguration.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.EmptyLdapConfiguration;
import com.zenmetor.ubiquitous.config.Message;

public class IframeAuth extends AuthFlow {
    public static IframeAuth fromConfiguration(final EmptyLdapConfiguration iframeEndpoint) {
        return new IframeAuth();
    }

    @Override
    public Message toConfiguration() {
        return new EmptyLdapConfiguration();
    }
}
