package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.LdapDirectory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SingleResolver<ReturnType> implements DirectoryStrategy<ReturnType, LdapDirectory> {

    private static final Logger log;

    private final LdapDirectory directory;

    private static final String[] STRINGS;

    // Decodes the string table
    static {
        String[] strings = new String[2];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 40;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (27 ^ mask));
                position++;
            } while (position < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
            } else {
                break;
            }
        }
        STRINGS = strings;
        log = LoggerFactory.getLogger(STRINGS[0]);
    }

    SingleResolver(LdapDirectory directory) {
        this.directory = directory;
    }

    @Override
    public ReturnType resolve(AuthRequest credentials, DirectoryAction<ReturnType, LdapDirectory> action) throws AuthenticationException {
        log.debug(STRINGS[1], directory.getName());

        return action.apply(directory);
    }
}
