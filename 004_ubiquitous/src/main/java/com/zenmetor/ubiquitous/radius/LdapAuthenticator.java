/*
 * Authenticates a RADIUS user by binding to LDAP with the given name and password. When an
 * attribute mapping is configured, it may add one RADIUS attribute to the request, chosen from the
 * user's directory DNs. loginCache calls the lambda with an LdapEntry; the lambda opens a
 * connection, binds, optionally looks up DNs and closes the connection. A rejected bind yields
 * FAILURE, and an LdapException becomes AuthenticationException.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.AttributeMapping;
import com.zenmetor.ubiquitous.config.LdapConfig2;
import com.zenmetor.ubiquitous.config.LdapEntry;
import com.zenmetor.ubiquitous.core.AuthRequest;
import com.zenmetor.ubiquitous.core.AuthenticationException;
import com.zenmetor.ubiquitous.core.ConnectionFactory;
import com.zenmetor.ubiquitous.core.LdapConnection;
import com.zenmetor.ubiquitous.core.LdapException;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusAttributeFactory;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LdapAuthenticator implements Authenticator {
    private static final String[] strings;

    // The class's text is stored encoded and unpacked once when the class loads.
    static {
        // There are seventeen slots, indices 0 to 16. The second unpack starts at the index the
        // first one returned.
        String[] decoded = new String[17];
        int count = unpack(decoded, 0, "", '\u001f', 96);
        unpack(decoded, count, "", 'L', 89);
        strings = decoded;
    }

    /**
     * The dictionary combines the standard and FreeRADIUS definitions, so mapping attribute names
     * can come from either set.
     */
    private static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(),
            new FreeRadiusDictionary());
    private static final FreeRadiusAttributeFactory attributeFactory =
            new FreeRadiusAttributeFactory(dictionary);
    /**
     * Static initializers run in source order, so this line must stay below the static block;
     * otherwise strings is still null here.
     */
    private static final Logger log = LoggerFactory.getLogger(strings[1]);
    private final AttributeMapping mapping;
    private final ConnectionFactory connectionFactory;
    private final ValueCache<AuthOutcome, LdapEntry> loginCache;

    LdapAuthenticator(LdapConfig2 config, ConnectionFactory connectionFactory) {
        // Null means no mapping is configured; authenticate then only binds and adds no attribute.
        this.mapping = config.getAttributeMapping().orElse(null);
        this.connectionFactory = connectionFactory;
        this.loginCache = ValueCache.of(config.getEntries());
    }

    @Override
    public AuthOutcome authenticate(AuthRequest request, final String user, final String pw)
            throws AuthenticationException {
        return loginCache.apply(request, (entry) -> {
            log.debug(strings[10], entry.getName(),
                    entry.getEndpoint().getHost());
            // Try-with-resources closes the connection on every path, including when an exception
            // is thrown.
            try (LdapConnection connection = connectionFactory.create(entry, log).open()) {
                boolean success = connection.bind(user, pw);
                if (success) {
                    log.debug(strings[0], user);
                }
                if (success && mapping != null) {
                    log.trace(strings[7]);
                    List<String> uidValues = connection.lookupDns(user);
                    List<String> values = new ArrayList<String>();
                    for (String dn : uidValues) {
                        try {
                            // Keeps only the value of the DN's leading RDN. For example,
                            // cn=Admins,ou=Groups,dc=example,dc=com gives Admins.
                            values.add(new DN(dn).getRDN().getNameValuePairs().first().getAttributeValue());
                        } catch (LDAPException ex) {
                            // A malformed DN is rethrown unchecked. It escapes the LdapException
                            // handler below instead of becoming AuthenticationException.
                            throw new RuntimeException(strings[6], ex);
                        }
                    }
                    log.debug(strings[15], mapping.getAttributeName(),
                            String.join(strings[5], mapping.getValues()));
                    log.debug(strings[13], String.join(strings[2], values));
                    // Only one value is chosen even when several match, so at most one attribute
                    // is added.
                    Optional<String> firstCommonValue = firstMatch(mapping.getValues(), values);
                    if (firstCommonValue.isPresent()) {
                        log.trace(strings[8], firstCommonValue.get());
                        try {
                            Attribute attr =
                                    attributeFactory.build(mapping.getAttributeName(), firstCommonValue.get());
                            // build may return null or throw ValueFormatException. Either case is
                            // only logged, and the bind result still decides the outcome.
                            if (attr == null) {
                                log.warn(strings[16],
                                        mapping.getAttributeName());
                            } else {
                                log.debug(strings[9],
                                        mapping.getAttributeName(), firstCommonValue.get());
                                request.addAttribute(attr);
                            }
                        } catch (FreeRadiusAttributeFactory.ValueFormatException e2) {
                            log.warn(String.format(
                                    strings[3],
                                    mapping.getAttributeName(), firstCommonValue.get()),
                                    e2);
                        }
                    }
                }
                // Looks at all attributes on the request, not only one added here, and also runs
                // after a failed bind.
                if (mapping != null && request.getAttributes().isEmpty()) {
                    log.debug(strings[12], mapping.getAttributeName());
                }
                if (!success) {
                    log.debug(strings[11], user);
                }
                return success ? AuthOutcome.SUCCESS : AuthOutcome.FAILURE;
            } catch (LdapException e) {
                // A connection or protocol error differs from a rejected password: it raises
                // AuthenticationException instead of returning FAILURE.
                log.debug(strings[14], user);
                throw new AuthenticationException(strings[4], e);
            }
        });
    }

    /**
     * The caller passes the mapping's values as ldapValues and the directory values as
     * radiusValues. The outer loop walks the directory values, so their order sets priority, and
     * the mapping's spelling is returned. For example, directory [Staff, Admins] with mapping
     * [admins, staff] returns staff.
     */
    private static Optional<String> firstMatch(List<String> ldapValues, List<String> radiusValues) {
        for (String radius : radiusValues) {
            for (String ldap : ldapValues) {
                if (radius.equalsIgnoreCase(ldap)) {
                    return Optional.of(ldap);
                }
            }
        }
        return Optional.empty();
    }

    /** Splits a blob of length-prefixed chunks, decodes each and stores them from {@code index} on. */
    private static int unpack(String[] target, int index, String blob, int length, int key) {
        // The caller gives the first chunk's length; each later chunk is preceded by one char
        // holding its length. The method returns the index after the last string it stored.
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

    /**
     * XORs each character with key combined with a mask value that repeats every seven positions,
     * then interns the result.
     */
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
                return 95;
            case 2:
                return 12;
            case 3:
                return 26;
            case 4:
                return 18;
            case 5:
                return 112;
            default:
                return 73;
        }
    }
}
