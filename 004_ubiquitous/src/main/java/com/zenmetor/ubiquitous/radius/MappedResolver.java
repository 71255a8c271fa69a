/*
 * Routes each request to a directory chosen by the domain part of the user name. The constructor
 * copies the configured domain mappings into a table keyed by lower-cased domain. resolve parses
 * the user name, looks the domain up in that table, and hands the request to a fresh
 * DirectoryResolver for the mapped directory. That directory may be any supported kind, including
 * another switching one. A request with no domain or an unmapped domain is rejected with
 * AuthenticationException.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DomainConfig;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.SwitchingDirectory;
import com.zenmetor.ubiquitous.crypto.AccountName;
import com.zenmetor.ubiquitous.crypto.AccountNameParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MappedResolver<ReturnType> implements DirectoryStrategy<ReturnType, LdapDirectory> {

    private static final Logger log;
    private final SwitchingDirectory directoryMap;
    /**
     * Maps each lower-cased domain name to its target directory. It is filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, Directory> directories;
    private static final String[] STRINGS;

    // Decodes the string table in two passes, each with its own key
    static {
        String[] strings = new String[8];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '5';
        int offset = -1;
        int key = 106;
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
                        mask = 64;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 13;
                        break;
                    default:
                        mask = 15;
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
                chunkLength = '$';
                offset = -1;
                key = 2;
                lastPart = true;
            }
        }
        STRINGS = strings;
        // The logger's name is taken from the table, so this line must follow the assignment of
        // STRINGS.
        log = LoggerFactory.getLogger(STRINGS[1]);
    }

    MappedResolver(SwitchingDirectory directoryMap) {
        directories = new HashMap<String, Directory>();

        this.directoryMap = directoryMap;

        for (DomainConfig entry : this.directoryMap.getMappings()) {
            // Locale.ROOT keeps lower-casing independent of the default locale, matching the
            // lookup in resolve. Names that differ only in case share one key, and with
            // HashMap.put the later mapping replaces the earlier one.
            final String domain = entry.getName().toLowerCase(Locale.ROOT);
            final Directory directory = entry.getDirectory();

            // Mappings without a directory are left out, so their domains count as unmapped and
            // are rejected in resolve.
            if (directory != null) {
                directories.put(domain, entry.getDirectory());
            }
        }
    }

    @Override
    public ReturnType resolve(AuthRequest credentials, DirectoryAction<ReturnType, LdapDirectory> action) throws AuthenticationException {
        log.debug(STRINGS[4], directoryMap.getName());

        AccountName parsed = AccountNameParser.parse(credentials.getUsername());

        // A user name without a domain cannot be routed, so the request fails instead of falling
        // back to some other directory.
        if (parsed.getDomain().isEmpty()) {
            log.debug(STRINGS[3], credentials.getUsername());

            throw new AuthenticationException(STRINGS[7] + credentials.getUsername() + STRINGS[2]);
        } else {
            // Lower-cased the same way as the keys, so a parsed domain "Sales" finds the key
            // "sales". The messages below still show the domain as typed.
            String domain = parsed.getDomain().get().toLowerCase(Locale.ROOT);

            if (!directories.containsKey(domain)) {
                throw new AuthenticationException(STRINGS[0] + parsed.getDomain().get() + STRINGS[6]);
            }

            log.info(STRINGS[5], parsed.getDomain().get(), parsed.getName());

            // A new resolver is built on every call. Its directory type is fixed to LdapDirectory
            // so that the same action can be passed through.
            return DirectoryResolver.<ReturnType, LdapDirectory>of(directories.get(domain)).resolve(credentials, action);
        }
    }
}
