package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraints.ValidPublicKey;
import com.zenmetor.ubiquitous.keys.CertificateDecoder;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.spec.InvalidKeySpecException;

/**
 * Accepts a string only when CertificateDecoder.parsePublicKey returns without throwing
 * IllegalArgumentException or InvalidKeySpecException; unlike the other validators here, null is
 * rejected.
 */
public class PublicKeyValidator implements ConstraintValidator<ValidPublicKey, String> {
    @Override
    @SuppressWarnings("null")
    public boolean isValid(String content, ConstraintValidatorContext context) {
        // Exit early if the value is `null`.
        if (content == null) {
            // Because null fails, this constraint also acts as a required check.
            return false;
        }

        var isValid = false;
        try {
            // The value is valid if the parser accepts it.
            var parser = new CertificateDecoder();
            parser.parsePublicKey(content);
            // This line is reached only if parsing returned normally, and the parsed key is not
            // kept.
            isValid = true;
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            // Ignore
        }
        return isValid;
    }
}
