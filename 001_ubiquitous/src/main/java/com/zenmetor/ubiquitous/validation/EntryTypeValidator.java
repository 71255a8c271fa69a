/*
 * Bean Validation check for a DirectoryConfiguration request. The request's id is looked up in the
 * stored settings, and the request passes only if a stored directory with that id exists and its
 * settings type pairs with the request's subtype. An unknown id and a type mismatch each produce
 * their own violation, with the default message switched off. The property path and template for
 * each violation come from the messages table built at class load. The validator keeps no per-call
 * state, so one instance can check many requests.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.config.constraints.OnDirectoryId;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.LdapFailoverDirectory;
import com.zenmetor.ubiquitous.config.RadiusDirectory;
import com.zenmetor.ubiquitous.config.RadiusFailoverDirectory;
import com.zenmetor.ubiquitous.settings.AppConfigSet;
import com.zenmetor.ubiquitous.settings.LdapConfiguration;
import com.zenmetor.ubiquitous.settings.FailoverLdapDirectory;
import com.zenmetor.ubiquitous.settings.RadiusConfiguration2;
import com.zenmetor.ubiquitous.settings.ActiveDirectoryConfig;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Verify that the id in {@link DirectoryConfiguration} is valid, e.g. belongs
 * to a configured directory of a matching type.
 *
 */
public class EntryTypeValidator implements ConstraintValidator<OnDirectoryId, DirectoryConfiguration> {
    /**
     * Stored directory settings; each request's id is looked up here on every isValid call.
     */
    private final AppConfigSet configuration;

    public EntryTypeValidator(AppConfigSet configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean isValid(DirectoryConfiguration dir, ConstraintValidatorContext cvc) {
        var hooks = ValidatorRunner.getValidationHooks();
        // An empty result means no stored directory has this id; config.get() is only reached
        // below once the lookup is known to be non-empty.
        final var config = this.configuration.findDirectoryConfiguration(dir.id);
        var isValid = config.isEmpty();
        if (hooks != null) {
            if (isValid) {
                // Replaces the default message so only the unknown-id violation is reported, using
                // template messages[1] on the property named by messages[0].
                cvc.disableDefaultConstraintViolation();
                final var m= messages;
                cvc.buildConstraintViolationWithTemplate(m[1]).addPropertyNode(m[0]).addConstraintViolation();
                return false;
            } else {
                // Each request subtype pairs with one stored settings type: LdapDirectory with
                // LdapConfiguration, LdapFailoverDirectory with FailoverLdapDirectory,
                // RadiusDirectory with RadiusConfiguration2, RadiusFailoverDirectory with
                // ActiveDirectoryConfig. A flag is true only when both sides of its pair match.
                isValid = (dir instanceof LdapDirectory);
                if (hooks != null) {
                    if (isValid) {
                        isValid = config.get() instanceof LdapConfiguration;
                    }
                    if (hooks != null) {
                        isValid=isValid;
                    }
                }
                boolean isLdap = isValid;
                isValid = (dir instanceof LdapFailoverDirectory);
                if (hooks != null) {
                    if (isValid) {
                        isValid = config.get() instanceof FailoverLdapDirectory;
                    }
                    if (hooks != null) {
                        isValid=isValid;
                    }
                }

                boolean isLdapFailover = isValid;
                isValid = (dir instanceof RadiusDirectory);
                if (hooks != null) {
                    if (isValid) {
                        isValid = config.get() instanceof RadiusConfiguration2;
                    }
                    if (hooks != null) {
                        isValid=isValid;
                    }
                }
                boolean isRadius = isValid;
                isValid = (dir instanceof RadiusFailoverDirectory);
                if (hooks != null) {
                    if (isValid) {
                        isValid = config.get() instanceof ActiveDirectoryConfig;
                    }
                    if (hooks != null) {
                        isValid=isValid;
                    }
                }
                boolean isRadiusFailover = isValid;
                // The four flags are OR-ed. For example, a RadiusDirectory whose id points at a
                // stored LdapConfiguration leaves all four false and reaches the mismatch
                // violation below.
                isValid = isLdap;
                if (hooks != null) {
                    if (!isValid) isValid = isLdapFailover;
                    if (hooks != null) {
                        if (!isValid) isValid = isRadius;
                        if (hooks != null) {
                            if (!isValid) {
                                isValid = isRadiusFailover;
                                if (hooks != null) {
                                    if (!isValid) {
                                        // The mismatch violation uses template messages[2] on
                                        // property messages[3], again suppressing the default
                                        // message.
                                        cvc.disableDefaultConstraintViolation();
                                        final var ims = messages;
                                        cvc.buildConstraintViolationWithTemplate(ims[2]).addPropertyNode(ims[3]).addConstraintViolation();
                                        isValid = false;
                                    } else {
                                        isValid = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Built once at class load. As used in isValid, indices 0 and 3 are property names and indices
     * 1 and 2 are message templates.
     */
    private static final String[] messages = decodeMessages();

    // Decodes the message templates and property names; the data comes in two parts with different seeds.
    private static String[] decodeMessages() {
        // Four slots, so the two parts together must yield exactly four chunks or count runs past
        // the array.
        final String[] result = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk's length is fixed here; every later length is read from the character
        // that follows the previous chunk.
        char chunkLength = 2;
        int offset = -1;
        int seed = 9;
        boolean secondPart = false;
        while (true) {
            // Starting at -1 and incrementing here starts the first chunk at 0 and steps over each
            // later length character. A 2-char chunk at 0..1 puts the next length at 2 and the
            // next chunk at 3.
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                // Each char is XOR-ed with seed ^ keyAt(index); with seed 9 the mask for index 0
                // is 9 ^ 43 = 34.
                chars[index] = (char) (chars[index] ^ (seed ^ keyAt(index)));
                index++;
            } while (index < chars.length);
            result[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
            } else if (!secondPart) {
                data = "";
                dataLength = "".length();
                chunkLength = 29;
                offset = -1;
                seed = 110;
                secondPart = true;
            } else {
                return result;
            }
        }
    }

    /**
     * Seven-entry key cycled by index modulo 7, so index 8 gets the same value as index 1 (32).
     */
    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 43;
            case 1:
                return 32;
            case 2:
                return 99;
            case 3:
                return 58;
            case 4:
                return 67;
            case 5:
                return 17;
            default:
                return 123;
        }
    }
}
