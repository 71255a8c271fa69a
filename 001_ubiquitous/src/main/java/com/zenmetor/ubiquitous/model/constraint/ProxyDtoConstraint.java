/*
 * Class-level constraint checked by ProxyConstraintValidator. The check passes when no username is
 * set, when a password is sent, or when the stored proxy configuration has a password.
 */
package com.zenmetor.ubiquitous.model.constraint;

import com.zenmetor.ubiquitous.validation.ProxyConstraintValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ProxyConstraintValidator.class)
public @interface ProxyDtoConstraint {
    String message() default "Password is required with a username";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
