/*
 * Rejects a server name that another configured endpoint already uses. The name is compared with
 * every endpoint returned by UbiquitousConfig.getEndpoints, except the one being edited.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.model.validation.ValidServerName;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

// an endpoint name must not be another endpoint's; no name (or a blank one) gets a generated unique name
public class NameValidator implements ConstraintValidator<ValidServerName, String> {
    private final UbiquitousConfig configuration;
    /**
     * The endpoint being edited, or null when a new endpoint is being created. Skipping it lets an
     * edit keep its own name.
     */
    private final BaseEndpoint endpoint;

    public NameValidator(UbiquitousConfig configuration) {
        this(configuration, null);
    }

    public NameValidator(UbiquitousConfig configuration, BaseEndpoint endpoint) {
        this.configuration = configuration;
        this.endpoint = endpoint;
    }

    @Override
    public boolean isValid(String name, ConstraintValidatorContext context) {
        if (name == null || name.isBlank()) {
            return true;
        }
        // BaseEndpoint equality is by identifier, so the edited endpoint is excluded by its id.
        // With a null endpoint, no entry is skipped. Names compare exactly, so "Main" and "main"
        // are different names.
        return configuration.getEndpoints().stream()
                .filter(other -> !other.equals(endpoint))
                .noneMatch(other -> other.getName().equals(name));
    }
}
