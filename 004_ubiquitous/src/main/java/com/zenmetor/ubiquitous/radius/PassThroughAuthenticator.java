package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.core.AuthRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PassThroughAuthenticator implements Authenticator {

    private static final String[] STRINGS;

    static {
        final String[] strings = new String[2];
        decode(strings, "", '\u000e', 32);
        STRINGS = strings;
    }

    private static final Logger logger = 
        LoggerFactory.getLogger(STRINGS[0]);

    /**
     * Decodes the length-prefixed entries of an encoded string table into the target array.
     */
    private static void decode(final String[] target, final String encoded, final int firstLength, final int seed) {
        int count = 0;
        int length = firstLength;
        int position = 0;
        while (true) {
            final char[] chars = encoded.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (seed ^ keyAt(index % 7)));
                index++;
            } while (index < chars.length);
            target[count++] = new String(chars).intern();
            position += length;
            if (position >= encoded.length()) {
                return;
            }
            // the next entry's length is stored in the character that precedes it
            length = encoded.charAt(position);
            position++;
        }
    }

    private static int keyAt(final int slot) {
        switch (slot) {
            case 0:
                return 8;
            case 1:
                return 12;
            case 2:
                return 8;
            case 3:
                return 26;
            case 4:
                return 122;
            case 5:
                return 104;
            default:
                return 16;
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public AuthResult authenticate(final AuthRequest request, final String username, final String password) {
        logger.debug(STRINGS[1]);
        return AuthResult.SUCCESS;
    }
}
