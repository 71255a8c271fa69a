/*
 * Field constraint whose values PublicKeyValidator checks. It reports the public key message
 * unless a use overrides it.
 */
package com.zenmetor.ubiquitous.api.model.constraints;

import com.zenmetor.ubiquitous.validation.PublicKeyValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PublicKeyValidator.class)
public @interface ValidPublicKey {
    String message() default "Key must be a valid public key";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
