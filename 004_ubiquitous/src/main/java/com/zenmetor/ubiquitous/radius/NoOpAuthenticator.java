package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NoOpAuthenticator implements Authenticator {
    private static final String[] strings;

    // The class's text is stored encoded and unpacked once when the class loads.
    static {
        String[] decoded = new String[2];
        unpack(decoded, 0, "", '\u000e', 29);
        strings = decoded;
    }

    private static final Logger log = LoggerFactory.getLogger(strings[0]);

    @Override
    public AuthOutcome authenticate(AuthRequest request, String user, String password) {
        log.debug(strings[1]);
        return AuthOutcome.SUCCESS;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /** Splits a blob of length-prefixed chunks, decodes each and stores them from {@code index} on. */
    private static int unpack(String[] target, int index, String blob, int length, int key) {
        int position = 0;
        while (true) {
            target[index++] = decode(blob.substring(position, position + length), key);
            position += length;
            if (position >= blob.length()) {
                return index;
            }
            length = blob.charAt(position++);
        }
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
        } while (++i < chars.length);
        return new String(chars).intern();
    }

    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 107;
            case 1:
                return 114;
            case 2:
                return 95;
            case 3:
                return 70;
            case 4:
                return 55;
            case 5:
                return 80;
            default:
                return 89;
        }
    }
}
