/*
 * Port range check: null passes, and any other value must lie between 1 and 65535, so 0 and 65536
 * fail.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.PortConstraint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class PortValidator implements ConstraintValidator<PortConstraint, Integer> {
    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext context) {
        return value == null || (value >= 1 && value <= 65535);
    }
}
