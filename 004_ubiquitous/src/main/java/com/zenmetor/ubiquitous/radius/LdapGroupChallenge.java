package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.ldap.LdapException;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.ldap.ReporterFactory;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LdapGroupChallenge implements ChallengePolicy {

    private static final Logger log;
    private final GroupMembership settings;
    private final ReporterFactory connectionProvider;
    private final DirectoryResolver<Boolean, LdapDirectory> cache;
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

    
    LdapGroupChallenge(final GroupMembership settings, final ReporterFactory connectionProvider) {
        this.settings = settings;
        this.connectionProvider = connectionProvider;
        this.cache = DirectoryResolver.of(settings.getDirectory());
    }

    @Override
    public boolean requiresChallenge(final AuthRequest request, final String username) throws AuthenticationException {
        return this.cache.resolve(request, (entry) -> {
            log.debug(STRINGS[13]);
            log.debug(STRINGS[12], String.join(STRINGS[5], settings.getChallengeGroups()));
            log.debug(STRINGS[16], String.join(STRINGS[0], settings.getBypassGroups()));
            log.debug(STRINGS[11], entry.getName(), entry.getHostConfiguration().getHost());

            try (final var client = connectionProvider.createReporter(entry, log).connect()) {
                final List<String> memberOf = client.getUserAttributeValues(username);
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

                if (!settings.getChallengeGroups().isEmpty() && !settings.getBypassGroups().isEmpty()) {
                    // "Exclude" rule matched, short circuit group search answer to block user
                    final Optional<String> eliminatorGroup = findMatchIgnoreCase(settings.getBypassGroups(),
                            realCommonGroupName);
                    if (eliminatorGroup.isPresent()) {
                        log.info(STRINGS[14], eliminatorGroup.get());
                        return false;
                    }

                    final Optional<String> inclusiveFilter = findMatchIgnoreCase(settings.getChallengeGroups(),
                            realCommonGroupName);
                    final boolean hasInclusiveFilter = inclusiveFilter.isPresent();
                    if (hasInclusiveFilter) {
                        log.info(STRINGS[17], inclusiveFilter.get());
                    } else {
                        log.info(STRINGS[19]);
                    }
                    return hasInclusiveFilter;
                }

                if (!settings.getChallengeGroups().isEmpty()) {
                    final Optional<String> inclusiveFilter = findMatchIgnoreCase(settings.getChallengeGroups(),
                            realCommonGroupName);
                    final boolean hasInclusiveFilter = inclusiveFilter.isPresent();
                    if (hasInclusiveFilter) {
                        log.info(STRINGS[18], inclusiveFilter.get());
                    } else {
                        log.info(STRINGS[7]);
                    }
                    return hasInclusiveFilter;
                }

                if (!settings.getBypassGroups().isEmpty()) {
                    final Optional<String> eliminatorGroup = findMatchIgnoreCase(settings.getBypassGroups(),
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
