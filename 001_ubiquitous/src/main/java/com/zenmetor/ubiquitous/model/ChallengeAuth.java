/*
 * Holds a challenge flow that shows the user a single message, and converts it to and from
 * SingleMessage. fromConfiguration copies the stored text unchanged. toConfiguration fills in a
 * built-in message only when flow markers are present and no message was set.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.config.SingleMessage;
import com.zenmetor.ubiquitous.config.Message;

import jakarta.validation.constraints.Pattern;

public class ChallengeAuth extends AuthFlow {
    /**
     * Requires at least one non-whitespace character, so "  " fails, but a null value passes
     * because Jakarta pattern checks accept null; it is enforced only when one of the two
     * challenge groups is validated.
     */
    @Pattern(message = "Challenge message is required", regexp = ".*\\S+.*", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
    public String message;

    private static final String DEFAULT_MESSAGE;
    /**
     * Two-entry table filled once by the static initializer; toConfiguration uses entry 0 as the
     * fallback message.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = 'L';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 8;
                        break;
                    case 1:
                        key = 8;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 35;
                        break;
                    case 4:
                        key = 126;
                        break;
                    case 5:
                        key = 110;
                        break;
                    default:
                        key = 54;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (53 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        STRINGS = decoded;
        DEFAULT_MESSAGE = STRINGS[1];
    }

    /**
     * No default is applied here, so a null message in the configuration stays null on the
     * returned flow.
     */
    public static ChallengeAuth fromConfiguration(SingleMessage configuration) {
        var authFlow = new ChallengeAuth();
        authFlow.message = configuration.getMessage();
        return authFlow;
    }

    @Override
    public Message toConfiguration() {
        FlowMarker[] markers = DirectoryConfiguration.getFlowMarkers();
        String message = this.message;
        // With markers present, a null message becomes STRINGS[0]; an empty or blank string is
        // kept as it is.
        if (markers != null) {
            if (message == null) {
                message = STRINGS[0];
            }
        }
        return new SingleMessage(message);
    }
}
