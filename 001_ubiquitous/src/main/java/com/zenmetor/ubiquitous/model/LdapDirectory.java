/*
 * Model for LDAP search settings: the bind, base DN, username attribute and query filter.
 * fromConfiguration copies a SearchConfiguration field by field and delegates the bind to
 * BindDetails. The two conversions back each build a new SearchConfiguration, either from scratch
 * or by merging the bind with the stored one. When usernameAttribute is null, both conversions
 * substitute a default chosen by directory variant from the STRINGS table.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.config.BindMethod;
import com.zenmetor.ubiquitous.config.DirectoryType;
import com.zenmetor.ubiquitous.config.SearchConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public class LdapDirectory implements ConfigEntity {

    private static final String USERNAME_ATTRIBUTE_DEFAULT_MSAD;
    private static final String USERNAME_ATTRIBUTE_DEFAULT_GENERIC;

    @NotNull(
            message = "Search bind details are required",
            groups = {
                    CreateChecks.class,
                    ConnectionGroup.class
            })
    @Valid
    public BindDetails bind;

    @NotBlank(
            message = "Base DN is required",
            groups = {
                    CreateChecks.class,
                    ConnectionGroup.class
            })
    public String baseDn;

    /**
     * Pattern accepts null, so a missing attribute passes validation and later falls back to a
     * default. A whitespace-only value such as "  " fails.
     */
    @Pattern(
            regexp = ".*\\S+.*",
            message = "Username attribute must not be empty",
            groups = {
                    CreateChecks.class,
                    ConnectionGroup.class
            })
    public String usernameAttribute;

    /**
     * A null filter is allowed; only a filter longer than 1024 characters is rejected.
     */
    @Size(
            max = 1024,
            message = "The query filter cannot be longer than 1024 characters",
            groups = {
                    CreateChecks.class,
                    ConnectionGroup.class
            })
    public String filter;

    /**
     * Filled once by the static initializer and read by index in the conversion methods.
     */
    private static final String[] STRINGS;

    // Decodes the string constants used by this class from two packed blocks.
    static {
        int[] mask = {104, 67, 60, 52, 4, 71, 96};
        String[] strings = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 3;
        int index = -1;
        int key = 105;
        boolean lastBlock = false;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            }
            strings[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 14;
            index = -1;
            key = 71;
        }
        STRINGS = strings;
        // Two entries are also exposed as named constants, which toExistingConfiguration uses.
        USERNAME_ATTRIBUTE_DEFAULT_MSAD = STRINGS[1];
        USERNAME_ATTRIBUTE_DEFAULT_GENERIC = STRINGS[3];
    }

    public static LdapDirectory fromConfiguration(SearchConfiguration configuration) {
        LdapDirectory directory = new LdapDirectory();
        // Throws IllegalArgumentException from BindDetails if the stored bind is of an unknown
        // kind.
        directory.bind = BindDetails.fromConfiguration(configuration.getBind());
        directory.baseDn = configuration.getBaseDn();
        directory.usernameAttribute = configuration.getUsernameAttribute();
        directory.filter = configuration.getFilter();
        return directory;
    }

    public SearchConfiguration toNewConfiguration(LdapVariant variant) {
        BindMethod bind = this.bind.toNewConfiguration();
        String usernameAttribute = this.usernameAttribute;
        // Only null triggers a default; any explicit value is kept as it is.
        if (usernameAttribute == null) {
            // Every LdapVariant other than MSAD gets the generic default.
            switch (variant) {
                case MSAD:
                    usernameAttribute = STRINGS[2];
                    break;
                default:
                    usernameAttribute = STRINGS[0];
                    break;
            }
        }
        return new SearchConfiguration(bind, baseDn, usernameAttribute, filter);
    }

    public SearchConfiguration toExistingConfiguration(SearchConfiguration existingConfiguration, DirectoryType variant) {
        // The bind is merged with the stored one, so a CredentialsBind with a null password keeps
        // the stored password.
        BindMethod bind = this.bind.toExistingConfiguration(existingConfiguration.getBind());
        String usernameAttribute = this.usernameAttribute;
        if (usernameAttribute == null) {
            // Same defaulting as toNewConfiguration, but keyed on DirectoryType and taken from the
            // named constants.
            switch (variant) {
                case MSAD:
                    usernameAttribute = USERNAME_ATTRIBUTE_DEFAULT_MSAD;
                    break;
                default:
                    usernameAttribute = USERNAME_ATTRIBUTE_DEFAULT_GENERIC;
                    break;
            }
        }
        return new SearchConfiguration(bind, baseDn, usernameAttribute, filter);
    }
}
