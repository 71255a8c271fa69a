/*
 * Lets HostnameValidator check a field or a type use, such as a list element. When the check
 * fails, the reported message is the default below unless the use supplies its own.
 */
package com.zenmetor.ubiquitous.api.model.constraint;

import com.zenmetor.ubiquitous.validation.HostnameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HostnameValidator.class)
public @interface HostnameConstraint {
    String message() default "Host must be a valid hostname or IPv4 address";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
