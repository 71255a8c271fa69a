/*
 * Validates IPv4 addresses and IPv4 CIDR blocks. The static isIpv4Address is also used by
 * HostnameValidator.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.model.validation.ValidIpAddress;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

public class IpAddressValidator implements ConstraintValidator<ValidIpAddress, String> {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

    static boolean isIpv4Address(String value) {
        return IPV4.matcher(value).matches();
    }

    // an IPv4 address or an IPv4 CIDR block such as 10.0.0.0/8
    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Unlike HostnameValidator, a null value is invalid here.
        if (value == null) {
            return false;
        }
        int slash = value.indexOf('/');
        if (slash < 0) {
            return isIpv4Address(value);
        }
        return isIpv4Address(value.substring(0, slash)) && value.substring(slash + 1).matches("[0-9]|[12][0-9]|3[0-2]");
    }
}
