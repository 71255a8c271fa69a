/*
 * Field constraint backed by RadiusAttributeNameValidator. Application puts it on its IP address
 * attribute name, with its own message, in ApplicationBaseGroup.
 */
package com.zenmetor.ubiquitous.api.model.constraints;

import com.zenmetor.ubiquitous.validation.RadiusAttributeNameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RadiusAttributeNameValidator.class)
public @interface ValidName {
    String message() default "RADIUS Attribute Name is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
