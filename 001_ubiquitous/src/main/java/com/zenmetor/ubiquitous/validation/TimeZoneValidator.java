/*
 * Accepts a string only when it equals the ID of one of the zones that
 * TimeProvider.availableZones() returns. A null value, an empty zone list, or any ID that is not
 * an exact match fails.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.ValidTimeZone;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class TimeZoneValidator implements ConstraintValidator<ValidTimeZone, String> {

	private final TimeProvider timeService;

	public TimeZoneValidator(final TimeProvider timeService) {
		this.timeService = timeService;
	}

	@Override
	public boolean isValid(final String value, final ConstraintValidatorContext context) {
		// anyMatch stops at the first zone whose ID matches.
		return this.timeService.availableZones()
				.stream()
				.anyMatch(timeZone -> timeZone.getID().equals(value));
	}
}
