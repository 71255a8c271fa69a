/*
 * Class-level Bean Validation constraint checked by LoginTCSettingsValidator, reporting "Settings
 * are invalid" unless another message is given. Groups and payload are the members every
 * constraint annotation must declare.
 */
package com.zenmetor.ubiquitous.model.constraint;

import com.zenmetor.ubiquitous.validation.LoginTCSettingsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = LoginTCSettingsValidator.class)
public @interface ApiValidated {
    String message() default "Settings are invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
