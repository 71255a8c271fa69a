package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.GroupAttribute;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.ldap.LdapClient;
import com.zenmetor.ubiquitous.ldap.ReporterFactory;
import com.zenmetor.ubiquitous.ldap.LdapException;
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

final class LdapRadiusAuthenticator implements Authenticator {

    private static final String[] STRINGS;

    static {
        final String[] strings = new String[17];
        final int count = decode(strings, 0, "", '(', 81);
        decode(strings, count, "", '\u0002', 105);
        STRINGS = strings;
    }
    
    private static final Dictionary dictionary = Dictionaries.of(
        new StandardDictionary(),
        new FreeRadiusDictionary()
    );

    private static final FreeRadiusAttributeFactory attributeFactory = 
        new FreeRadiusAttributeFactory(dictionary);

    private static final Logger logger = 
        LoggerFactory.getLogger(STRINGS[1]);

    private final GroupAttribute attributeMapping;
    private final ReporterFactory connectionFactory;
    private final DirectoryResolver<AuthOutcome, LdapDirectory> directoryResolver;

    LdapRadiusAuthenticator(final LdapDirectoryConfiguration directoryConfig, final ReporterFactory connectionFactory) {
        this.attributeMapping = directoryConfig.getGroupAttribute().orElse(null);
        this.connectionFactory = connectionFactory;
        this.directoryResolver = DirectoryResolver.of(directoryConfig.getDirectory());
    }

    /**
     * Decodes the length-prefixed entries of an encoded string table into the target array,
     * starting at the given offset, and returns the offset after the last entry.
     */
    private static int decode(final String[] target, int offset, final String encoded, final int firstLength, final int seed) {
        int length = firstLength;
        int position = 0;
        while (true) {
            final char[] chars = encoded.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (seed ^ keyAt(index % 7)));
                index++;
            } while (index < chars.length);
            target[offset++] = new String(chars).intern();
            position += length;
            if (position >= encoded.length()) {
                return offset;
            }
            // the next entry's length is stored in the character that precedes it
            length = encoded.charAt(position);
            position++;
        }
    }

    private static int keyAt(final int slot) {
        switch (slot) {
            case 0:
                return 2;
            case 1:
                return 43;
            case 2:
                return 104;
            case 3:
                return 15;
            case 4:
                return 85;
            case 5:
                return 17;
            default:
                return 5;
        }
    }

    /**
     * Returns the first configured value that matches one of the returned values, ignoring case.
     */
    private static Optional<String> findCaseInsensitiveMatch(final List<String> attrsToFind, final List<String> attrsReturned) {
        for (final String attrVal : attrsReturned) {
            for (final String attrName : attrsToFind) {
                if (attrVal.equalsIgnoreCase(attrName)) {
                    return Optional.of(attrName);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public AuthOutcome authenticate(final AuthRequest request, final String username, final String password) throws AuthenticationException {
        return directoryResolver.resolve(request, directory -> {
            logger.debug(STRINGS[13], directory.getName(), directory.getHostConfiguration().getHost());

            try (
                final LdapClient connection = connectionFactory.createReporter(directory, logger).connect();
            ) {
                boolean authenticated = connection.authenticate(username, password);

                if (authenticated) {
                    logger.debug(STRINGS[14], username);
                }

                if (authenticated && attributeMapping != null) {
                    logger.trace(STRINGS[0]);
                    final List<String> dns = connection.getUserAttributeValues(username);
                    final List<String> attrsReturnedByDirectory = new ArrayList<>();
                    for (final String dn : dns) {
                        try {
                            final DN dninfo = new DN(dn);
                            final String val = dninfo.getRDN().getNameValuePairs().first().getAttributeValue();
                            attrsReturnedByDirectory.add(val);
                        } catch (LDAPException e) {
                            throw new RuntimeException(STRINGS[12], e);
                        }
                    }

                    logger.debug(STRINGS[5], attributeMapping.getAttribute(), String.join(STRINGS[15], attributeMapping.getGroups()));
                    logger.debug(STRINGS[8], String.join(STRINGS[3], attrsReturnedByDirectory));
                    final Optional<String> matchedGroup = findCaseInsensitiveMatch(attributeMapping.getGroups(), attrsReturnedByDirectory);

                    if (matchedGroup.isPresent()) {
                        logger.trace(STRINGS[10], matchedGroup.get());
                        try {
                            final Attribute attr = attributeFactory.build(attributeMapping.getAttribute(), matchedGroup.get());
                            if (attr != null) {
                                logger.debug(STRINGS[2], attributeMapping.getAttribute(), matchedGroup.get());
                                request.addReplyAttribute(attr);
                            } else {
                                logger.warn(STRINGS[9], attributeMapping.getAttribute());
                            }
                        } catch (FreeRadiusAttributeFactory.ValueFormatException e) {
                            logger.warn(String.format(STRINGS[4], attributeMapping.getAttribute(), matchedGroup.get()), e);
                        }
                    } 
                }

                if (attributeMapping != null) {
                    final boolean mapped = !request.getReplyAttributes().isEmpty();
                    if (!mapped) {
                        logger.debug(STRINGS[11], attributeMapping.getAttribute());
                    }
                }

                if (!authenticated) {
                    logger.debug(STRINGS[16], username);
                }

                return authenticated ? AuthOutcome.SUCCESS : AuthOutcome.FAILURE;
            } catch (LdapException e) {
                logger.debug(STRINGS[7], username);
                throw new AuthenticationException(STRINGS[6], e);
            }
        });
    }
}
