package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.TenantClient;
import com.zenmetor.ubiquitous.config.ApiCredentials;
import com.zenmetor.ubiquitous.config.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.config.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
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

    private final ApplicationClientService loginTCService;
    private final ApiCredentials loginTCConfiguration;
    private final HttpsTrustConfiguration httpsTrustConfiguration;
    private final HttpProxyConfiguration existingHttpProxyConfiguration;

    public HttpProxyConnectionValidator(ApplicationClientService loginTCService, ApiCredentials loginTCConfiguration, HttpsTrustConfiguration httpsTrustConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
        this.httpsTrustConfiguration = httpsTrustConfiguration;
        this.existingHttpProxyConfiguration = null;
    }

    public HttpProxyConnectionValidator(ApplicationClientService loginTCService, ApiCredentials loginTCConfiguration, HttpsTrustConfiguration httpsTrustConfiguration, HttpProxyConfiguration existingHttpProxyConfiguration) {
        this.loginTCService = Objects.requireNonNull(loginTCService);
        this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
        this.httpsTrustConfiguration = httpsTrustConfiguration;
        this.existingHttpProxyConfiguration = existingHttpProxyConfiguration;
    }

    @Override
    public boolean isValid(HttpProxy httpProxy, ConstraintValidatorContext context) {
        Result[] guard = ConstraintValidatorRunner.getGuard();
        if (httpProxy == null) {
            return true;
        }

        HttpProxyConfiguration httpProxyConfiguration = existingHttpProxyConfiguration;

        if (guard != null) {
            if (existingHttpProxyConfiguration == null) {
                httpProxyConfiguration = httpProxy.toNewConfiguration();
            } else {
                httpProxyConfiguration = httpProxy.toExistingConfiguration(existingHttpProxyConfiguration);
            }
        }

        TenantClient client = loginTCService.createClient(
            loginTCConfiguration.getApiHost(), loginTCConfiguration.getApiHost(),
            httpProxyConfiguration, httpsTrustConfiguration
        );

        try {
            client.ping();
            return true;
        } catch (IOException | InterruptedException | LoginTCClientException e) {
            context.disableDefaultConstraintViolation();
            String message = String.format(messages[2], ExceptionUtils.getRootCauseMessage(e));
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
