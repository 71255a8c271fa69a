/*
 * Validates a directory configuration by contacting the directory it describes. For LDAP it builds
 * a configuration, opens a connection and checks first that the bind succeeds and then that
 * entries are found. For RADIUS it sends one Access-Request with fixed test credentials and, when
 * required, checks the reply for a Message-Authenticator; any other configuration type passes. The
 * constructor used decides whether settings are merged into an existing directory or built as new.
 * Failures attach messages from a string table, built in the static initializer, to the affected
 * property paths.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraints.FallbackValidation;
import com.zenmetor.ubiquitous.model.DirectoryConfiguration;
import com.zenmetor.ubiquitous.model.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.model.RadiusConfiguration;
import com.zenmetor.ubiquitous.model.UdpTransport;
import com.zenmetor.ubiquitous.a.c.DtoHelper;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.ldap.LdapException;
import com.zenmetor.ubiquitous.ldap.RadiusClientFactory;
import com.zenmetor.ubiquitous.ldap.LdapClient;
import com.zenmetor.ubiquitous.ldap.ReporterFactory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.aaa4j.radius.client.RadiusClient;
import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessRequest;

public class DirectoryConfigValidator implements ConstraintValidator<FallbackValidation, DirectoryConfiguration> {

    /**
     * Set in the static block from table entries 17 and 23.
     */
    private static final String RADIUS_TEST_USERNAME;
    private static final String RADIUS_TEST_PASSWORD;

    private final UbiquitousConfig configuration;
    /**
     * Null when built through the three-argument constructor; that null makes isValid build a new
     * configuration instead of merging into this one.
     */
    private final Directory existingDirectoryConfiguration;

    /**
     * Creates the LDAP reporter whose connect() yields the client used for the bind and entry
     * checks.
     */
    private final ReporterFactory ldapService;
    /**
     * Turns the converted RADIUS configuration into the client that sends the test request.
     */
    private final RadiusClientFactory radiusService;

    public DirectoryConfigValidator(
            UbiquitousConfig                configuration,
            Directory                       existingDirectoryConfiguration,
            ReporterFactory           ldapService,
            RadiusClientFactory             radiusService) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingDirectoryConfiguration = Objects.requireNonNull(existingDirectoryConfiguration);
        this.ldapService = Objects.requireNonNull(ldapService);
        this.radiusService = Objects.requireNonNull(radiusService);
    }

    public DirectoryConfigValidator(
            UbiquitousConfig                configuration,
            ReporterFactory           ldapService,
            RadiusClientFactory             radiusService) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingDirectoryConfiguration = null;
        this.ldapService = Objects.requireNonNull(ldapService);
        this.radiusService = Objects.requireNonNull(radiusService);
    }

    @Override
    public boolean isValid(DirectoryConfiguration directoryConfig, ConstraintValidatorContext context) {
        // Disabled up front for every branch, so each failure reports only the property-level
        // violations added below.
        context.disableDefaultConstraintViolation();
        
        if (directoryConfig instanceof LdapDirectoryConfiguration) {
            LdapDirectoryConfiguration ldapConfig = (LdapDirectoryConfiguration) directoryConfig;
            // Entry 18 is passed as the extra argument when building a new configuration.
            com.zenmetor.ubiquitous.config.LdapDirectory ldapConfiguration = existingDirectoryConfiguration != null 
                ? ldapConfig.toExistingConfiguration(existingDirectoryConfiguration, configuration)
                : ldapConfig.toNewConfiguration(configuration, messages[18]);

            // Try-with-resources closes the connection on every return path. An LdapException from
            // creating, connecting or closing lands in the outer catch, while the inner catches
            // handle failures of the individual checks.
            try (final LdapClient conn = ldapService.createReporter(ldapConfiguration).connect()) {
                try {
                    // A false result means the server answered but refused the bind, so only the
                    // bind properties are flagged; an exception instead flags both search and
                    // connection fields.
                    if (!conn.checkBind()) {
                        String message = messages[25];

                        DtoHelper.getNestedFields(messages[20], ldapConfig.search.bind)
                            .forEach(property -> context
                                .buildConstraintViolationWithTemplate(message)
                                .addPropertyNode(property)
                                .addConstraintViolation()
                            );

                        return false;
                    }
                } catch (LdapException e) {
                    // Entry 0 is a format string that receives the exception message; the same
                    // text is attached under the search prefix from entry 10 and the connection
                    // prefix from entry 16.
                    String message = String.format(messages[0], e.getMessage());

                    DtoHelper.getNestedFields(messages[10], ldapConfig.search)
                        .forEach(property -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(property)
                            .addConstraintViolation()
                        );

                    DtoHelper.getNestedFields(messages[16], ldapConfig.connection)
                        .forEach(property -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(property)
                            .addConstraintViolation()
                        );

                    return false;
                }

                try {
                    // Only reached after a successful bind; an empty result flags three fixed
                    // property names.
                    if (!conn.hasEntries()) {
                        String message = messages[3];

                        // Set.of throws IllegalArgumentException on duplicates, so entries 11, 24
                        // and 15 must differ; its iteration order is unspecified, so violations
                        // may be added in any order.
                        Set.of(messages[11], messages[24], messages[15])
                            .forEach(property -> context
                                .buildConstraintViolationWithTemplate(message)
                                .addPropertyNode(property)
                                .addConstraintViolation()
                            );

                        return false;
                    }
                } catch (LdapException e) {
                    // Same shape as the bind failure, but with its own format and with search
                    // prefix 13 and connection prefix 6.
                    String message = String.format(messages[21], e.getMessage());

                    DtoHelper.getNestedFields(messages[13], ldapConfig.search)
                        .forEach(property -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(property)
                            .addConstraintViolation()
                        );

                    DtoHelper.getNestedFields(messages[6], ldapConfig.connection)
                        .forEach(property -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(property)
                            .addConstraintViolation()
                        );

                    return false;
                }
            } catch (LdapException e) {
                // A connection-level failure, so only connection fields are flagged, reusing
                // prefix entry 6 from the entry-check handler.
                String message = String.format(messages[14], e.getMessage());

                DtoHelper.getNestedFields(messages[6], ldapConfig.connection)
                    .forEach(property -> context
                        .buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(property)
                        .addConstraintViolation()
                    );

                return false;
            }
        } else if (directoryConfig instanceof RadiusConfiguration) {
            final RadiusConfiguration radiusConfig = (RadiusConfiguration) directoryConfig;
            // Same existing-versus-new choice as the LDAP branch; entry 5 is the extra argument
            // for a new configuration.
            final ClientConfig radiusConfiguration = existingDirectoryConfiguration != null
                ? radiusConfig.toExistingConfiguration(existingDirectoryConfiguration, configuration)
                : radiusConfig.toNewConfiguration(configuration, messages[5]);

            RadiusClient client = radiusService.createClient(radiusConfiguration);

            try {
                List<Attribute<?>> attributes = new ArrayList<>();
                if (radiusConfig.sendMessageAuthenticator) {
                    attributes.add(new MessageAuthenticator());
                }

                // Test credentials come from entries 1 and 12; the password is sent as UTF-8
                // bytes.
                attributes.add(new UserName(new TextData(messages[1])));
                attributes.add(new UserPassword(new StringData(messages[12].getBytes(StandardCharsets.UTF_8))));

                // The reply's packet type is not examined, so any answer counts as reachable; only
                // a client exception or a missing required authenticator fails this branch.
                Packet result = client.send(new AccessRequest(attributes));
                if (radiusConfig.requireMessageAuthenticator) {
                    if (result.getAttribute(MessageAuthenticator.class).isEmpty()) {
                        String message = messages[26];
                        List.of(messages[28], messages[2], messages[27])
                            .forEach(property -> context
                                .buildConstraintViolationWithTemplate(message)
                                .addPropertyNode(property)
                                .addConstraintViolation()
                            );

                        return false;
                    }
                }
            } catch (RadiusClientException e) {
                // The exception message fills entry 4's format; UDP transport flags three
                // properties, while any other transport flags four by adding entries 8 and 19.
                String message = String.format(messages[4], e.getMessage());

                if (radiusConfig.transport instanceof UdpTransport) {
                    List.of(messages[9], messages[7], messages[22])
                        .forEach(property -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(property)
                            .addConstraintViolation()
                        );
                    return false;
                }

                List.of(messages[9], messages[7], messages[8], messages[19])
                    .forEach(property -> context
                        .buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(property)
                        .addConstraintViolation()
                    );

                return false;
            }
        } else {
            // Implicitly valid
        }

        // Reached when the LDAP bind and entry checks both pass, when a RADIUS reply arrives
        // carrying any required authenticator, or for any other configuration type.
        return true;
    }

    /**
     * Twenty-nine interned strings from the static block: property paths, message templates and
     * test values, looked up by index.
     */
    private static final String[] messages;

    // Decodes the encoded string table; it is stored in two blocks, each with its own mask.
    static {
        // Strings come from two keys read one after another into the same array, so the second
        // block's entries continue numbering after the first's. The first run of each key has a
        // preset length (40, then 6), and every later run's length is the char just before it.
        final String[] values = new String[29];
        int count = 0;
        String key = "";
        int keyLength = key.length();
        char keyc = 40;
        int keyMask = 4;
        boolean lastBlock = false;
        int step = -1;
        while (true) {
            step++;
            final char[] buffer = key.substring(step, step + keyc).toCharArray();
            int bufferIndex = 0;
            do {
                final int indexMask;
                switch (bufferIndex % 7) {
                    case 0:
                        indexMask = 14;
                        break;
                    case 1:
                        indexMask = 115;
                        break;
                    case 2:
                        indexMask = 97;
                        break;
                    case 3:
                        indexMask = 92;
                        break;
                    case 4:
                        indexMask = 78;
                        break;
                    case 5:
                        indexMask = 116;
                        break;
                    default:
                        indexMask = 22;
                        break;
                }
                // The XOR value combines the block mask with a position mask chosen by index mod
                // 7: position 0 uses 4 ^ 14 = 10 in the first block and 30 ^ 14 = 16 in the
                // second.
                buffer[bufferIndex] = (char) (buffer[bufferIndex] ^ (keyMask ^ indexMask));
                bufferIndex++;
            } while (bufferIndex < buffer.length);
            values[count++] = new String(buffer).intern();
            // Example: a first run of 40 chars leaves step at 0 + 40 = 40; if 40 < keyLength,
            // key.charAt(40) is the next length and the next run starts at 41.
            if ((step += keyc) < keyLength) {
                keyc = key.charAt(step);
                continue;
            }
            // The first time a key runs out, the state is reset to the second key with step back
            // at -1 and mask 30; the second time, the loop ends.
            if (lastBlock) {
                break;
            }
            key = "";
            keyLength = key.length();
            keyc = 6;
            keyMask = 30;
            step = -1;
            lastBlock = true;
        }
        messages = values;

        // Assigned after messages so both come from the finished table.
        RADIUS_TEST_USERNAME = messages[17];
        RADIUS_TEST_PASSWORD = messages[23];
    }

}
