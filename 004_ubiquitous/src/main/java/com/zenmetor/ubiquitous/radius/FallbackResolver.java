/*
 * Runs an action against a primary directory and, if that attempt fails with an authentication
 * error, repeats it against a backup directory. A static initialiser fills a table of message
 * strings, and the class logger is then named from one of its entries. The table must therefore
 * exist before the logger is created. resolve uses the other entries as its log messages.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.LdapDirectory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FallbackResolver<ReturnType> implements DirectoryStrategy<ReturnType, LdapDirectory> {

    private static final Logger log;

    private final FallbackDirectory directory;

    /**
     * Message table read by position: entries 0 to 3 are log patterns used in resolve, and entry 4
     * names the logger.
     */
    private static final String[] STRINGS;

    // Decodes the string table in two passes, each with its own key
    static {
        String[] strings = new String[5];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = ')';
        int offset = -1;
        int key = 99;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 34;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 87;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
            } else if (lastPart) {
                break;
            } else {
                data = "";
                dataLength = ""
                        .length();
                chunkLength = ' ';
                offset = -1;
                key = 118;
                lastPart = true;
            }
        }
        STRINGS = strings;
        log = LoggerFactory.getLogger(STRINGS[4]);
    }

    FallbackResolver(FallbackDirectory directory) {
        this.directory = directory;
    }

    @Override
    public ReturnType resolve(AuthRequest credentials, DirectoryAction<ReturnType, LdapDirectory> action) throws AuthenticationException {
        // The three names are wrapped in an array because this logging call takes a varargs list
        // rather than a fixed number of arguments.
        log.debug(STRINGS[0], new Object[] {
            directory.getName(),
            directory.getPrimary().getName(),
            directory.getBackup().getName()
        });

        // Only AuthenticationException leads to the backup. Any other exception from the primary
        // attempt propagates without the backup being tried.
        try {
            log.debug(STRINGS[2], directory.getPrimary().getName());

            return action.apply(directory.getPrimary());
        } catch (AuthenticationException e) {
            // The exception is passed last, so the logger records its stack trace along with the
            // primary's name.
            log.error(STRINGS[1], directory.getPrimary().getName(), e);

            log.debug(STRINGS[3], directory.getBackup().getName());

            // The action may run twice, once per directory. A failure here is not caught and
            // reaches the caller, and the primary's error is not attached to it.
            return action.apply(directory.getBackup());
        }
    }
}
