/*
 * Accepts an IPv4 address or a DNS-style hostname. A null value passes, so whether a value is
 * required is left to other constraints.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

public class HostnameValidator implements ConstraintValidator<HostnameConstraint, String> {
    /**
     * The lookahead caps the whole name at 253 characters. Each dot-separated label is 1 to 63
     * letters or digits, with hyphens allowed only inside, so "-a.com" and "a-.com" fail.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
            "(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        if (IpAddressValidator.isIpv4Address(value)) {
            return true;
        }
        // a name whose last label is all digits is a malformed IPv4 address, not a hostname
        return HOSTNAME.matcher(value).matches() && !value.substring(value.lastIndexOf('.') + 1).matches("[0-9]+");
    }
}
