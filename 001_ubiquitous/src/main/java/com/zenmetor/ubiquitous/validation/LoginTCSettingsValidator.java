/*
 * Checks a whole AppConfig at class level. It builds a client from the API host and key plus the
 * proxy and trust derived from the settings, then asks for the organization, and only a successful
 * call is valid. A client error yields one fixed violation. An I/O or interrupt failure yields a
 * detailed message on a fixed property and on the proxy and trust properties that are set.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.model.AppConfig;
import com.zenmetor.ubiquitous.model.HttpProxy;
import com.zenmetor.ubiquitous.model.HttpsTrust;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.constraint.ApiValidated;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;

public class LoginTCSettingsValidator implements ConstraintValidator<ApiValidated, AppConfig> {

    private final ExchangeFactory loginTCService;

    public LoginTCSettingsValidator(ExchangeFactory loginTCService) {
        this.loginTCService = loginTCService;
    }

    @Override
    public boolean isValid(AppConfig appConfig, ConstraintValidatorContext context) {
        Result[] guard = ConstraintValidatorRunner.getGuard();
        // appConfig and its settings must be non-null, because reading these fields dereferences
        // both.
        HttpProxy httpProxy = appConfig.settings.httpProxy;
        HttpsTrust httpsTrust = appConfig.settings.httpsTrust;

        com.zenmetor.ubiquitous.config.HttpProxy proxyConfig;
        // While the guard is non-null, an absent proxy or trust becomes a null configuration
        // passed to createExchange.
        if (guard != null) {
            proxyConfig = httpProxy == null ? null : httpProxy.toNewConfiguration();
        } else {
            proxyConfig = httpProxy.toNewConfiguration();
        }

        com.zenmetor.ubiquitous.config.HttpTrust trustConfig;
        if (guard != null) {
            trustConfig = httpsTrust == null ? null : httpsTrust.toConfiguration();
        } else {
            trustConfig = httpsTrust.toConfiguration();
        }

        LoginTCClient client = loginTCService.createExchange(
            appConfig.logintc.apiHost, appConfig.logintc.apiKey,
            proxyConfig, trustConfig
        );

        try {
            client.getOrganization();
            return true;
        } catch (LoginTCClientException e) {
            context.disableDefaultConstraintViolation();
            context
                .buildConstraintViolationWithTemplate(messages[2])
                .addPropertyNode(messages[4])
                .addConstraintViolation();
            return false;
        } catch (IOException | InterruptedException e) {
            context.disableDefaultConstraintViolation();
            String detail;
            if (guard != null) {
                // Example: an IOException with message "Connection refused" gives that text; one
                // with a null message gives its toString, "java.io.IOException".
                detail = e.getMessage() != null ? e.getMessage() : e.toString();
            } else {
                detail = e.toString();
            }
            // Entry 1 is a one-argument format template; entry 5 names the property that always
            // receives it.
            String message = String.format(messages[1], detail);
            context
                .buildConstraintViolationWithTemplate(message)
                .addPropertyNode(messages[5])
                .addConstraintViolation();
            // The properties named by entries 6 and 0 receive the message only when a proxy is
            // configured.
            if (guard != null) {
                if (httpProxy != null) {
                    context
                        .buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(messages[6])
                        .addConstraintViolation();
                    context
                        .buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(messages[0])
                        .addConstraintViolation();
                }
            } else {
                context
                    .buildConstraintViolationWithTemplate(message)
                    .addPropertyNode(messages[0])
                    .addConstraintViolation();
            }
            // Likewise, entry 3 receives it only when trust settings are present.
            if (httpsTrust != null) {
                context
                    .buildConstraintViolationWithTemplate(message)
                    .addPropertyNode(messages[3])
                    .addConstraintViolation();
            }
            return false;
        }
    }

    /**
     * Entries 0, 3, 4, 5 and 6 are property node names; 1 is a one-argument template and 2 a fixed
     * template.
     */
    private static final String[] messages = {
    "",
    "",
    "",
    "",
    "",
    "",
    ""
};
}
