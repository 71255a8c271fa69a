/*
 * Checks that a submitted directory configuration points, by its id, at a stored directory entry
 * of the matching kind. isValid looks the id up in the shared UbiquitousConfig. If the id is
 * unknown, or the stored entry has the wrong type, it replaces the default violation with a custom
 * template bound to a property node. The templates come from a static table that decodeMessages
 * fills once when the class loads, so all instances share it.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraints.DirectoryValidation;
import com.zenmetor.ubiquitous.model.DirectoryConfiguration;
import com.zenmetor.ubiquitous.model.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.model.FallbackDirectoryConfig;
import com.zenmetor.ubiquitous.model.RadiusConfiguration;
import com.zenmetor.ubiquitous.model.FallbackDirectory;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ExistingEntityTypeValidator implements ConstraintValidator<DirectoryValidation, DirectoryConfiguration> {

    /**
     * Existing data in the system
     */
    private final UbiquitousConfig configuration;

    public ExistingEntityTypeValidator(final UbiquitousConfig configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean isValid(final DirectoryConfiguration directory, final ConstraintValidatorContext context) {

        // The lookup result is tested with isEmpty before any get call below, so get is only
        // reached when an entry exists.
        final var currentDirectory = this.configuration.findById(directory.id);

        if (currentDirectory.isEmpty()) {

            // Turning off the default violation means only the custom violation built next is
            // reported, not the annotation's own message as well.
            context
                    .disableDefaultConstraintViolation();

            // The unknown-id case uses entries 2 and 3 as template and property node; the
            // type-mismatch case below uses entries 0 and 1.
            context
                    .buildConstraintViolationWithTemplate(messages[2])
                    .addPropertyNode(messages[3])
                    .addConstraintViolation();

            return false;

        }

        // Each flag pairs one request type with the stored type it must meet. For example, an
        // LdapDirectoryConfiguration whose id resolves to a ClientConfig entry leaves all four
        // flags false.
        final boolean validLdap = directory instanceof LdapDirectoryConfiguration
                && currentDirectory.get() instanceof com.zenmetor.ubiquitous.config.LdapDirectory;

        final boolean validFallback = directory instanceof FallbackDirectoryConfig
                && currentDirectory.get() instanceof com.zenmetor.ubiquitous.config.FallbackDirectory;

        final boolean validRadius = directory instanceof RadiusConfiguration
                && currentDirectory.get() instanceof ClientConfig;

        final boolean validRadiusFallback = directory instanceof FallbackDirectory
                && currentDirectory.get() instanceof FallbackDirectoryRef2;

        final boolean valid = validLdap
                || validFallback
                || validRadius
                || validRadiusFallback;

        if (!valid) {

            context
                    .disableDefaultConstraintViolation();

            context
                    .buildConstraintViolationWithTemplate(messages[0])
                    .addPropertyNode(messages[1])
                    .addConstraintViolation();

        }

        // After a mismatch, false is returned together with the custom violation already added to
        // the context.
        return valid;
    }
private static final int[] MASKS = {78, 112, 64, 92, 102, 17, 46};

/**
 * Static fields initialize in textual order, so MASKS is already set when decodeMessages runs
 * here.
 */
private static final String[] messages = decodeMessages();

    private static String[] decodeMessages() {
        final String[] result = new String[4];
        // The index returned by the first segment is where the second segment starts writing, so
        // both fill the one four-slot array in sequence.
        final int count = decodeSegment("", 29, 12, result, 0);
        decodeSegment("", 29, 110, result, count);
        return result;
    }

    /**
     * Decodes the chunks of an encoded segment into {@code result}, starting at {@code start}.
     * Every chunk after the first is preceded by a character holding its length; each character
     * is XOR-ed with the key and a mask cycling over seven values. Returns the next free index.
     */
    private static int decodeSegment(final String data, final int firstLength, final int key, final String[] result, final int start) {
        int count = start;
        int chunkLength = firstLength;
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk;
        // on later passes the same increment steps past the length character.
        int offset = -1;
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The mask index restarts at 0 for every chunk, because index counts within the
                // chunk, not the whole string.
                chars[index] = (char) (chars[index] ^ (key ^ MASKS[index % 7]));
            }
            result[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= data.length()) {
                return count;
            }
            // The character's numeric value is used directly as the next chunk's length.
            chunkLength = data.charAt(offset);
        }
    }}
