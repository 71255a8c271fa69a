/*
 * Class-level constraint checked by HttpsTrustConnectionValidator. RUNTIME retention lets the
 * validation engine find it by reflection on the annotated type.
 */
package com.zenmetor.ubiquitous.model.constraint;

import com.zenmetor.ubiquitous.validation.HttpsTrustConnectionValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HttpsTrustConnectionValidator.class)
public @interface ValidHttpsTrust {
    String message() default "HTTPS trust is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
