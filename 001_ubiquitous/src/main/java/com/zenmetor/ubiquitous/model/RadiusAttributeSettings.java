/*
 * Model that maps a RADIUS group attribute to a list of groups. fromConfiguration copies the
 * attribute and groups of a GroupAttribute. toConfiguration builds a new GroupAttribute and
 * substitutes an entry from the STRINGS table when attribute is null. Validation runs under the
 * challenge groups.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.api.model.constraints.ValidName;
import com.zenmetor.ubiquitous.config.GroupAttribute;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;

public class RadiusAttributeSettings {

    /**
     * Named constant from the STRINGS table; toConfiguration reads the table directly by index
     * instead.
     */
    private static final String DEFAULT_ATTRIBUTE;

    @ValidName(
            message = "RADIUS Group Attribute is invalid",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public String attribute;

    /**
     * The list itself must be present but may be empty. Each entry must be non-blank and must not
     * start or end with a space, so "admins" passes and " admins" fails.
     */
    @NotNull(
            message = "Groups are required",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public List<@NotBlank(
            message = "Group must not be empty",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    @Pattern(
            regexp = "^(?! ).*(?<! )$",
            message = "Group cannot start or end with space",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            }) String> groups;

    private static final String[] STRINGS;

    // Decodes the string constants used by this class from a packed block.
    static {
        int[] mask = {87, 75, 115, 54, 108, 116, 83};
        String[] strings = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 9;
        int index = -1;
        int key = 110;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            }
            strings[count++] = new String(chars).intern();
            index += chunkLength;
            if (index >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        STRINGS = strings;
        DEFAULT_ATTRIBUTE = STRINGS[0];
    }

    /**
     * Package-private, so only callers in this package can build the model from configuration.
     */
    static RadiusAttributeSettings fromConfiguration(GroupAttribute mapping) {
        RadiusAttributeSettings settings = new RadiusAttributeSettings();
        settings.attribute = mapping.getAttribute();
        settings.groups = mapping.getGroups();
        return settings;
    }

    public GroupAttribute toConfiguration() {
        // A null attribute gets the table entry, while groups are passed through unchanged,
        // including null.
        return new GroupAttribute(
                attribute == null ? STRINGS[1] : attribute,
                groups);
    }
}
