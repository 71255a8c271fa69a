/*
 * Class-level constraint checked by UniqueNameValidator. That validator compares the clients lists
 * of endpoints of the same kind; it does not compare names.
 */
package com.zenmetor.ubiquitous.model.validation;

import com.zenmetor.ubiquitous.validation.UniqueNameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = UniqueNameValidator.class)
public @interface ValidRadiusServer {
    String message() default "IP address is already used by another endpoint";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
