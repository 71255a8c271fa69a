/*
 * Class-level constraint that hands the whole object to LockoutPolicyValidator, so the policy's
 * settings can be checked against each other. It reports the failed login message by default.
 */
package com.zenmetor.ubiquitous.api.model.constraints;

import com.zenmetor.ubiquitous.validation.LockoutPolicyValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = LockoutPolicyValidator.class)
public @interface ValidLockoutPolicy {
    String message() default "Failed login policy is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
