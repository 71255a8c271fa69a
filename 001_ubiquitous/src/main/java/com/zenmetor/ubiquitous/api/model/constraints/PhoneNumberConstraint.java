/*
 * Field constraint whose values PhoneNumberValidator judges. A use can swap the default message or
 * limit the check to chosen validation groups.
 */
package com.zenmetor.ubiquitous.api.model.constraints;

import com.zenmetor.ubiquitous.validation.PhoneNumberValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PhoneNumberValidator.class)
public @interface PhoneNumberConstraint {
    String message() default "Phone number is not valid.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
