/*
 * Class-level constraint whose validator, ExistingEntityTypeValidator, is applied to the whole
 * annotated object when one of its listed groups is validated.
 */
package com.zenmetor.ubiquitous.api.model.constraints;

import com.zenmetor.ubiquitous.validation.ExistingEntityTypeValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ExistingEntityTypeValidator.class)
public @interface DirectoryValidation {
    String message() default "Directory is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
