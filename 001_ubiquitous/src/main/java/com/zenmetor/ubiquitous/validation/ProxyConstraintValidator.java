/*
 * Checks that an HTTP proxy request with a username has a password, either sent in the request or
 * held in the stored configuration given at construction.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.model.HttpProxy;
import com.zenmetor.ubiquitous.model.constraint.ProxyDtoConstraint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

// a proxy username needs a password: the one sent, or else the stored one (HttpProxy.toExistingConfiguration keeps it)
public class ProxyConstraintValidator implements ConstraintValidator<ProxyDtoConstraint, HttpProxy> {
    /**
     * The stored configuration. It is null when the no-argument constructor is used, and then a
     * username without a password always fails.
     */
    private final com.zenmetor.ubiquitous.config.HttpProxy existingHttpProxyConfiguration;

    public ProxyConstraintValidator() {
        this(null);
    }

    public ProxyConstraintValidator(com.zenmetor.ubiquitous.config.HttpProxy existingHttpProxyConfiguration) {
        this.existingHttpProxyConfiguration = existingHttpProxyConfiguration;
    }

    @Override
    public boolean isValid(HttpProxy httpProxy, ConstraintValidatorContext context) {
        // With no username, no password is needed. Any sent password satisfies the check, even an
        // empty string, since only null is tested.
        if (httpProxy.username == null || httpProxy.password != null) {
            return true;
        }
        return existingHttpProxyConfiguration != null && existingHttpProxyConfiguration.getPassword() != null;
    }
}
