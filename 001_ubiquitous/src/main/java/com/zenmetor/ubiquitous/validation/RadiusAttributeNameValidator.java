/*
 * Accepts a string when it names an attribute in a dictionary that joins the standard RADIUS
 * attributes with the FreeRADIUS ones; null passes, while blank strings fail.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraints.ValidName;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;

public class RadiusAttributeNameValidator implements ConstraintValidator<ValidName, String> {
    /**
     * Built once per class and shared by every validator instance, so each lookup goes through
     * this combined dictionary.
     */
    private static final Dictionary DICTIONARY = Dictionaries.of(
            new StandardDictionary(),
            new FreeRadiusDictionary());

    @Override
    @SuppressWarnings("null")
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Shortcut if the value is null.
        if (value == null) {
            return true;
        }

        // Shortcut if the string is blank.
        if (value.isBlank()) {
            return false;
        }

        // Look up the value in the standard and FreeRADIUS attribute dictionaries...
        var attr = DICTIONARY.getAttributeDefinition(value);

        // A null definition means neither dictionary knows the name, so unknown or misspelled
        // names are rejected.
        if (attr == null) {
            return false;
        }

        return true;
    }
}
