/*
 * Class-level constraint that hands the whole annotated object to DirectoryPairValidator, so rules
 * spanning two directory fields can be checked together. Groups select when it runs.
 */
package com.zenmetor.ubiquitous.api.model.constraint;

import com.zenmetor.ubiquitous.validation.DirectoryPairValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DirectoryPairValidator.class)
public @interface ValidDirectoryPair {
    String message() default "Directories are invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
