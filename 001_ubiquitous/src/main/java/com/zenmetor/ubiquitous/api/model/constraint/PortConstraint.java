/*
 * Field constraint that delegates the check to PortValidator. A rejection is reported with the
 * default port message unless the annotation sets another.
 */
package com.zenmetor.ubiquitous.api.model.constraint;

import com.zenmetor.ubiquitous.validation.PortValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PortValidator.class)
public @interface PortConstraint {
    String message() default "Port must be a valid number";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
