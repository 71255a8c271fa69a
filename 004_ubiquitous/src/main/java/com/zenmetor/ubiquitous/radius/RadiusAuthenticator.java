/*
 * Authenticates a username and password against a RADIUS server and maps the reply to success,
 * failure or an inconclusive challenge. The directory resolver picks the server and runs the
 * callback from authenticate, which opens a client through the factory, builds and sends an
 * Access-Request, and may require a Message-Authenticator on the reply. The callback then copies
 * the reply attributes onto the AuthRequest and stores the State value there on a challenge. Log
 * text, the logger name and the exception message come from a static string table filled when the
 * class loads.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.RadiusDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.UdpTransport;
import com.zenmetor.ubiquitous.config.TlsTransport;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.ldap.RadiusClientFactory;
import com.zenmetor.ubiquitous.appliance.AuthRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.State;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.core.packet.packets.AccessChallenge;
import org.aaa4j.radius.core.packet.packets.AccessReject;
import org.aaa4j.radius.core.packet.packets.AccessRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RadiusAuthenticator implements Authenticator {

    /**
     * Indexed by fixed positions: 15 names the logger, 12 is the exception message, and 2, 8, 13
     * and 14 are transport descriptions; the rest are log messages.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table: two blobs of length-prefixed chunks, each XOR-ed with its own key.
    static {
        final String[] decoded = new String[16];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = ')';
        int offset = -1;
        int key = 23;
        boolean lastBlob = false;
        final int[] mask = {93, 101, 47, 57, 6, 14, 106};
        // Each pass XORs one chunk in place, combining the current key with the mask cycled by
        // index mod 7. It stores the chunk, then reads the next chunk's length from the char right
        // after it. When the first blob is used up, the loop switches to the second blob with its
        // own key and starting length, and it stops after the second.
        while (true) {
            offset++;
            final char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < blobLength) {
                chunkLength = blob.charAt(offset);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = "".length();
            chunkLength = '\n';
            offset = -1;
            key = 11;
        }
        strings = decoded;
    }

    /**
     * State is handled on its own in the challenge branch, so these two types are left out of the
     * reply attributes stored on the request.
     */
    private static final Set<AttributeType> excludedTypes = Set.of(State.TYPE, MessageAuthenticator.TYPE);

    /**
     * Static initializers run in textual order, so this must stay below the block that fills
     * strings, or it would read a null table.
     */
    private static final Logger logger = LoggerFactory.getLogger(strings[15]);

    private final RadiusClientFactory clientFactory;
    /**
     * Built once from the configured directory; it decides which server the callback is run
     * against.
     */
    private final DirectoryResolver<AuthOutcome, ClientConfig> directoryResolver;

    RadiusAuthenticator(final RadiusDirectoryConfiguration config, final RadiusClientFactory clientFactory) {
        this.clientFactory = clientFactory;

        this.directoryResolver = DirectoryResolver.of(config.directory());
    }

    @Override
    public AuthOutcome authenticate(final AuthRequest authRequest, final String username, final String password) throws AuthenticationException {
        return directoryResolver.resolve(authRequest, server -> {
            logger.debug(strings[10], server.getHost(), server.getName());

            // try-with-resources closes the client on every exit, including the early FAILURE
            // return and the exception path.
            try (final var client = clientFactory.createClient(server)) {

                final List<Attribute<?>> attributes = new ArrayList<>();

                if (server.useMessageAuthenticator()) {
                    logger.debug(strings[7]);
                    attributes.add(new MessageAuthenticator());
                }
                attributes.add(new UserName(new TextData(username)));
                // An empty password is sent as no User-Password attribute at all.
                if (!password.isEmpty()) {
                    attributes.add(new UserPassword(new StringData(password.getBytes(StandardCharsets.UTF_8))));
                }
                // The attribute order is Message-Authenticator if enabled, then UserName, then
                // UserPassword if non-empty, then the caller's extras.
                attributes.addAll(authRequest.getExtraAttributes());

                final var accessRequest = new AccessRequest(attributes);

                logger.debug(strings[9], authMethodDescription(server), realmDescription(server), server.getName(), server.getPort());

                final var response = client.send(accessRequest);

                // When verification is on, a reply without Message-Authenticator ends as FAILURE
                // before its attributes are copied or its packet type is checked, so even an
                // Access-Accept is refused.
                if (server.verifyMessageAuthenticator()) {

                    final var messageAuth = response.getAttribute(MessageAuthenticator.class);
                    if (messageAuth.isEmpty()) {

                        logger.warn(strings[3]);
                        logger.debug(strings[1], username);

                        return AuthOutcome.FAILURE;
                    }
                }

                // Runs for every reply that passes the check, rejects included, so the caller sees
                // the attributes whatever the outcome.
                authRequest.setReplyAttributes(
                    response
                        .getAttributes()
                        .stream()
                        .filter(e -> !excludedTypes.contains(e.getType()))
                        .toList()
                );

                Optional<State> stateAttribute = response.getAttribute(State.class);

                return switch (response) {

                    case AccessAccept _accessAccept -> {

                        logger.debug(strings[0]);
                        yield AuthOutcome.SUCCESS;
                    }
                    case AccessReject _accessReject -> {

                        logger.debug(strings[11]);
                        logger.debug(strings[5], username);

                        yield AuthOutcome.FAILURE;
                    }
                    // The raw State bytes are kept on the request and the outcome is INCONCLUSIVE,
                    // not a failure. With no State attribute, nothing is stored.
                    case AccessChallenge _accessChallenge -> {

                        logger.debug(strings[6]);
                        stateAttribute.ifPresent(s -> authRequest.setState(((StringData)s.getData()).getValue()));

                        yield AuthOutcome.INCONCLUSIVE;
                    }
                    // Any other packet code counts as a failure and is logged with its numeric
                    // code.
                    default -> {

                        logger.debug(strings[4], response.getCode());
                        logger.debug(strings[5], username);

                        yield AuthOutcome.FAILURE;
                    }
                };

            } catch (final RadiusClientException e) {

                // Client or transport errors surface as an AuthenticationException wrapping the
                // cause, not as a FAILURE outcome.
                logger.debug(strings[5], username);

                throw new AuthenticationException(strings[12], e);
            }
        });
    }

    /**
     * The pattern switch has no default, so it compiles only while these two cases cover every
     * transport type. Adding a transport means updating this method and realmDescription.
     */
    private static String authMethodDescription(final ClientConfig server) {
        return switch (server.getTransport()) {
            case UdpTransport() -> strings[14];
            case TlsTransport _ -> strings[2];
        };
    }

    private static String realmDescription(final ClientConfig server) {
        return switch (server.getTransport()) {
            case UdpTransport() -> strings[8];
            case TlsTransport _ -> strings[13];
        };
    }

}
