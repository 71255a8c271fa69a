/*
 * Marks a field or type use, such as each entry of a certificate list, for checking by
 * CertificateValidator. When the check rejects it, the X.509 PEM message is reported by default.
 */
package com.zenmetor.ubiquitous.api.model.constraint;

import com.zenmetor.ubiquitous.validation.CertificateValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CertificateValidator.class)
public @interface PemCertificateConstraint {
    String message() default "Certificate must be a valid X.509 PEM certificate";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
