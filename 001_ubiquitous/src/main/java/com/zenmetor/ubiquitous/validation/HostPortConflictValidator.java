/*
 * Rejects a RADIUS configuration whose host and port are already used by another stored client
 * entry. isValid passes non-RADIUS input and scans the directories held by the shared
 * UbiquitousConfig. On a clash it reports one formatted message on two property nodes. When the
 * validator is built with a current directory, that entry is skipped, so re-saving an entry does
 * not clash with itself. The one-argument constructor leaves it null, and every client entry is
 * compared.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraints.RadiusValidation;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.model.DirectoryConfiguration;
import com.zenmetor.ubiquitous.model.RadiusConfiguration;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

public class HostPortConflictValidator implements ConstraintValidator<RadiusValidation, DirectoryConfiguration> {

    private final UbiquitousConfig configuration;
    /**
     * Entry left out of the clash scan; null when the one-argument constructor is used.
     */
    private final Directory currentDirectoryConfiguration;

    public HostPortConflictValidator(final UbiquitousConfig configuration, final Directory currentDirectoryConfiguration) {
        this.configuration = Objects.requireNonNull(configuration);
        this.currentDirectoryConfiguration = Objects.requireNonNull(currentDirectoryConfiguration);
    }

    public HostPortConflictValidator(final UbiquitousConfig configuration) {
        this.configuration = Objects.requireNonNull(configuration);
        this.currentDirectoryConfiguration = null;
    }

    @Override
    public boolean isValid(final DirectoryConfiguration directory, final ConstraintValidatorContext context) {

        if (!(directory instanceof RadiusConfiguration)) {
            // Only RadiusConfiguration input is checked; every other configuration type passes
            // here.
            return true;
        }

        final RadiusConfiguration radius = (RadiusConfiguration) directory;

        final boolean invalid = this.configuration.getDirectories().stream()
                .filter(d -> d instanceof ClientConfig)
                .map(d -> (ClientConfig) d)
                .filter(d -> !d.equals(this.currentDirectoryConfiguration))
                .anyMatch(d -> {
                    // The host is compared ignoring case and the port exactly. A stored entry with
                    // HOST-A and 1812 clashes with a request for host-a and 1812, but not with one
                    // for host-a and 1813.
                    return d.getHost().equalsIgnoreCase(radius.host) && d.getPort() == radius.port;
                });

        if (invalid) {
            context
                    .disableDefaultConstraintViolation();
            
            // The host and port are formatted into template 1 once, and the result is reused for
            // both violations.
            final String message = String.format(messages[1], radius.host, radius.port);
                    
            // The same message is attached to property nodes 2 and 0, so both fields are flagged
            // for one clash.
            context
                    .buildConstraintViolationWithTemplate(message)
                    .addPropertyNode(messages[2])
                    .addConstraintViolation();
            
            context
                    .buildConstraintViolationWithTemplate(message)
                    .addPropertyNode(messages[0])
                    .addConstraintViolation();
        }

        // Valid exactly when no other client entry shares the host and port.
        return !invalid;
    }
private static final int[] MASKS = {52, 2, 16, 100, 94, 30, 123};

private static final String[] messages = decodeMessages();

    private static String[] decodeMessages() {
        final String[] result = new String[3];
        // A single segment whose first chunk length is 4 fills the three-slot array from index 0.
        decodeSegment("", 4, 50, result, 0);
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
        int offset = -1;
        // Starting at -1 lets the first increment land on 0; later increments step past each
        // length character.
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // Each character is XOR-ed with the key and with the mask chosen by its position
                // within the chunk modulo 7.
                chars[index] = (char) (chars[index] ^ (key ^ MASKS[index % 7]));
            }
            result[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(offset);
        }
    }}
