/*
 * Class-level constraint checked by HttpProxyConnectionValidator. RUNTIME retention lets the
 * validation engine find it by reflection on the annotated type.
 */
package com.zenmetor.ubiquitous.model.constraint;

import com.zenmetor.ubiquitous.validation.HttpProxyConnectionValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HttpProxyConnectionValidator.class)
public @interface ValidHttpProxy {
    String message() default "HTTP proxy is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
