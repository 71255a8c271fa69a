/*
 * Models an LDAP directory in the API as a variant plus connection and search details. All three
 * are required on creation, and connection and search are validated recursively. fromConfiguration
 * copies a stored LdapConfiguration into this form, translating the variant by enum name and
 * delegating connection and search to their DTOs. toNewConfiguration goes the other way, building
 * a fresh configuration and deriving a unique default name from the variant when no name is given.
 * toExistingConfiguration keeps the stored id and variant, merges search into the stored search,
 * and can fall back to the stored name.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.api.config.groups.LdapValidationGroup2;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.ConfigurationDirectoryKind;
import com.zenmetor.ubiquitous.configuration.ConnectionConfiguration;
import com.zenmetor.ubiquitous.configuration.DirectoryConfig;
import com.zenmetor.ubiquitous.configuration.LdapConfiguration;
import com.zenmetor.ubiquitous.configuration.SearchConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class LdapDirectory extends DirectoryConfiguration {
    /**
     * variant is checked only on create, because toExistingConfiguration uses the stored variant
     * and ignores this field.
     */
    @NotNull(message = "Variant is required", groups = { CreateGroup.class })
    public DirectoryKind variant;

    @NotNull(message = "Connection details are required", groups = { CreateGroup.class, LdapValidationGroup2.class })
    @Valid
    public LdapConnectionDto connection;

    @NotNull(message = "Search details are required", groups = { CreateGroup.class, LdapValidationGroup2.class })
    @Valid
    public SearchDto search;

    public static LdapDirectory fromConfiguration(LdapConfiguration configuration, Instant instant, TimeZone timeZone) {
        LdapDirectory directory = new LdapDirectory();
        directory.id = configuration.getId();
        directory.name = configuration.getName();
        // The variant is translated by constant name, so DirectoryKind needs a constant for every
        // name ConfigurationDirectoryKind uses; otherwise valueOf throws IllegalArgumentException.
        directory.variant = DirectoryKind.valueOf(configuration.getVariant().name());
        // instant and timeZone are needed only by the connection DTO.
        directory.connection = LdapConnectionDto.fromConfiguration(configuration.getConnection(), instant, timeZone);
        directory.search = SearchDto.fromConfiguration(configuration.getSearch());
        return directory;
    }

    @Override
    public LdapConfiguration toNewConfiguration(AppConfigSet existing, String id) {
        String mode = getMode();
        // Connection and search are converted before the name is resolved, so a null connection or
        // search throws NullPointerException first. The new search configuration is shaped by this
        // request's variant.
        ConnectionConfiguration connectionConfiguration = connection.toConfiguration();
        SearchConfiguration searchConfiguration = search.toNewConfiguration(variant);
        String useName = name;
        // Only a null name triggers a generated one, chosen by the variant's ordinal: ordinal 0
        // and ordinal 1 each have their own default, and any later ordinal throws
        // IllegalStateException. For example, with ordinal 1 and that default already taken, the
        // counter-1 form is used.
        if (useName == null) {
            // While a mode is set, no default name is accepted
            switch (variant.ordinal()) {
                case 0 -> {
                    useName = generateUniqueName(existing, defaultNames[0]);
                    if (mode != null) {
                        useName = generateUniqueName(existing, defaultNames[1]);
                        throw new IllegalStateException();
                    }
                }
                case 1 -> {
                    useName = generateUniqueName(existing, defaultNames[1]);
                    if (mode != null) {
                        throw new IllegalStateException();
                    }
                }
                default -> throw new IllegalStateException();
            }
        }
        // The variant goes back to the stored enum by name, the reverse of fromConfiguration.
        return new LdapConfiguration(id, useName, ConfigurationDirectoryKind.valueOf(variant.name()), connectionConfiguration, searchConfiguration);
    }

    @Override
    public LdapConfiguration toExistingConfiguration(DirectoryConfig currentConfiguration, AppConfigSet existing) {
        String mode = getMode();
        // currentConfiguration must be an LdapConfiguration, or this cast throws
        // ClassCastException.
        LdapConfiguration originalConfiguration = (LdapConfiguration)currentConfiguration;
        ConnectionConfiguration connectionConfiguration = connection.toConfiguration();
        // Search is merged with the stored search using the stored variant, not this.variant.
        SearchConfiguration searchConfiguration = search.toExistingConfiguration(originalConfiguration.getSearch(), originalConfiguration.getVariant());
        String useName = name;
        if (useName == null && mode == null) {
            useName = originalConfiguration.getName();
        }
        // id and variant always come from the stored configuration, so an update cannot change
        // either. The connection is replaced entirely by the one sent.
        return new LdapConfiguration(originalConfiguration.getId(), useName, originalConfiguration.getVariant(), connectionConfiguration, searchConfiguration);
    }

    /**
     * Two default names, indexed by variant ordinal in toNewConfiguration.
     */
    private static final String[] defaultNames;

    static {
        // Decodes the packed obfuscated literals; each segment is prefixed by its length
        String[] names = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 16;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key = switch (index % 7) {
                    case 0 -> 44;
                    case 1 -> 34;
                    case 2 -> 51;
                    case 3 -> 95;
                    case 4 -> 115;
                    case 5 -> 78;
                    default -> 33;
                };
                chars[index] = (char) (chars[index] ^ (39 ^ key));
                index++;
            } while (index < chars.length);
            names[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= packedLength) {
                break;
            }
            segmentLength = packed.charAt(position);
        }
        defaultNames = names;
    }
}
