/*
 * Maps one attribute name to a list of group names and converts between this model and a
 * GroupAttributeMapping record. A static initializer fills a two-entry string table: the first
 * entry becomes DEFAULT_ATTRIBUTE and the second is the attribute toConfiguration uses when none
 * is set. All constraints run under CreateGroup2 and UpdateGroup2.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.ValidAttributeName;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.configuration.GroupAttributeMapping;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;

public class RadiusGroupMapping
{
    private static final String DEFAULT_ATTRIBUTE;

    @ValidAttributeName(message = "RADIUS Group Attribute is invalid", groups = { CreateGroup2.class, UpdateGroup2.class })
    public String attribute;

    /**
     * The list must be non-null, and each entry must be non-blank. An entry may not begin or end
     * with a literal space, but the lookarounds match only the space character, so a tab at either
     * end passes.
     */
    @NotNull(message = "Groups are required", groups = { CreateGroup2.class, UpdateGroup2.class })
    public List<@NotBlank(message = "Group must not be empty", groups = { CreateGroup2.class, UpdateGroup2.class })
    @Pattern(regexp = "^(?! ).*(?<! )$", message = "Group cannot start or end with space", groups = { CreateGroup2.class, UpdateGroup2.class })
    String> groups;

    private static final String[] STRINGS;

    static
    {
        // Unpacks the length-prefixed, XOR-masked string table.
        final String[] decoded = new String[2];
        int count = 0;
        final String encoded = "";
        final int encodedLength = encoded.length();
        char segmentLength = '\t';
        int position = -1;
        // Walks the encoded text one segment at a time. The first length comes from the initial
        // value, and each later length is the character that follows the previous segment. Every
        // character is XORed with a key that repeats every seven positions.
        while (true)
        {
            position++;
            final char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do
            {
                final int mask = switch (index % 7)
                {
                    case 0 -> 33;
                    case 1 -> 1;
                    case 2 -> 38;
                    case 3 -> 10;
                    case 4 -> 51;
                    case 5 -> 33;
                    default -> 43;
                };
                chars[index] = (char) (chars[index] ^ (14 ^ mask));
                index++;
            }
            while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= encodedLength)
            {
                break;
            }
            segmentLength = encoded.charAt(position);
        }
        STRINGS = decoded;
        // toConfiguration falls back to STRINGS[1], not to this constant.
        DEFAULT_ATTRIBUTE = STRINGS[0];
    }

    /**
     * Package-private. Copies the attribute and groups straight from the record without validating
     * them.
     */
    static RadiusGroupMapping fromConfiguration(final GroupAttributeMapping groupAttributeMapping)
    {
        final var mapping = new RadiusGroupMapping();

        mapping.attribute = groupAttributeMapping.attribute();
        mapping.groups = groupAttributeMapping.groups();

        return mapping;
    }

    public GroupAttributeMapping toConfiguration()
    {
        // A null attribute is replaced by the second table entry. groups is passed through as is,
        // even when null.
        return new GroupAttributeMapping(attribute == null ? STRINGS[1] : attribute, groups);
    }

}
