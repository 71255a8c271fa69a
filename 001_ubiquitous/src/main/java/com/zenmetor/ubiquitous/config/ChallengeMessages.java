/*
 * API model for the challenge-interactive authentication mode, holding a primary and a secondary
 * message. fromConfiguration copies them from a ChallengeInteractiveEndpoint. toConfiguration
 * builds a new endpoint and fills missing messages from a table of defaults, decoded once in the
 * static block, when DirectoryConfiguration.getMode() returns null.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.AuthEndpoint;
import com.zenmetor.ubiquitous.domain.ChallengeInteractiveEndpoint;

import jakarta.validation.constraints.Pattern;

public class ChallengeMessages extends AuthenticationMode {
    private static final String DEFAULT_PRIMARY_MESSAGE;

    private static final String DEFAULT_SECONDARY_MESSAGE;

    private static final String[] defaultMessages;

    // Decodes the obfuscated string table; each part follows its length character.
    static {
        final String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = '\u0011';
        int position = -1;
        int key = 100;
        boolean secondPass = false;
        // Runs two passes, one per encoded string; the first uses key 100 and the second key 107,
        // and each starts with a part length of 17.
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 82;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Moves past the part just decoded; if text remains, the character there is the next
            // part's length, and the increment at the top of the loop steps over it.
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (secondPass) {
                break;
            }
            // With the first pass done, the loop resets to the second encoded string, whose parts
            // are written after the first pass's in the same table.
            encoded = "";
            encodedLength = encoded.length();
            partLength = '\u0011';
            position = -1;
            key = 107;
            secondPass = true;
        }
        defaultMessages = decoded;
        // Entries 0 and 1 back the named constants, while toConfiguration reads entries 3 and 2
        // directly.
        DEFAULT_SECONDARY_MESSAGE = defaultMessages[0];
        DEFAULT_PRIMARY_MESSAGE = defaultMessages[1];
    }

    @Pattern(regexp = ".*\\S+.*", message = "Primary challenge message is required", groups = { CreateGroup2.class, UpdateGroup2.class })
    public String primaryMessage;

    @Pattern(regexp = ".*\\S+.*", message = "Secondary challenge message is required", groups = { CreateGroup2.class, UpdateGroup2.class })
    public String secondaryMessage;

    /**
     * Copies both messages as they are, nulls included; a null endpoint throws
     * NullPointerException.
     */
    public static ChallengeMessages fromConfiguration(final ChallengeInteractiveEndpoint challengeInteractiveEndpoint) {
        final ChallengeMessages challengeMessages = new ChallengeMessages();
        challengeMessages.primaryMessage = challengeInteractiveEndpoint.getPrimaryMessage();
        challengeMessages.secondaryMessage = challengeInteractiveEndpoint.getSecondaryMessage();
        return challengeMessages;
    }

    @Override
    public AuthEndpoint toConfiguration() {
        // With a null mode, a null primary becomes defaultMessages[3] and a null secondary becomes
        // defaultMessages[2]. With any other mode the endpoint gets the primary message twice, so
        // a primary of "Enter code" yields ("Enter code", "Enter code") and the secondary field is
        // not read.
        final String mode = DirectoryConfiguration.getMode();
        String primaryMessage = this.primaryMessage;
        String secondaryMessage = primaryMessage;
        if (mode == null) {
            if (primaryMessage == null) {
                primaryMessage = ChallengeMessages.defaultMessages[3];
            }
            secondaryMessage = this.secondaryMessage;
            if (secondaryMessage == null) {
                secondaryMessage = ChallengeMessages.defaultMessages[2];
            }
        }
        return new ChallengeInteractiveEndpoint(primaryMessage, secondaryMessage);
    }
}
