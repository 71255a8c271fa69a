/*
 * Model for a directory that pairs a primary LDAP directory with a fallback one, converting to and
 * from the configuration FallbackDirectory. fromConfiguration copies the id and name and expands
 * both directories into full LDAP models. The reverse path, through toNewConfiguration or
 * toExistingConfiguration, resolves primaryDirectoryId and fallbackDirectoryId against the given
 * UbiquitousConfig in makeFallbackConfiguration. Input therefore names directories by id, while
 * output embeds their details.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.api.model.group.CommonGroup;
import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.api.model.constraints.DirectoryConfigValidated;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.LdapDirectory;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.TimeZone;

@DirectoryConfigValidated(groups = CommonGroup.class)
public class FallbackDirectoryConfig extends DirectoryConfiguration {

    /**
     * Both ids are required only when validating under CreateChecks or ConnectionGroup; the
     * class-level check runs under CommonGroup.
     */
    @NotBlank(message = "Primary Directory is required", groups = {CreateChecks.class, ConnectionGroup.class})
    public String primaryDirectoryId;

    @NotBlank(message = "Fallback Directory is required", groups = {CreateChecks.class, ConnectionGroup.class})
    public String fallbackDirectoryId;

    /**
     * NON_NULL drops these from the JSON when absent. Only fromConfiguration sets them, and
     * converting back never reads them.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public LdapDirectoryConfiguration primaryLdapDirectory;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public LdapDirectoryConfiguration fallbackLdapDirectory;

    /**
     * Name given to a new entry that has none; set once in the static initializer.
     */
    private static final String defaultName;

    static {
        // The default name is stored XOR-masked and unmasked when the class loads
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 9;
                    break;
                case 4:
                    mask = 80;
                    break;
                case 5:
                    mask = 81;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (79 ^ mask));
            index++;
        } while (index < length);
        defaultName = new String(chars).intern();
    }

    /**
     * Fills only the embedded directory models and leaves primaryDirectoryId and
     * fallbackDirectoryId null.
     */
    public static FallbackDirectoryConfig fromConfiguration(FallbackDirectory configuration, Instant serverNow, TimeZone timezone) {
        FallbackDirectoryConfig config = new FallbackDirectoryConfig();
        config.id = configuration.getId();
        config.name = configuration.getName();
        config.primaryLdapDirectory = LdapDirectoryConfiguration.fromConfiguration(configuration.getPrimary(), serverNow, timezone);
        config.fallbackLdapDirectory = LdapDirectoryConfiguration.fromConfiguration(configuration.getBackup(), serverNow, timezone);
        return config;
    }

    @Override
    public Directory toNewConfiguration(UbiquitousConfig directoryConfig, String id) {
        // A null name is replaced by generateUniqueName over the existing configuration and the
        // default name. A non-null name, even a blank one, is kept as is.
        String name = this.name != null ? this.name : generateUniqueName(directoryConfig, defaultName);
        return makeFallbackConfiguration(directoryConfig, id, name, primaryDirectoryId, fallbackDirectoryId);
    }

    @Override
    public Directory toExistingConfiguration(Directory configuration, UbiquitousConfig directoryConfig) {
        // Only an existing FallbackDirectory can be updated; any other type throws a message-less
        // IllegalArgumentException before any lookup.
        if (!(configuration instanceof FallbackDirectory)) {
            throw new IllegalArgumentException();
        }
        // The id always comes from the stored entry, so an update cannot change it. A null name
        // keeps the stored name.
        String id = configuration.getId();
        String name = this.name != null ? this.name : configuration.getName();
        return makeFallbackConfiguration(directoryConfig, id, name, primaryDirectoryId, fallbackDirectoryId);
    }

    private Directory makeFallbackConfiguration(UbiquitousConfig directoryConfig, String id, String name,
                                                                     String primary, String fallback) {

        // Each id must resolve to an LdapDirectory. If findById finds nothing, or finds a
        // directory of another type, orElseThrow raises NoSuchElementException.
        LdapDirectory primaryDirectory = directoryConfig.findById(primary)
                .filter(c -> c instanceof LdapDirectory)
                .map(LdapDirectory.class::cast)
                .orElseThrow();

        LdapDirectory fallbackDirectory = directoryConfig.findById(fallback)
                .filter(c -> c instanceof LdapDirectory)
                .map(LdapDirectory.class::cast)
                .orElseThrow();

        // The primary is looked up first, so when both ids are bad the exception comes from the
        // primary lookup. The result holds the resolved directory objects, not their ids.
        return new FallbackDirectory(id, name, primaryDirectory, fallbackDirectory);
    }
}
