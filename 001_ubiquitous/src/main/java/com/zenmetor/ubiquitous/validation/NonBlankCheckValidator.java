package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.KeyRequired;
import com.zenmetor.ubiquitous.keyloader.PemParser;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class NonBlankCheckValidator implements ConstraintValidator<KeyRequired, String> {
    @Override
    @SuppressWarnings("null")
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Shortcut if the value is null.
        if (value == null) {
            return true;
        }

        // Shortcut if the value is blank/empty...
        if (value.isBlank()) {
            return true;
        }

        // Set up a reference which will do the check...
        var checker = new PemParser();

        return checker.check(value);
    }
}
