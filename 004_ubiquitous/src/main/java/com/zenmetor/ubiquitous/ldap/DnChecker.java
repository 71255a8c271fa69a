package com.zenmetor.ubiquitous.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DN matching utility.
 *
 * <p>Takes a client DN and a list of allowed DNs and
 * determines whether the client DN is one of them or lies beneath one.
 * When DN parsing fails, only an exact match counts.
 */
public class DnChecker {

    private static final Logger log;
    private static final String[] messages;

    // String constants are stored masked and unpacked when the class is loaded
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = ',';
        int offset = -1;
        int key = 34;
        boolean lastBlock = false;
        while (true) {
            offset++;
            decoded[count++] = unmask(packed.substring(offset, offset + chunkLength), key);
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
            } else if (lastBlock) {
                break;
            } else {
                packed = "";
                packedLength = packed.length();
                chunkLength = '\u0013';
                offset = -1;
                key = 49;
                lastBlock = true;
            }
        }
        messages = decoded;
        log = LoggerFactory.getLogger(DnChecker.class);
    }

    private static String unmask(String masked, int key) {
        char[] chars = masked.toCharArray();
        int index = 0;
        do {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 107;
                    break;
                case 1:
                    salt = 75;
                    break;
                case 2:
                    salt = 80;
                    break;
                case 3:
                    salt = 84;
                    break;
                case 4:
                    salt = 37;
                    break;
                case 5:
                    salt = 103;
                    break;
                default:
                    salt = 30;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Determines whether the client DN matches any allowed DN patterns.
     *
     * @param clientDn      The client DN
     * @param allowedDns    List of allowed DN strings
     * @return {@code true} if at least one allowed DN matches; {@code false} otherwise
     */
    public static boolean matchesAny(String clientDn, List<String> allowedDns) {
        if (clientDn == null || clientDn.trim().isEmpty()) {
            log.debug(messages[7]);
            return false;
        }
        if (allowedDns == null || allowedDns.isEmpty()) {
            log.debug(messages[2]);
            return false;
        }

        String normalizedClientDn = clientDn.trim();

        for (String allowed : allowedDns) {
            String normalizedAllowed = allowed != null ? allowed.trim() : "";
            if (normalizedAllowed.isEmpty()) {
                continue;
            }

            if (isSameOrDescendant(normalizedClientDn, normalizedAllowed)) {
                log.debug(messages[4], normalizedClientDn, normalizedAllowed);
                return true;
            }
        }

        log.debug(messages[1], normalizedClientDn, allowedDns);
        return false;
    }

    /**
     * Parses both DNs and determines whether they are the same or the client DN is a descendant of the allowed DN.
     * If parsing fails, only the exact match counts.
     */
    private static boolean isSameOrDescendant(String clientDn, String allowedDn) {
        if (clientDn.equalsIgnoreCase(allowedDn)) {
            log.debug(messages[3], clientDn, allowedDn);
            return true;
        }

        try {
            DN parsedClientDn = new DN(clientDn);
            DN parsedAllowedDn = new DN(allowedDn);

            if (parsedClientDn.isDescendantOf(parsedAllowedDn, true)) {
                log.debug(messages[5], clientDn, allowedDn);
                return true;
            }

            return false;

        } catch (LDAPException e) {
            // When DN parsing fails, only the exact match above applies
            log.debug(messages[11],
                    clientDn, allowedDn, e.getMessage());
            return false;
        }
    }

    /**
     * Validates whether the given DN string conforms to the DN format.
     * Strings containing neither marker are accepted without parsing.
     *
     * @param dnString DN string to validate
     * @return {@link ValidationResult} indicating validity and error message
     */
    public static ValidationResult validateDn(String dnString) {
        if (dnString == null || dnString.trim().isEmpty()) {
            return new ValidationResult(false, messages[13]);
        }

        String trimmed = dnString.trim();

        if (!trimmed.contains("") && !trimmed.contains("")) {
            return new ValidationResult(true, messages[6]);
        }

        try {
            DN dn = new DN(trimmed);
            int rdnCount = dn.getRDNs().length;
            return new ValidationResult(true, messages[10] + rdnCount + messages[8]);
        } catch (LDAPException e) {
            return new ValidationResult(false, messages[12] + e.getMessage());
        }
    }
}
