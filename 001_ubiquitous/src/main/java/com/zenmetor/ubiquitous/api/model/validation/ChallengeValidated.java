/*
 * Class-level constraint checked by ChallengeGroupsValidator, which is given the whole annotated
 * object. Its default message requires the LDAP directory to be of an LDAP or LDAP fallback type.
 */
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
    String message() default "LDAP directory must be an LDAP or LDAP fallback directory";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
