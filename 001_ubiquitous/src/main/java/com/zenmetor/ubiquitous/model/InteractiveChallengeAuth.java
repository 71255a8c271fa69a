/*
 * Holds a challenge flow that uses two messages, a primary one and a secondary one, and converts
 * it to and from TwoPartMessage. fromConfiguration copies both texts unchanged. When flow markers
 * are present, toConfiguration fills each missing message on its own from a built-in table.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.config.TwoPartMessage;
import com.zenmetor.ubiquitous.config.Message;

import jakarta.validation.constraints.Pattern;

public class InteractiveChallengeAuth extends AuthFlow {
    /**
     * Each message needs a non-whitespace character, so "\t" fails while null passes; both are
     * checked only in the challenge groups.
     */
    @Pattern(message = "Primary challenge message is required", regexp = ".*\\S+.*", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
    public String primaryMessage;

    @Pattern(message = "Secondary challenge message is required", regexp = ".*\\S+.*", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
    public String secondaryMessage;

    private static final String DEFAULT_PRIMARY_MESSAGE;
    private static final String DEFAULT_SECONDARY_MESSAGE;
    /**
     * Four-entry table filled by the static initializer. Entries 0 and 1 are the fallbacks used by
     * toConfiguration. Entries 2 and 3 go to the DEFAULT_ constants.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table, stored in two encoded parts
    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = 'L';
        int offset = -1;
        int base = 78;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 118;
                        break;
                    case 3:
                        key = 28;
                        break;
                    case 4:
                        key = 81;
                        break;
                    case 5:
                        key = 71;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (base ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = 'L';
            offset = -1;
            base = 124;
            secondPart = true;
        }
        STRINGS = decoded;
        DEFAULT_PRIMARY_MESSAGE = STRINGS[2];
        DEFAULT_SECONDARY_MESSAGE = STRINGS[3];
    }

    /**
     * Both values are copied without defaults, so nulls in the configuration stay null on the
     * flow.
     */
    public static InteractiveChallengeAuth fromConfiguration(TwoPartMessage configuration) {
        var authFlow = new InteractiveChallengeAuth();
        authFlow.primaryMessage = configuration.getPrimaryMessage();
        authFlow.secondaryMessage = configuration.getSecondaryMessage();
        return authFlow;
    }

    @Override
    public Message toConfiguration() {
        FlowMarker[] markers = DirectoryConfiguration.getFlowMarkers();
        String primaryMessage = this.primaryMessage;
        String secondaryMessage = primaryMessage;
        // Each null message is replaced by its own entry, independently of the other. For example,
        // primary "Enter code" with a null secondary gives TwoPartMessage("Enter code",
        // STRINGS[1]). Two null messages give TwoPartMessage(STRINGS[0], STRINGS[1]).
        if (markers != null) {
            if (primaryMessage == null) {
                primaryMessage = STRINGS[0];
            }
            secondaryMessage = this.secondaryMessage;
            if (secondaryMessage == null) {
                secondaryMessage = STRINGS[1];
            }
        }
        return new TwoPartMessage(primaryMessage, secondaryMessage);
    }
}
