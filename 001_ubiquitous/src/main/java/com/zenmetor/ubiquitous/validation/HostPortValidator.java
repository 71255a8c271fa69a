/*
 * Bean Validation check that stops two RADIUS directories from sharing a host and port. For a
 * RadiusDirectory request it streams the stored settings and keeps the RadiusConfiguration2
 * entries other than the one being edited. It then looks for one with the same host, ignoring
 * case, and the same port. A hit yields the same violation on two properties and a false result,
 * while requests of any other subtype pass. Message and property names come from a table built
 * once at class load.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.config.constraints.OnCreate;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration;
import com.zenmetor.ubiquitous.config.RadiusDirectory;
import com.zenmetor.ubiquitous.settings.AppConfigSet;
import com.zenmetor.ubiquitous.settings.DirectoryConfig;
import com.zenmetor.ubiquitous.settings.RadiusConfiguration2;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

/**
 * Ensures that only one directory per unique hostname:port is configured.
 *
 */
public class HostPortValidator implements ConstraintValidator<OnCreate, DirectoryConfiguration> {

    private final AppConfigSet configuration;
    /**
     * The stored entry being edited, if any, is skipped when searching for clashes so that it does
     * not conflict with itself. It is null when built with the one-argument constructor.
     */
    private final DirectoryConfig currentDirectoryConfiguration;

    public HostPortValidator(AppConfigSet configuration, DirectoryConfig currentDirectoryConfiguration) {
        this.configuration = Objects.requireNonNull(configuration);
        this.currentDirectoryConfiguration = Objects.requireNonNull(currentDirectoryConfiguration);
    }

    /**
     * With no current entry, the exclusion filter below compares each stored entry with null.
     */
    public HostPortValidator(AppConfigSet configuration) {
        this.configuration = Objects.requireNonNull(configuration);
        this.currentDirectoryConfiguration = null;
    }

    @Override
    public boolean isValid(DirectoryConfiguration directory, ConstraintValidatorContext context) {
        var hooks = ValidatorRunner.getValidationHooks();
        // Only RADIUS requests are checked; any other DirectoryConfiguration subtype is accepted
        // further down.
        var valid = directory instanceof RadiusDirectory;

        if (hooks != null) {
            if (valid) {
                var directoryCasted = (RadiusDirectory) directory;
                var exists = configuration.getDirectoryConfigurations()
                        .stream()
                        .filter((x) -> x instanceof RadiusConfiguration2)
                        .map(x -> (RadiusConfiguration2) x)
                        .filter((x) -> {
                            var innerHooks = ValidatorRunner.getValidationHooks();
                            // A non-null innerHooks negates the equality, so the filter keeps
                            // every stored entry except the one equal to the current entry.
                            var sameDirectory = x.equals(this.currentDirectoryConfiguration);
                            if (null != innerHooks) {
                                sameDirectory = !sameDirectory;
                            }
                            return sameDirectory;
                        })
                        .anyMatch((x) -> {
                            var innerHooks = ValidatorRunner.getValidationHooks();
                            // Host is compared case-insensitively and port numerically; e.g. a
                            // request for RADIUS1:1812 clashes with a stored radius1:1812 but not
                            // radius1:1813. A host mismatch returns before the port is read, and
                            // the request's port must be non-null for intValue().
                            var matches = x.getHost().equalsIgnoreCase(directoryCasted.host);

                            if (innerHooks != null) {
                                if (!matches)
                                    return false;
                                matches = (x.getPort() == directoryCasted.port.intValue());
                            }

                            if (null != innerHooks) {
                                return matches;
                            } else {
                                return matches;
                            }
                        });
                if (hooks != null) {
                    if (exists) {
                        context.disableDefaultConstraintViolation();
                        final var ims = messages;
                        // Host and port are formatted into pattern messages[1] before it reaches
                        // the context, and the same text is reported on both messages[2] and
                        // messages[0].
                        final String messageTemplate = String.format(ims[1], directoryCasted.host,
                                directoryCasted.port);
                        context.buildConstraintViolationWithTemplate(messageTemplate)
                                .addPropertyNode(ims[2])
                                .addConstraintViolation();
                        context.buildConstraintViolationWithTemplate(messageTemplate)
                                .addPropertyNode(ims[0])
                                .addConstraintViolation();
                    }
                    // Valid exactly when no other stored RADIUS entry uses the same host and port.
                    valid = !exists;
                }
                return valid;
            }
            // Non-RADIUS requests reach here and pass.
            valid = true;
        }
        return valid;
    }

    /**
     * Loaded once at class initialisation. Index 1 is a String.format pattern taking host and
     * port, and indices 0 and 2 are property names.
     */
    private static final String[] messages = decodeMessages();

    // Decodes the message templates and property names used for the violations.
    private static String[] decodeMessages() {
        // Three slots, so the data must hold exactly three chunks.
        final String[] result = new String[3];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk has a fixed length of 4; each later length is the char right after the
        // previous chunk, which the offset++ at the loop start steps over.
        char chunkLength = 4;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                // The mask is 126 ^ keyAt(index); for index 0 that is 126 ^ 111 = 17.
                chars[index] = (char) (chars[index] ^ (126 ^ keyAt(index)));
                index++;
            } while (index < chars.length);
            result[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
            } else {
                return result;
            }
        }
    }

    /**
     * Key repeats every seven indices, e.g. index 9 gets the value for index 2 (98).
     */
    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 111;
            case 1:
                return 42;
            case 2:
                return 98;
            case 3:
                return 112;
            case 4:
                return 114;
            case 5:
                return 16;
            default:
                return 49;
        }
    }
}
