/*
 * Holds the API host and key submitted as JSON, checks them under the ConnectionGroup validation
 * group, and turns them into a LoginTCConfiguration. A static initializer fills a two-entry string
 * table when the class is initialized, before any constructor runs. One entry becomes
 * DEFAULT_API_HOST, and the other is the host the constructor substitutes for a missing one.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.ValidHost;
import com.zenmetor.ubiquitous.api.config.groups.ConnectionGroup;
import com.zenmetor.ubiquitous.configuration.ApiKeyConfig;
import com.zenmetor.ubiquitous.configuration.LoginTCConfiguration;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

public class ApiSettings implements ApiModel {
    /**
     * Assigned once, at the end of the static initializer, from the second table entry.
     */
    public static final String DEFAULT_API_HOST;

    /**
     * Pattern treats null as valid, so only a value made entirely of whitespace, or an empty one,
     * fails it.
     */
    @Pattern(regexp = ".*\\S+.*", message = "Host must not be empty", groups = { ConnectionGroup.class })
    @ValidHost(message = "Host must be a valid hostname or IPv4 address", groups = { ConnectionGroup.class })
    public String apiHost;

    /**
     * The key must be exactly 64 ASCII letters or digits. NotNull is needed because Pattern alone
     * lets null through.
     */
    @NotNull(message = "API key is required", groups = { ConnectionGroup.class })
    @Pattern(regexp = "[0-9A-Za-z]{64}", message = "API key is invalid", groups = { ConnectionGroup.class })
    public String apiKey;

    private static final String[] STRINGS;

    static {
        // Unpacks the length-prefixed, XOR-masked string table.
        final String[] decoded = new String[2];
        int count = 0;
        final String encoded = "";
        final int encodedLength = encoded.length();
        char segmentLength = '\u0011';
        int position = -1;
        // Each pass cuts one segment, unmasks it and advances past it. The character right after a
        // segment gives the next segment's length, and the loop stops once the position reaches
        // the end of the encoded text.
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                // The mask cycles through seven values by position within the segment and is
                // combined with a fixed constant before the XOR.
                final int mask = switch (index % 7) {
                    case 0 -> 24;
                    case 1 -> 34;
                    case 2 -> 34;
                    case 3 -> 82;
                    case 4 -> 96;
                    case 5 -> 72;
                    default -> 70;
                };
                chars[index] = (char) (chars[index] ^ (41 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= encodedLength) {
                break;
            }
            segmentLength = encoded.charAt(position);
        }
        STRINGS = decoded;
        DEFAULT_API_HOST = STRINGS[1];
    }

    @JsonCreator
    public ApiSettings(@JsonProperty("apiHost") String apiHost, @JsonProperty("apiKey") String apiKey) {
        // A null host is replaced by the first table entry only when
        // DirectoryConfiguration.getMode() returns null. When a mode is set, the given value is
        // kept, even if it is null.
        this.apiHost = DirectoryConfiguration.getMode() != null || apiHost != null ? apiHost : STRINGS[0];
        this.apiKey = apiKey;
    }

    /**
     * The host and key are passed as they are and the key is wrapped in ApiKeyConfig; nothing here
     * runs the validation constraints.
     */
    public LoginTCConfiguration toNewLoginTCConfiguration() {
        return new LoginTCConfiguration(apiHost, new ApiKeyConfig(apiKey));
    }
}
