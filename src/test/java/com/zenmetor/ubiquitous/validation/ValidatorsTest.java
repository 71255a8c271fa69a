package com.zenmetor.ubiquitous.validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.ubiquitous.ldap.TimeProvider;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ValidatorsTest {

    @Test
    void timeZoneMustBeOneTheClockOffers() {
        var validator = new TimeZoneValidator(new TimeProvider() {
            public Instant now() {
                return Instant.EPOCH;
            }

            public TimeZone defaultZone() {
                return TimeZone.getTimeZone("UTC");
            }

            public Set<TimeZone> availableZones() {
                return Set.of(TimeZone.getTimeZone("UTC"), TimeZone.getTimeZone("America/Toronto"));
            }
        });
        assertTrue(validator.isValid("America/Toronto", null));
        assertFalse(validator.isValid("Europe/Paris", null));
        assertFalse(validator.isValid("Mars/Olympus", null));
        assertFalse(validator.isValid(null, null));
    }

    @Test
    void radiusAttributeNameMustBeInTheDictionary() {
        var validator = new RadiusAttributeNameValidator();
        assertTrue(validator.isValid("Filter-Id", null));
        assertTrue(validator.isValid(null, null));
        assertFalse(validator.isValid("No-Such-Attribute", null));
        assertFalse(validator.isValid(" ", null));
    }

    @Test
    void clientAddressIsAnIpv4AddressOrCidrBlock() {
        var validator = new IpAddressValidator();
        assertTrue(validator.isValid("192.168.0.1", null));
        assertTrue(validator.isValid("10.0.0.0/8", null));
        assertTrue(validator.isValid("0.0.0.0/0", null));
        assertFalse(validator.isValid("10.0.0.0/33", null));
        assertFalse(validator.isValid("256.1.1.1", null));
        assertFalse(validator.isValid("10.0.0", null));
        assertFalse(validator.isValid("host.example.com", null));
        assertFalse(validator.isValid(null, null));
    }
}
