/*
 * Keeps the settings needed to reach the LoginTC API and turns them into a
 * LoginTCApplicationClient by passing them to an ExchangeFactory. It stores the references given
 * to its constructor. Each build call asks the factory again rather than returning a saved client.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.ServiceConfig;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;

final class AuthenticatorBuilder {
    private final ExchangeFactory exchangeFactory;
    private final HttpProxy httpProxy;
    private final HttpTrust httpTrust;
    private final LoginTcConfig loginTcConfig;
    private final ServiceConfig serviceConfig;

    AuthenticatorBuilder(ExchangeFactory exchangeFactory, HttpProxy httpProxy,
            HttpTrust httpTrust,
            LoginTcConfig loginTcConfig, ServiceConfig serviceConfig) {
        this.exchangeFactory = exchangeFactory;
        this.httpProxy = httpProxy;
        this.httpTrust = httpTrust;
        this.loginTcConfig = loginTcConfig;
        this.serviceConfig = serviceConfig;
    }

    /**
     * Takes the API host from LoginTcConfig and the application id and the API key, as a string,
     * from ServiceConfig. The proxy and trust settings are passed on unchanged.
     */
    LoginTCApplicationClient build() {
        return exchangeFactory.createExchange(loginTcConfig.getApiHost(), serviceConfig.getApplicationId(),
                serviceConfig.getApiKey().asString(), httpProxy, httpTrust);
    }
}
