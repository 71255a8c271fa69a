/*
 * Field constraint checked by NameValidator. Null and blank names pass, and a name already used by
 * a different endpoint is rejected.
 */
package com.zenmetor.ubiquitous.model.validation;

import com.zenmetor.ubiquitous.validation.NameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NameValidator.class)
public @interface ValidServerName {
    String message() default "Name is already in use";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
