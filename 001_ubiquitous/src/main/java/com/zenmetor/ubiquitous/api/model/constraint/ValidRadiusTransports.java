/*
 * Class-level constraint that gives RadiusTransportValidator the entire annotated object, so it
 * can compare the transport settings with one another.
 */
package com.zenmetor.ubiquitous.api.model.constraint;

import com.zenmetor.ubiquitous.validation.RadiusTransportValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RadiusTransportValidator.class)
public @interface ValidRadiusTransports {
    String message() default "Transports are invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
