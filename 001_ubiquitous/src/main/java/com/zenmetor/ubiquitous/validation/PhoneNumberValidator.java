/*
 * Checks that a string parses against the region for calling code 1 as a number libphonenumber
 * considers valid, and reports one fixed message when it does not. Null and empty strings pass,
 * which leaves presence checks to other constraints. isPhoneNumberValid is public and static, so
 * it can be called without a validation context.
 */
package com.zenmetor.ubiquitous.validation;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenmetor.ubiquitous.api.model.constraints.PhoneNumberConstraint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class PhoneNumberValidator implements ConstraintValidator<PhoneNumberConstraint, String> {
    private static final String message;

    // Decodes the XOR-masked string.
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 15;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 5;
                    break;
                case 4:
                    mask = 35;
                    break;
                case 5:
                    mask = 61;
                    break;
                default:
                    mask = 35;
                    break;
            }
            // The XOR key for each position is 7 combined with a mask chosen by index mod 7; for
            // example, index 8 uses mask 61, giving 7 ^ 61 = 58.
            chars[index] = (char) (chars[index] ^ (7 ^ mask));
            index++;
        } while (index < chars.length);
        message = new String(chars).intern();
    }

    @Override
    @SuppressWarnings("null")
    public boolean isValid(String phoneNumber, ConstraintValidatorContext context) {
        // Short-circuit if the value is null.
        if (phoneNumber == null) {
            return true;
        }

        // Short-circuit if the value is empty.
        if (phoneNumber.isEmpty()) {
            return true;
        }

        // Return early if the value is valid.
        var valid = isPhoneNumberValid(phoneNumber);
        if (valid) {
            return true;
        }

        // Disabling the default violation replaces the annotation's own message with the decoded
        // one, so exactly one violation is reported.
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        var phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // Numbers are parsed against the region of country code 1.
            var region = phoneNumberUtil.getRegionCodeForCountryCode(1);
            // Text without a leading + and country code is read as belonging to this region; text
            // that cannot be read as a number at all throws NumberParseException, which becomes
            // false below.
            var number = phoneNumberUtil.parse(phoneNumber, region);
            return phoneNumberUtil.isValidNumber(number);
        } catch (NumberParseException e) {
            return false;
        }
    }
}
