/*
 * Validates an HTTP proxy setting by building a client through ExchangeFactory from the configured
 * API host and key, the proxy under test and the trust settings, then pinging it. A successful
 * ping means valid. An I/O, interrupt or client failure adds the root-cause message as a violation
 * on two properties. The four-argument constructor merges the submitted proxy into an existing
 * configuration instead of building a new one.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.model.HttpProxy;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.constraint.ValidHttpProxy;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HttpProxyConnectionValidator implements ConstraintValidator<ValidHttpProxy, HttpProxy> {

    private final ExchangeFactory loginTCService;
    private final LoginTcConfig loginTCConfiguration;
    private final HttpTrust httpsTrustConfiguration;
    /**
     * Null when built with the three-argument constructor, which makes isValid build a fresh
     * configuration from the submitted values.
     */
    private final com.zenmetor.ubiquitous.config.HttpProxy existingHttpProxyConfiguration;

    public HttpProxyConnectionValidator(ExchangeFactory loginTCService, LoginTcConfig loginTCConfiguration, HttpTrust httpsTrustConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
        // Not null-checked; passed unchanged to createExchange.
        this.httpsTrustConfiguration = httpsTrustConfiguration;
        this.existingHttpProxyConfiguration = null;
    }

    public HttpProxyConnectionValidator(ExchangeFactory loginTCService, LoginTcConfig loginTCConfiguration, HttpTrust httpsTrustConfiguration, com.zenmetor.ubiquitous.config.HttpProxy existingHttpProxyConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
        this.httpsTrustConfiguration = httpsTrustConfiguration;
        this.existingHttpProxyConfiguration = existingHttpProxyConfiguration;
    }

    @Override
    public boolean isValid(HttpProxy httpProxy, ConstraintValidatorContext context) {
        Result[] guard = ConstraintValidatorRunner.getGuard();
        // Null proxies pass without any connection attempt.
        if (httpProxy == null) {
            return true;
        }

        com.zenmetor.ubiquitous.config.HttpProxy httpProxyConfiguration = existingHttpProxyConfiguration;

        if (guard != null) {
            if (existingHttpProxyConfiguration == null) {
                httpProxyConfiguration = httpProxy.toNewConfiguration();
            } else {
                httpProxyConfiguration = httpProxy.toExistingConfiguration(existingHttpProxyConfiguration);
            }
        }

        // Each call builds a new client and makes a network round trip in ping.
        LoginTCClient client = loginTCService.createExchange(
            loginTCConfiguration.getApiHost(), loginTCConfiguration.getApiKey().asString(),
            httpProxyConfiguration, httpsTrustConfiguration
        );

        try {
            client.ping();
            return true;
        } catch (IOException | InterruptedException | LoginTCClientException e) {
            context.disableDefaultConstraintViolation();
            // Entry 2 is a one-argument format template, and the root-cause message fills it.
            String message = String.format(messages[2], ExceptionUtils.getRootCauseMessage(e));
            // The same message is attached once per property named by entries 0 and 1.
            Set.of(messages[0], messages[1]).forEach(s -> context
                .buildConstraintViolationWithTemplate(message)
                .addPropertyNode(s)
                .addConstraintViolation());
            return false;
        }
    }

    private static final String[] messages = {
    "",
    "",
    ""
};

}
