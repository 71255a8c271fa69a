/*
 * Checks that a password request's password and its confirmation are equal.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.model.PasswordRequest;
import com.zenmetor.ubiquitous.model.validation.PasswordsMatch;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

public class PasswordsMatchValidator implements ConstraintValidator<PasswordsMatch, PasswordRequest> {
    @Override
    public boolean isValid(PasswordRequest value, ConstraintValidatorContext context) {
        // Objects.equals treats two nulls as a match and exactly one null as a mismatch. A null
        // request throws NullPointerException.
        return Objects.equals(value.password, value.passwordConfirmation);
    }
}
