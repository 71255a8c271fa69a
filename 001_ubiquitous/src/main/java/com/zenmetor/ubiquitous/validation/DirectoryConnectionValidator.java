/*
 * Checks a directory configuration by actually contacting the directory it describes, as a Bean
 * Validation constraint for OnUpdate. isValid turns the submitted LDAP or RADIUS description into
 * a settings object, merged with an existing DirectoryConfig when one was given or built new
 * otherwise. It then tries a live bind and search for LDAP, or sends a test Access-Request for
 * RADIUS. Each failure becomes constraint violations on the matching property nodes, with
 * exception text escaped so it is not read as template syntax. All property paths and message
 * templates come from the messages table, which the static initializer fills once.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.config.constraint.OnUpdate;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.RadiusDirectory;
import com.zenmetor.ubiquitous.config.DisabledSettings;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.a.c.DtoHelper;
import com.zenmetor.ubiquitous.settings.AppConfigSet;
import com.zenmetor.ubiquitous.settings.DirectoryConfig;
import com.zenmetor.ubiquitous.settings.LdapConfiguration;
import com.zenmetor.ubiquitous.settings.RadiusConfiguration;
import com.zenmetor.ubiquitous.service.LdapException;
import com.zenmetor.ubiquitous.service.RadiusClientFactory;
import com.zenmetor.ubiquitous.service.LdapConnection;
import com.zenmetor.ubiquitous.service.LdapConnectionFactory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessRequest;

public class DirectoryConnectionValidator implements ConstraintValidator<OnUpdate, DirectoryConfiguration> {
    private static final String RADIUS_TEST_USERNAME;
    private static final String RADIUS_TEST_PASSWORD;

    private final AppConfigSet configuration;
    /**
     * Null only when built by the first constructor; isValid uses that to choose between
     * toExistingConfiguration and toNewConfiguration.
     */
    private final DirectoryConfig existingDirectoryConfiguration;
    private final LdapConnectionFactory ldapService;
    private final RadiusClientFactory radiusService;
    /**
     * isValid reads templates and property paths from this table by fixed index, so adding or
     * reordering chunks shifts every later index.
     */
    private static final String[] messages;

    static {
        // Strings are stored XOR-encoded in two blocks of length-prefixed chunks, each with its own key.
        String[] decoded = new String[29];
        // count is the next free slot in decoded and keeps growing across both parts, so the
        // second part's strings follow the first part's.
        int count = 0;
        String[] packedParts = {"", ""};
        // Only the first chunk's length is given here; each later chunk's length is read from the
        // character just before it.
        int[] firstChunkLengths = {13, 24};
        int[] keys = {45, 24};
        int[] mask = {7, 89, 127, 44, 81, 14, 95};
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int packedLength = packed.length();
            int chunkLength = firstChunkLengths[part];
            // Starts at -1 because the loop increments before reading; after the first chunk the
            // same increment skips the length-prefix character.
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int j = 0;
                do {
                    // Each char is XORed with the part's key combined with mask[j % 7], so the
                    // mask pattern repeats every seven characters within a chunk.
                    chars[j] = (char) (chars[j] ^ (keys[part] ^ mask[j % 7]));
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                // Example for part 0: offset goes from -1 to 0, chars 0 to 12 are read, and offset
                // becomes 13; unless that is the end, the char at 13 gives the next length L, and
                // the next pass reads from 14 to 13+L.
                offset += chunkLength;
                if (offset >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
        }
        messages = decoded;
        RADIUS_TEST_PASSWORD = messages[7];
        RADIUS_TEST_USERNAME = messages[1];
    }

    /**
     * Validates a directory connection for a new configuration.
     */
    public DirectoryConnectionValidator(AppConfigSet configuration, LdapConnectionFactory ldapService,
                                        RadiusClientFactory radiusService) {
        // Null arguments fail here with NullPointerException instead of later inside isValid.
        this.configuration = Objects.requireNonNull(configuration);
        this.existingDirectoryConfiguration = null;
        this.ldapService = Objects.requireNonNull(ldapService);
        this.radiusService = Objects.requireNonNull(radiusService);
    }

    /**
     * Validates a directory connection against an existing configuration.
     *
     * @param existingDirectoryConfiguration existing configuration for use when converting
     */
    public DirectoryConnectionValidator(AppConfigSet configuration, DirectoryConfig existingDirectoryConfiguration,
                                        LdapConnectionFactory ldapService, RadiusClientFactory radiusService) {
        this.configuration = Objects.requireNonNull(configuration);
        // Required non-null here because a null value would switch isValid to the
        // new-configuration path.
        this.existingDirectoryConfiguration = Objects.requireNonNull(existingDirectoryConfiguration);
        this.ldapService = Objects.requireNonNull(ldapService);
        this.radiusService = Objects.requireNonNull(radiusService);
    }

    @Override
    public boolean isValid(DirectoryConfiguration subject, ConstraintValidatorContext context) {
        final ValidationResult[] validationHooks = ValidatorRunner.getValidationHooks();
        // Suppresses the annotation's default message so that only the property-level violations
        // built below are reported.
        context.disableDefaultConstraintViolation();

        if (subject instanceof LdapDirectory ldapDirectory) {
            LdapConfiguration ldap;
            if (existingDirectoryConfiguration != null) {
                ldap = ldapDirectory.toExistingConfiguration(existingDirectoryConfiguration, configuration);
            } else {
                ldap = ldapDirectory.toNewConfiguration(configuration, messages[19]);
            }
            // try-with-resources closes the connection on every path, including the early returns;
            // an LdapException from getClient or connect reaches the outer catch and is attached
            // only to connection fields.
            try (final LdapConnection ds = ldapService.getClient(ldap).connect()) {

                // Bind is checked before search, and a failed bind returns at once, so search is
                // only tried after the credentials work.
                try {
                    if (!ds.canBind()) {
                        String template = messages[6];
                        // Every property node under the bind settings receives the same template.
                        DtoHelper.getNestedFields(messages[20], ldapDirectory.search.bind)
                                .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                        .addPropertyNode(node)
                                        .addConstraintViolation());
                        return false;
                    }
                } catch(LdapException ex) {
                    // An error while binding is attached to both search and connection fields,
                    // since the code cannot tell which of them caused it.
                    String template = String.format(messages[12], escapeMessageTemplate(ex.getMessage()));
                    DtoHelper.getNestedFields(messages[25], ldapDirectory.search)
                            .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                    .addPropertyNode(node)
                                    .addConstraintViolation());
                    DtoHelper.getNestedFields(messages[5], ldapDirectory.connection)
                            .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                    .addPropertyNode(node)
                                    .addConstraintViolation());
                    return false;
                }

                try {
                    if (!ds.canSearch()) {
                        String template = messages[14];
                        // Set.of has no defined iteration order, so these violations may be added
                        // in any order; it also throws if any two of the three strings are equal.
                        Set.of(messages[0], messages[24], messages[17])
                                .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                        .addPropertyNode(node)
                                        .addConstraintViolation());
                        return false;
                    }
                } catch(LdapException ex) {
                    String template = String.format(messages[26], escapeMessageTemplate(ex.getMessage()));
                    DtoHelper.getNestedFields(messages[15], ldapDirectory.search)
                            .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                    .addPropertyNode(node)
                                    .addConstraintViolation());
                    DtoHelper.getNestedFields(messages[22], ldapDirectory.connection)
                            .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                    .addPropertyNode(node)
                                    .addConstraintViolation());
                    return false;
                }
            } catch (LdapException ex) {
                // Reached when creating or opening the connection fails, or when closing it throws
                // LdapException.
                String template = String.format(messages[11], escapeMessageTemplate(ex.getMessage()));
                DtoHelper.getNestedFields(messages[22], ldapDirectory.connection)
                        .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                .addPropertyNode(node)
                                .addConstraintViolation());
                return false;
            }
        } else if (subject instanceof RadiusDirectory radiusDirectory) {
            RadiusConfiguration radius;
            if (this.existingDirectoryConfiguration != null) {
                radius = radiusDirectory.toExistingConfiguration(existingDirectoryConfiguration, this.configuration);
            } else {
                radius = radiusDirectory.toNewConfiguration(this.configuration, messages[23]);
            }
            // Client creation sits outside the try, so only a RadiusClientException thrown by the
            // block below becomes a violation.
            var radiusClient = radiusService.createClient(radius);
            try {
                List<Attribute<?>> attributes = new ArrayList<>();

                // Included only when the directory is set to send one; the request always carries
                // the fixed test user name and password.
                if (radiusDirectory.sendMessageAuthenticator) {
                    attributes.add(new MessageAuthenticator());
                }
                attributes.add(new UserName(new TextData(messages[8])));
                attributes.add(new UserPassword(new StringData(messages[3].getBytes(StandardCharsets.UTF_8))));

                // Any reply passes at this point, an Access-Reject included, because the packet
                // type is never checked; only a thrown exception or a missing authenticator fails.
                Packet packet = radiusClient.send(new AccessRequest(attributes));

                if (radiusDirectory.requireMessageAuthenticator) {
                    // When the directory requires it, a reply without a Message-Authenticator
                    // attribute fails the check even though the server answered.
                    if (packet.getAttribute(MessageAuthenticator.class).isEmpty()) {
                        String template = messages[18];
                        List.of(messages[16], messages[4], messages[13]).forEach(node -> context
                                .buildConstraintViolationWithTemplate(template)
                                .addPropertyNode(node)
                                .addConstraintViolation());
                        return false;
                    }
                }

            } catch (RadiusClientException ex) {
                String template = String.format(messages[2], escapeMessageTemplate(ex.getMessage()));
                // The flagged nodes depend on the transport: three when it is DisabledSettings,
                // four otherwise, and both lists begin with the same two nodes.
                if (radiusDirectory.transport instanceof DisabledSettings) {
                    List.of(messages[28], messages[21], messages[9]).forEach(node -> context
                            .buildConstraintViolationWithTemplate(template)
                            .addPropertyNode(node)
                            .addConstraintViolation());
                } else {
                    List.of(messages[28], messages[21], messages[10], messages[27])
                            .forEach(node -> context.buildConstraintViolationWithTemplate(template)
                                    .addPropertyNode(node)
                                    .addConstraintViolation());
                }
                return false;
            }
        }
        // Reached after LDAP bind and search succeed, after an accepted RADIUS exchange, or for
        // any other subject type, including null, which fails both instanceof tests.
        return true;
    }

    /**
     * Puts a backslash in front of each backslash, brace and dollar sign, so bad {x} becomes bad
     * \{x\}; null is returned unchanged, and String.format then prints it as null.
     */
    private static String escapeMessageTemplate(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Backslashes are escaped as well, so a backslash already in the text stays literal.
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
