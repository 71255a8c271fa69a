package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraints.DirectoryConfigValidated;
import com.zenmetor.ubiquitous.model.FallbackDirectoryConfig;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.Objects;

public class DirectoryConfigValidator2
        implements ConstraintValidator<DirectoryConfigValidated, FallbackDirectoryConfig> {

    private final UbiquitousConfig configuration;
    private final Directory existingDirectoryConfiguration;

    /**
     * Constructor for
     * {@link DirectoryConfigValidated} annotated
     * classes that performs the following checks:
     * <ul>
     * <li>{@link FallbackDirectoryConfig#primaryDirectoryId} must exist.</li>
     * <li>{@link FallbackDirectoryConfig#fallbackDirectoryId} must exist.</li>
     * <li>Both directories must be {@link LdapDirectory}
     * instances.</li>
     * <li>
     * {@link FallbackDirectoryConfig#primaryDirectoryId} and
     * {@link FallbackDirectoryConfig#fallbackDirectoryId} may not reference the
     * same directory.</li>
     * </ul>
     *
     * @param config The
     *                               {@link UbiquitousConfig} used to look
     *                               up the configured directories.
     *
     * @throws NullPointerException if {@code config} is null
     */
    public DirectoryConfigValidator2(final UbiquitousConfig config) {
        configuration = Objects.requireNonNull(config);
        existingDirectoryConfiguration = null;
    }

    /**
     * Alternate constructor for
     * {@link DirectoryConfigValidated} annotated
     * classes that performs the following checks:
     * <ul>
     * <li>{@link FallbackDirectoryConfig#primaryDirectoryId} must exist.</li>
     * <li>{@link FallbackDirectoryConfig#fallbackDirectoryId} must exist.</li>
     * <li>Both directories must be {@link LdapDirectory}
     * instances.</li>
     * <li>
     * {@link FallbackDirectoryConfig#primaryDirectoryId} and
     * {@link FallbackDirectoryConfig#fallbackDirectoryId} may not reference the
     * same directory.</li>
     * <li>{@code existingDirectoryConfiguration} must be an
     * {@link FallbackDirectory}.</li>
     * </ul>
     *
     * @param config The
     *                               {@link UbiquitousConfig} used to look
     *                               up the configured directories.
     *
     * @throws NullPointerException if {@code config} or
     *                              {@code existingDirectoryConfiguration} is
     *                              null
     */
    public DirectoryConfigValidator2(final UbiquitousConfig config,
            final Directory existingDirectoryConfiguration) {
        configuration = Objects.requireNonNull(config);
        this.existingDirectoryConfiguration = Objects.requireNonNull(existingDirectoryConfiguration);
    }

    @Override
    public boolean isValid(final FallbackDirectoryConfig config, final ConstraintValidatorContext context) {
        // Lookup the directory represented by "primaryDirectoryId" and
        // "fallbackDirectoryId" from the underlying configuration.
        var primaryDirConfigOpt = configuration.findById(config.primaryDirectoryId);
        var fallbackDirConfigOpt = configuration.findById(config.fallbackDirectoryId);

        // 1. Both "primaryDirectoryId" and "fallbackDirectoryId" must exist.
        // Each missing one is reported separately.
        if (primaryDirConfigOpt.isEmpty() || fallbackDirConfigOpt.isEmpty()) {
            // Disable the default violation set. We'll set our own...
            context.disableDefaultConstraintViolation();
            if (primaryDirConfigOpt.isEmpty()) {
                context.buildConstraintViolationWithTemplate(MESSAGES[5]).addPropertyNode(MESSAGES[6])
                        .addConstraintViolation();
            }
            if (fallbackDirConfigOpt.isEmpty()) {
                context.buildConstraintViolationWithTemplate(MESSAGES[8]).addPropertyNode(MESSAGES[7])
                        .addConstraintViolation();
            }
            return false;
        }

        var primaryDirectoryConfig = primaryDirConfigOpt.get();
        var fallbackDirectoryConfig = fallbackDirConfigOpt.get();

        // 2. Both directories must be of the supported type.
        boolean bothSupported = primaryDirectoryConfig instanceof LdapDirectory
                && fallbackDirectoryConfig instanceof LdapDirectory;
        if (!bothSupported) {
            context.disableDefaultConstraintViolation();
            List.of(MESSAGES[4], MESSAGES[3]).forEach(s -> {
                context.buildConstraintViolationWithTemplate(MESSAGES[0]).addPropertyNode(s)
                        .addConstraintViolation();
            });
            return false;
        }

        // 3. "primaryDirectory" & "fallbackDirectory" can't be the same.
        if (config.primaryDirectoryId.equals(config.fallbackDirectoryId)) {
            context.disableDefaultConstraintViolation();
            List.of(MESSAGES[4], MESSAGES[3]).forEach(s -> {
                context.buildConstraintViolationWithTemplate(MESSAGES[1]).addPropertyNode(s)
                        .addConstraintViolation();
            });
            return false;
        }

        // If the constructor that sets "existingDirectoryConfiguration" wasn't
        // used then this can shortcut to true.
        if (existingDirectoryConfiguration == null) {
            return true;
        }

        // 4. If provided, our configuration should be updating an existing
        // directory.
        if (!(existingDirectoryConfiguration instanceof FallbackDirectory)) {
            context.disableDefaultConstraintViolation();
            List.of(MESSAGES[4], MESSAGES[3]).forEach(s -> {
                context.buildConstraintViolationWithTemplate(MESSAGES[2]).addPropertyNode(s)
                        .addConstraintViolation();
            });
            return false;
        }

        return true;
    }

    private static final String[] MESSAGES;

    // Decodes the packed strings: each segment is preceded by its length and
    // XOR-masked; the second block uses another key.
    static {
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = 'B';
        int position = -1;
        int key = 9;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0013';
            position = -1;
            key = 114;
        }
        MESSAGES = decoded;
    }
}
