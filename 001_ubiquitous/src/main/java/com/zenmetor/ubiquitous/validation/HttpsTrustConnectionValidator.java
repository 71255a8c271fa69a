/*
 * Validates HTTPS trust settings by building a client from the configured API host and key, the
 * fixed proxy configuration and the trust settings under test, then pinging it. A successful ping
 * means valid. An I/O, interrupt or client failure adds one violation carrying the root-cause
 * message.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.model.HttpsTrust;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.constraint.ValidHttpsTrust;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HttpsTrustConnectionValidator implements ConstraintValidator<ValidHttpsTrust, HttpsTrust> {

    private final ExchangeFactory loginTCService;
    private final LoginTcConfig loginTCConfiguration;
    /**
     * May be null; passed unchanged to createExchange.
     */
    private final HttpProxy httpProxyConfiguration;

    public HttpsTrustConnectionValidator(ExchangeFactory loginTCService, LoginTcConfig loginTCConfiguration, HttpProxy httpProxyConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
        this.httpProxyConfiguration = httpProxyConfiguration;
    }

    @Override
    public boolean isValid(HttpsTrust httpsTrust, ConstraintValidatorContext context) {
        Result[] guard = ConstraintValidatorRunner.getGuard();
        // A null trust is accepted without a connection only while the shared guard is non-null.
        if (guard != null) {
            if (httpsTrust == null) {
                return true;
            }
        }

        // Converted on every call, so each validation tests the submitted values rather than a
        // stored configuration.
        HttpTrust httpsTrustConfiguration = httpsTrust.toConfiguration();

        LoginTCClient client = loginTCService.createExchange(
            loginTCConfiguration.getApiHost(), loginTCConfiguration.getApiKey().asString(),
            httpProxyConfiguration, httpsTrustConfiguration
        );

        try {
            client.ping();
            return true;
        } catch (IOException | InterruptedException | LoginTCClientException e) {
            context.disableDefaultConstraintViolation();
            // Entry 1 is a one-argument format template filled with the root-cause message; entry
            // 0 names the property that receives the violation.
            String message = String.format(messages[1], ExceptionUtils.getRootCauseMessage(e));
            context
                .buildConstraintViolationWithTemplate(message)
                .addPropertyNode(messages[0])
                .addConstraintViolation();
            return false;
        }
    }

    private static final String[] messages = {
    "",
    ""
};

}
