/*
 * Model for the LoginTC API host and key, validated under ApiDetailsChecks. The JSON constructor
 * replaces a missing apiHost with an entry from the STRINGS table. toNewLoginTCConfiguration wraps
 * the key in a BinaryValue when it builds a LoginTcConfig.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.ApiDetailsChecks;
import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.BinaryValue;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

public class LoginTcApiSettings implements ConfigEntity {

    /**
     * Public constant taken from the STRINGS table once the static initializer has run.
     */
    public static final String DEFAULT_API_HOST;

    /**
     * After the JSON constructor runs, apiHost is non-null, and a whitespace-only host such as " "
     * fails this Pattern.
     */
    @Pattern(
            regexp = ".*\\S+.*",
            message = "Host must not be empty",
            groups = ApiDetailsChecks.class)
    @HostnameConstraint(
            message = "Host must be a valid hostname or IPv4 address",
            groups = ApiDetailsChecks.class)
    public String apiHost;

    /**
     * Must be exactly 64 ASCII letters or digits; 63 characters, or any punctuation, fails.
     */
    @NotNull(
            message = "API key is required",
            groups = ApiDetailsChecks.class)
    @Pattern(
            regexp = "[0-9A-Za-z]{64}",
            message = "API key is invalid",
            groups = ApiDetailsChecks.class)
    public String apiKey;

    private static final String[] STRINGS;

    // Decodes the string constants used by this class from a packed block.
    static {
        int[] mask = {118, 44, 7, 124, 111, 66, 104};
        String[] strings = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 17;
        int index = -1;
        int key = 10;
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
        DEFAULT_API_HOST = STRINGS[1];
    }

    @JsonCreator
    public LoginTcApiSettings(@JsonProperty("apiHost") String apiHost, @JsonProperty("apiKey") String apiKey) {
        // Null is replaced by a table entry, while any given value, even a blank one, is kept as
        // it is.
        this.apiHost = apiHost == null ? STRINGS[0] : apiHost;
        this.apiKey = apiKey;
    }

    public LoginTcConfig toNewLoginTCConfiguration() {
        // The key is not checked here, so call this only after ApiDetailsChecks validation has
        // passed.
        return new LoginTcConfig(apiHost, new BinaryValue(apiKey));
    }
}
