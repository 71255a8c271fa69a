package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.TenantClient;
import com.zenmetor.ubiquitous.config.ApiCredentials;
import com.zenmetor.ubiquitous.config.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.config.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.model.HttpsTrust;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.constraint.ValidHttpsTrust;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HttpsTrustConnectionValidator implements ConstraintValidator<ValidHttpsTrust, HttpsTrust> {

    private final ApplicationClientService loginTCService;
    private final ApiCredentials loginTCConfiguration;
    private final HttpProxyConfiguration httpProxyConfiguration;

    public HttpsTrustConnectionValidator(ApplicationClientService loginTCService, ApiCredentials loginTCConfiguration, HttpProxyConfiguration httpProxyConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
        this.httpProxyConfiguration = httpProxyConfiguration;
    }

    @Override
    public boolean isValid(HttpsTrust httpsTrust, ConstraintValidatorContext context) {
        Result[] guard = ConstraintValidatorRunner.getGuard();
        if (guard != null) {
            if (httpsTrust == null) {
                return true;
            }
        }

        HttpsTrustConfiguration httpsTrustConfiguration = httpsTrust.toConfiguration();

        TenantClient client = loginTCService.createClient(
            loginTCConfiguration.getApiHost(), loginTCConfiguration.getApiHost(),
            httpProxyConfiguration, httpsTrustConfiguration
        );

        try {
            client.ping();
            return true;
        } catch (IOException | InterruptedException | LoginTCClientException e) {
            context.disableDefaultConstraintViolation();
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
