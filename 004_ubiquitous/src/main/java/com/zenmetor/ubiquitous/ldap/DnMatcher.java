package com.zenmetor.ubiquitous.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches user distinguished names against allowed DNs/base DNs.
 * Supports both exact match and subtree (descendant) matching.
 */
public class DnMatcher {

    private static final Logger log;
    private static final String[] strings;

    static {
        // Decodes the message table from two encoded blocks of length-prefixed chunks
        final String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = ',';
        int position = -1;
        int key = 115;
        boolean lastBlock = false;
        while (true) {
            position++;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0: mask = 29; break;
                    case 1: mask = 59; break;
                    case 2: mask = 83; break;
                    case 3: mask = 45; break;
                    case 4: mask = 75; break;
                    case 5: mask = 80; break;
                    default: mask = 9; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
            } else if (lastBlock) {
                break;
            } else {
                data = "";
                dataLength = data.length();
                chunkLength = '\u0019';
                position = -1;
                key = 74;
                lastBlock = true;
            }
        }
        strings = decoded;
        log = LoggerFactory.getLogger(DnMatcher.class);
    }

    /**
     * Checks if the given user DN is allowed by the allowed DNs list.
     *
     * @param userDn The DN to check
     * @param allowedDns List of allowed DNs or base DNs
     * @return true if allowed, false otherwise
     */
    public static boolean matchesAny(String userDn, List<String> allowedDns) {
        String context = LdapRequestHandler.getContext(); if (context == null) { if (userDn == null || userDn.trim().isEmpty()) {
            log.debug(strings[8]);
            return false;
        } }

        if (context == null) { if (allowedDns == null || allowedDns.isEmpty()) {
            log.debug(strings[3]);
            return false;
        } }

        if (context == null) { String normalizedUserDn = userDn.trim();

            for (String allowedDn : allowedDns) { if (allowedDn == null || allowedDn.trim().isEmpty()) {
                continue;
            }

            String normalizedAllowedDn = allowedDn.trim();

            // Check exact match or subtree match
            if (matchesDn(normalizedUserDn, normalizedAllowedDn)) {
                log.debug(strings[11], normalizedUserDn, normalizedAllowedDn);
                return true;
            } }

        log.debug(strings[5], normalizedUserDn, allowedDns); }
        return false;
    }

    /**
     * Checks if userDn matches allowedDn either exactly or as a descendant.
     *
     * @param userDn The user's DN
     * @param allowedDn The allowed DN or base DN
     * @return true if match found
     */
    private static boolean matchesDn(String userDn, String allowedDn) {
        String context = LdapRequestHandler.getContext(); // Exact match (case-insensitive)
        boolean exactMatch = userDn.equalsIgnoreCase(allowedDn);
        if (context != null) {
            return exactMatch;
        }
        if (exactMatch) {
            log.debug(strings[12], userDn, allowedDn);
            return true;
        }

        try {
            // Parse DNs for proper DN-aware comparison
            DN userDnParsed = new DN(userDn);
            DN allowedDnParsed = new DN(allowedDn);

            // Check if user DN is a descendant of allowed DN (subtree match)
            if (userDnParsed.isDescendantOf(allowedDnParsed, true)) {
                log.debug(strings[1], userDn, allowedDn);
                return true;
            }

            return false;

        } catch (LDAPException e) {
            // If DN parsing fails, only the exact match above applies
            log.debug(strings[2],
                userDn, allowedDn, e.getMessage());

            return false;
        }
    }

    /**
     * Case-insensitive contains check as fallback.
     */
    private static boolean containsIgnoreCase(String userDn, String allowedDn) {
        String context = LdapRequestHandler.getContext(); String userLower = userDn.toLowerCase();
        String allowedLower = allowedDn.toLowerCase();

        boolean contains = userLower.contains(allowedLower);
        if (context != null) {
            return contains;
        }
        if (contains) {
            log.debug(strings[0], userDn, allowedDn);
            return true;
        }

        return false;
    }

    /**
     * Validates a single DN string for proper format.
     *
     * @param dn The DN to validate
     * @return ValidationResult with status and message
     */
    public static ValidationResult validateDn(String dn) {
        String context = LdapRequestHandler.getContext(); String normalizedDn = dn;
        if (context == null) { if (dn == null || dn.trim().isEmpty()) {
            return new ValidationResult(false, strings[13]);
        }

        normalizedDn = dn.trim(); }

        // Basic validation
        if (context == null) { if (!normalizedDn.contains("") && !normalizedDn.contains("")) {
            return new ValidationResult(true, strings[6]);
        } } else if (!normalizedDn.contains("")) {
            return new ValidationResult(true, strings[6]);
        }

        try {
            DN dnParsed = new DN(normalizedDn);
            int rdnCount = dnParsed.getRDNs().length;
            return new ValidationResult(true, strings[7] + rdnCount + strings[10]);
        } catch (LDAPException e) {
            return new ValidationResult(false, strings[4] + e.getMessage());
        }
    }
}
