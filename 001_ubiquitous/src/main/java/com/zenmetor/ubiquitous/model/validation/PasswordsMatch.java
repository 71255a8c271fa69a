/*
 * Class-level constraint checked by PasswordsMatchValidator. The validator compares password and
 * passwordConfirmation with Objects.equals, so two nulls count as matching.
 */
package com.zenmetor.ubiquitous.model.validation;

import com.zenmetor.ubiquitous.validation.PasswordsMatchValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PasswordsMatchValidator.class)
public @interface PasswordsMatch {
    String message() default "Password and Password Confirmation do not match.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
