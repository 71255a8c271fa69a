package com.zenmetor.ubiquitous.api.model.validation;

import com.zenmetor.ubiquitous.validation.ChallengeGroupsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ChallengeGroupsValidator.class)
public @interface ChallengeValidated {
    String message() default "A group cannot be both a challenge group and a bypass group";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
