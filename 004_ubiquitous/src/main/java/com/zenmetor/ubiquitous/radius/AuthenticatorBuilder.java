package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.ServiceConfig;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;

final class AuthenticatorBuilder {
    private final ExchangeFactory builder;
    private final HttpProxy attributeSettings;
    private final HttpTrust filterSettings;
    private final LoginTcConfig serverSettings;
    private final ServiceConfig credentialSettings;

    AuthenticatorBuilder(ExchangeFactory builder, HttpProxy attributeSettings,
            HttpTrust filterSettings,
            LoginTcConfig serverSettings, ServiceConfig credentialSettings) {
        this.builder = builder;
        this.attributeSettings = attributeSettings;
        this.filterSettings = filterSettings;
        this.serverSettings = serverSettings;
        this.credentialSettings = credentialSettings;
    }

    LoginTCApplicationClient build() {
        return builder.createExchange(serverSettings.getApiHost(), credentialSettings.getApplicationId(),
                credentialSettings.getApiKey().asString(), attributeSettings, filterSettings);
    }
}
