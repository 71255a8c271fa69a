/*
 * Decides whether a login request must face an extra challenge, based on the user's LDAP group
 * membership. The directory resolver picks a directory for the request and runs the lambda in
 * requiresChallenge. The lambda connects through the reporter factory, reads the user's group DNs,
 * reduces each DN to a short name, and compares those names case-insensitively with the configured
 * challenge and bypass lists. Which list is set decides the outcome, and directory failures
 * surface as AuthenticationException.
 */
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
    /**
     * Built once in the constructor from the configured directory; its Boolean result is what
     * requiresChallenge returns.
     */
    private final DirectoryResolver<Boolean, LdapDirectory> directoryResolver;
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
        // The logger name is read from STRINGS, so it can only be created after the table is
        // filled above.
        log = LoggerFactory.getLogger(STRINGS[9]);
    }

    
    LdapGroupChallenge(final GroupMembership settings, final ReporterFactory connectionProvider) {
        this.settings = settings;
        this.connectionProvider = connectionProvider;
        this.directoryResolver = DirectoryResolver.of(settings.getDirectory());
    }

    /**
     * A true result means the user must be challenged; false lets them through without a
     * challenge.
     */
    @Override
    public boolean requiresChallenge(final AuthRequest request, final String username) throws AuthenticationException {
        return this.directoryResolver.resolve(request, (directory) -> {
            log.debug(STRINGS[13]);
            log.debug(STRINGS[12], String.join(STRINGS[5], settings.getChallengeGroups()));
            log.debug(STRINGS[16], String.join(STRINGS[0], settings.getBypassGroups()));
            log.debug(STRINGS[11], directory.getName(), directory.getHostConfiguration().getHost());

            // Try-with-resources closes the connection on every return path, including the early
            // bypass return.
            try (final var client = connectionProvider.createReporter(directory, log).connect()) {
                final List<String> memberOf = client.getUserAttributeValues(username);
                final List<String> groupNames = new ArrayList<>();

                log.debug(STRINGS[6], username, memberOf.size());
                log.debug(STRINGS[15],
                        memberOf.stream().map((group) -> "" + group + "").collect(Collectors.joining(STRINGS[0])));

                for (final String group : memberOf) {
                    try {
                        // Keeps the value of the first name-value pair of the leftmost RDN, so
                        // "CN=VPN Users,OU=Groups,DC=example,DC=com" becomes "VPN Users".
                        groupNames.add(new DN(group).getRDN().getNameValuePairs().first().getAttributeValue());
                    } catch (LDAPException e) {
                        // A malformed DN aborts the whole check with an unchecked exception
                        // instead of the AuthenticationException below.
                        throw new RuntimeException(STRINGS[2], e);
                    }
                }

                log.debug(STRINGS[3], String.join(STRINGS[0], groupNames));

                // When both lists are set, bypass is checked first and wins. With challenge
                // [Admins], bypass [Service] and user groups [admins, service], the result is
                // false.
                if (!settings.getChallengeGroups().isEmpty() && !settings.getBypassGroups().isEmpty()) {
                    // "Exclude" rule matched, short circuit group search answer to block user
                    final Optional<String> bypassGroup = findMatchIgnoreCase(settings.getBypassGroups(),
                            groupNames);
                    if (bypassGroup.isPresent()) {
                        log.info(STRINGS[14], bypassGroup.get());
                        return false;
                    }

                    final Optional<String> challengeGroup = findMatchIgnoreCase(settings.getChallengeGroups(),
                            groupNames);
                    final boolean inChallengeGroup = challengeGroup.isPresent();
                    if (inChallengeGroup) {
                        log.info(STRINGS[17], challengeGroup.get());
                    } else {
                        log.info(STRINGS[19]);
                    }
                    return inChallengeGroup;
                }

                // With only a challenge list, only members of a listed group are challenged.
                if (!settings.getChallengeGroups().isEmpty()) {
                    final Optional<String> challengeGroup = findMatchIgnoreCase(settings.getChallengeGroups(),
                            groupNames);
                    final boolean inChallengeGroup = challengeGroup.isPresent();
                    if (inChallengeGroup) {
                        log.info(STRINGS[18], challengeGroup.get());
                    } else {
                        log.info(STRINGS[7]);
                    }
                    return inChallengeGroup;
                }

                // With only a bypass list, the result is inverted: members skip the challenge and
                // everyone else gets it.
                if (!settings.getBypassGroups().isEmpty()) {
                    final Optional<String> bypassGroup = findMatchIgnoreCase(settings.getBypassGroups(),
                            groupNames);
                    final boolean inBypassGroup = bypassGroup.isPresent();
                    if (inBypassGroup) {
                        log.info(STRINGS[10], bypassGroup.get());
                    } else {
                        log.info(STRINGS[8]);
                    }
                    return !inBypassGroup;
                }

                // With neither list configured, every user is challenged.
                log.info(STRINGS[4]);
                return true;
            } catch (LdapException e) {
                // Failures to connect or to read the user's attributes become an
                // AuthenticationException for the caller.
                throw new AuthenticationException(STRINGS[1], e);
            }

        });
    }

    // Returns the entry of "match" equal, ignoring case, to the first name in "list" that has one
    private static Optional<String> findMatchIgnoreCase(final List<String> match, final List<String> list) {
        // The user's groups form the outer loop, so their order decides which match is found
        // first. The configured spelling is returned, for example "Admins" for a user group
        // "ADMINS". An empty list on either side gives an empty result.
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
