package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.model.AccountEntry;
import com.zenmetor.ubiquitous.model.GroupFilterSettings;
import com.zenmetor.ubiquitous.directory.AuthenticationException;
import com.zenmetor.ubiquitous.directory.LdapException;
import com.zenmetor.ubiquitous.directory.AuthRequest;
import com.zenmetor.ubiquitous.directory.Environment;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LdapGroupChallenge implements ChallengeFilter {

    private static final Logger log;
    private final GroupFilterSettings settings;
    private final Environment connectionProvider;
    private final DirectoryResolver<Boolean, AccountEntry> cache;
    private static final String[] STRINGS;

    // Decodes the obfuscated string table: length-prefixed chunks, each XOR-ed with a seed and a rotating key
    static {
        final String[] strings = new String[20];
        final String[] blobs = {"", ""};
        final int[] firstLengths = {2, ';'};
        final int[] seeds = {83, 97};
        final int[] keys = {37, 117, 27, 13, 89, 54, 67};
        int count = 0;
        for (int phase = 0; phase < blobs.length; phase++) {
            final String blob = blobs[phase];
            int length = firstLengths[phase];
            int position = 0;
            while (true) {
                final char[] chars = blob.substring(position, position + length).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (seeds[phase] ^ keys[index % 7]));
                    index++;
                } while (index < chars.length);
                strings[count++] = new String(chars).intern();
                position += length;
                if (position >= blob.length()) {
                    break;
                }
                length = blob.charAt(position);
                position++;
            }
        }
        STRINGS = strings;
        log = LoggerFactory.getLogger(STRINGS[9]);
    }

    
    LdapGroupChallenge(final GroupFilterSettings settings, final Environment connectionProvider) {
        this.settings = settings;
        this.connectionProvider = connectionProvider;
        this.cache = DirectoryResolver.of(settings.getCacheSettings());
    }

    @Override
    public boolean shouldChallenge(final AuthRequest request, final String username) throws AuthenticationException {
        return this.cache.resolve(request, (entry) -> {
            log.debug(STRINGS[13]);
            log.debug(STRINGS[12], String.join(STRINGS[5], settings.getIncludedGroups()));
            log.debug(STRINGS[16], String.join(STRINGS[0], settings.getExcludedGroups()));
            log.debug(STRINGS[11], entry.getName(), entry.getDirectory().getName());

            try (final var client = connectionProvider.connect(entry, log).getClient()) {
                final List<String> memberOf = client.findGroups(username);
                final List<String> realCommonGroupName = new ArrayList<>();

                log.debug(STRINGS[6], username, memberOf.size());
                log.debug(STRINGS[15],
                        memberOf.stream().map((group) -> "" + group + "").collect(Collectors.joining(STRINGS[0])));

                for (final String group : memberOf) {
                    try {
                        realCommonGroupName.add(new DN(group).getRDN().getNameValuePairs().first().getAttributeValue());
                    } catch (LDAPException e) {
                        throw new RuntimeException(STRINGS[2], e);
                    }
                }

                log.debug(STRINGS[3], String.join(STRINGS[0], realCommonGroupName));

                if (!settings.getIncludedGroups().isEmpty() && !settings.getExcludedGroups().isEmpty()) {
                    // "Exclude" rule matched, short circuit group search answer to block user
                    final Optional<String> eliminatorGroup = findMatchIgnoreCase(settings.getExcludedGroups(),
                            realCommonGroupName);
                    if (eliminatorGroup.isPresent()) {
                        log.info(STRINGS[14], eliminatorGroup.get());
                        return false;
                    }

                    final Optional<String> inclusiveFilter = findMatchIgnoreCase(settings.getIncludedGroups(),
                            realCommonGroupName);
                    final boolean hasInclusiveFilter = inclusiveFilter.isPresent();
                    if (hasInclusiveFilter) {
                        log.info(STRINGS[17], inclusiveFilter.get());
                    } else {
                        log.info(STRINGS[19]);
                    }
                    return hasInclusiveFilter;
                }

                if (!settings.getIncludedGroups().isEmpty()) {
                    final Optional<String> inclusiveFilter = findMatchIgnoreCase(settings.getIncludedGroups(),
                            realCommonGroupName);
                    final boolean hasInclusiveFilter = inclusiveFilter.isPresent();
                    if (hasInclusiveFilter) {
                        log.info(STRINGS[18], inclusiveFilter.get());
                    } else {
                        log.info(STRINGS[7]);
                    }
                    return hasInclusiveFilter;
                }

                if (!settings.getExcludedGroups().isEmpty()) {
                    final Optional<String> eliminatorGroup = findMatchIgnoreCase(settings.getExcludedGroups(),
                            realCommonGroupName);
                    final boolean hasExclusiveFilter = eliminatorGroup.isPresent();
                    if (hasExclusiveFilter) {
                        log.info(STRINGS[10], eliminatorGroup.get());
                    } else {
                        log.info(STRINGS[8]);
                    }
                    return !hasExclusiveFilter;
                }

                log.info(STRINGS[4]);
                return true;
            } catch (LdapException e) {
                throw new AuthenticationException(STRINGS[1], e);
            }

        });
    }

    // Returns the entry of "match" equal, ignoring case, to the first name in "list" that has one
    private static Optional<String> findMatchIgnoreCase(final List<String> match, final List<String> list) {
        for (String l : list) {
            for (String m : match) {
                if (l.equalsIgnoreCase(m)) {
                    return Optional.of(m);
                }
            }
        }

        return Optional.empty();
    }
}
