/*
 * Field or type-use constraint checked by IpAddressValidator. TYPE_USE lets it mark list elements,
 * and a null value fails, unlike the hostname check.
 */
package com.zenmetor.ubiquitous.model.validation;

import com.zenmetor.ubiquitous.validation.IpAddressValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = IpAddressValidator.class)
public @interface ValidIpAddress {
    String message() default "The IP address must be a valid IPv4 address or IPv4 CIDR block";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
