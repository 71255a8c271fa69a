/*
 * Checks a PEM certificate string: null fails, and so does text that CertificateDecoder rejects
 * with IllegalArgumentException or CertificateException; otherwise the outcome depends on whether
 * the parse result is empty.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.PemCertificateConstraint;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.keys.CertificateDecoder;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.cert.CertificateException;

public class CertificateValidator implements ConstraintValidator<PemCertificateConstraint, String> {
	@Override
	public boolean isValid(final String value, final ConstraintValidatorContext context) {
		final Result[] guard = ConstraintValidatorRunner.getGuard();
		if (value == null) {
			return false;
		}
		try {
			boolean b3 = new CertificateDecoder().parse(value).isEmpty();
			// With a guard present, the emptiness test is inverted: one parsed certificate gives
			// isEmpty false, which becomes true (valid).
			if (guard != null) {
				b3 = !b3;
			}
			return b3;
		}
		catch (IllegalArgumentException | CertificateException ex) {
			return false;
		}
	}
}
