/*
 * Runs one test login against a stored RADIUS or LDAP endpoint and turns the outcome into a JSON
 * reply. Each POST reads the current configuration, picks the endpoint of the right class by id,
 * gets an authenticator for it from the factory, and hands it a fresh session holding the posted
 * credentials. How much of the request is used, and how much of the reply is filled, depends on
 * the static mode held in LogResource, which is read anew on each call. A request id sits in the
 * logging MDC for the length of the call. A failure becomes a joined message built from the
 * exception's whole cause chain.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.config.AuthReply;
import com.zenmetor.ubiquitous.config.AuthState;
import com.zenmetor.ubiquitous.config.ApiResult;
import com.zenmetor.ubiquitous.config.Credentials2;
import com.zenmetor.ubiquitous.config.LdapResultStatus;
import com.zenmetor.ubiquitous.config.LdapResultType;
import com.zenmetor.ubiquitous.config.RadiusResultStatus;
import com.zenmetor.ubiquitous.config.RadiusResultType;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.model.LdapAppConfig;
import com.zenmetor.ubiquitous.model.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.model.IframeEndpoint;
import com.zenmetor.ubiquitous.model.ChallengeInteractiveEndpoint;
import com.zenmetor.ubiquitous.model.ChallengeEndpoint;
import com.zenmetor.ubiquitous.model.AppConfigSet;
import com.zenmetor.ubiquitous.model.DirectEndpoint;
import com.zenmetor.ubiquitous.model.AuthEndpoint;
import com.zenmetor.ubiquitous.service.AuthenticationException;
import com.zenmetor.ubiquitous.service.AuthOutcome;
import com.zenmetor.ubiquitous.service.AuthSession;
import com.zenmetor.ubiquitous.service.Authenticator;
import com.zenmetor.ubiquitous.service.AuthenticatorFactory;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.util.RequestIds;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.HexFormat;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Provides API methods for testing login attempts against a configured RADIUS or LDAP endpoint.
 */

@ConnectorSetupComplete
@Authorized
@Path("endpoints")
@ApplicationScoped
public class EndpointTestResource {

    /**
     * Named from an entry of the unpacked string table, so it can only be assigned in the static
     * block after the table exists.
     */
    private static final Logger log;
    
    /**
     * Source of the configuration searched for endpoints; it is read once per request, so a change
     * shows up on the next call.
     */
    @Inject
    private ConfigStore authService;

    @Inject
    private AuthenticatorFactory authenticatorFactory;

    /**
     * Tests a RADIUS endpoint. An id matching no LdapDirectoryConfiguration ends in
     * NotFoundException; otherwise an AuthReply is returned with its type, result, state and
     * messages filled according to the mode and the outcome.
     */
    @POST
    @Path("radius/{endpointId}/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AuthReply radiusTest(@PathParam("endpointId") final String endpointId, final AuthState reply) {

        AppConfigSet config = authService.getConfig();
        LdapDirectoryConfiguration endpoint = findRadiusEndpoint(config, endpointId);
        // True when LogResource.getMode() is non-zero, since sortOrder() returns 0 then; with the
        // mode 13 set at class load, sortOrder() is 0 and this flag is true.
        boolean isMode0 = LogResource.sortOrder() == 0;
        AuthEndpoint ne = endpoint.getSettings().getAuthEndpoint();

        Authenticator authenticator = authenticatorFactory.forRadius(config, endpoint);

        String username = reply.username;
        String password = reply.password;

        AuthSession session = new AuthSession(endpoint);
        session.setUsername(username);

        // Outside that mode the posted state is always parsed as hex; inside it the login name is
        // set too, and a missing state is allowed and leaves the session without one.
        if (!isMode0) {
            session.setState(HexFormat.of().parseHex(reply.state));
        } else {
            session.setLoginName(username);
            if (reply.state != null) {
                session.setState(HexFormat.of().parseHex(reply.state));
            }
        }

        AuthReply r = new AuthReply();

        // The reply type follows the kind of authentication the endpoint uses.
        if (isMode0) {
            // Checked in this order; an endpoint of none of these classes leaves the type as the
            // new AuthReply holds it.
            if (ne instanceof DirectEndpoint) {
                r.type = RadiusResultType.DIRECT;
            } else if (ne instanceof ChallengeEndpoint) {
                r.type = RadiusResultType.CHALLENGE;
            } else if (ne instanceof ChallengeInteractiveEndpoint) {
                r.type = RadiusResultType.CHALLENGE_INTERACTIVE;
            } else if (ne instanceof IframeEndpoint) {
                r.type = RadiusResultType.IFRAME;
            }
        } else if (ne instanceof DirectEndpoint) {
            // Outside the mode only a DirectEndpoint gets a type, and that type is IFRAME.
            r.type = RadiusResultType.IFRAME;
        }

        try {

            // Log lines written during authenticate carry this id, and the finally block removes
            // it again.
            MDC.put(messages[10], RequestIds.generate());

            log.info(messages[3], username, endpoint.getName());

            // An AuthenticationException from here goes to the catch; other runtime exceptions
            // leave the method after the MDC is cleared.
            AuthOutcome state = authenticator.authenticate(session, username, password);

            // Outside the mode the reply goes back with only its type set; the finally block still
            // runs.
            if (!isMode0) {
                return r;
            }

            switch (state) {
            case APPROVED:
                r.result = RadiusResultStatus.APPROVED;
                break;

            // After an inconclusive outcome, both the session state and the reply message must be
            // present. Otherwise orElseThrow raises NoSuchElementException, which the catch below
            // does not handle. The state is returned as hex so the client can post it with its
            // next attempt, where it is parsed back.
            case INCONCLUSIVE:
                r.result = RadiusResultStatus.INCONCLUSIVE;
                r.state = HexFormat.of().formatHex(session.getState().orElseThrow());
                r.replyMessage = session.getReplyMessage().orElseThrow();
                break;

            case TIMED_OUT:
                r.result = RadiusResultStatus.TIMED_OUT;
                break;

            case FAILED:
                r.result = RadiusResultStatus.FAILED;
                break;

            // Any other outcome leaves result unset.
            default:
                break;
            }

        } catch (AuthenticationException e) {

            log.error(messages[4], e);

            r.result = RadiusResultStatus.FAILED;

            // Renders the exception and each of its causes, outermost first, and joins the pieces
            // with a table entry as separator. Example: with a non-zero mode, a wrapper with
            // message "x" around a cause with no message gives two pieces. The first is formatted
            // from the wrapper's class name and "x"; the second is just the cause's simple class
            // name.
            String message = ExceptionUtils.getThrowableList(e)
                    .stream()
                    .map(t -> {
                        if (LogResource.getMode() != 0) {
                            return t.getMessage() == null ? t.getClass().getSimpleName()
                                    : String.format(messages[2], t.getClass().getSimpleName(), t.getMessage());
                        } else {
                            // In mode 0 the throwable's own message serves as the format string,
                            // with the class name and message as arguments.
                            return String.format(t.getMessage(), t.getClass().getSimpleName(), t.getMessage());
                        }
                    })
                    .collect(Collectors.joining(messages[0]));

            r.errorMessage = message;

        } finally {
            // MDC.clear removes every entry of this thread's MDC, not only the request id, so
            // entries set earlier on the same thread are gone too.
            MDC.clear();
        }

        return r;
    }

    /**
     * Tests an LDAP endpoint; the reply type is always DIRECT, and only the result and error
     * message vary.
     */
    @POST
    @Path("ldap/{endpointId}/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResult ldapTest(@PathParam("endpointId") final String endpointId, final Credentials2 credentials) {

        AppConfigSet config = authService.getConfig();
        LdapAppConfig endpoint = findLdapEndpoint(config, endpointId);
        // Unlike radiusTest, this compares getMode() itself with 0, so with mode 13 it is false
        // and the outcome is mapped below.
        boolean isMode0 = LogResource.getMode() == 0;
        Authenticator authenticator = authenticatorFactory.forLdap(config, endpoint);

        String username = credentials.username;
        String password = credentials.password;

        AuthSession session = new AuthSession(endpoint);
        session.setUsername(username);
        // Both names are the posted username, and no state is carried between LDAP attempts.
        session.setLoginName(username);

        ApiResult r = new ApiResult();
        r.type = LdapResultType.DIRECT;

        try {

            MDC.put(messages[8], RequestIds.generate());

            log.info(messages[1], username, endpoint.getName());

            AuthOutcome state = authenticator.authenticate(session, username, password);

            // In mode 0 the reply goes back with the type alone.
            if (isMode0) {
                return r;
            }

            switch (state) {
            case APPROVED:
                r.result = LdapResultStatus.APPROVED;
                break;

            // Only the status is set here; no state or reply message is copied back as in the
            // RADIUS case.
            case INCONCLUSIVE:
                r.result = LdapResultStatus.INCONCLUSIVE;
                break;

            case TIMED_OUT:
                r.result = LdapResultStatus.TIMED_OUT;
                break;

            case FAILED:
                r.result = LdapResultStatus.FAILED;
                break;

            default:
                break;
            }

        } catch (AuthenticationException e) {

            log.error(messages[5], e);

            r.result = LdapResultStatus.FAILED;

            // Same cause-chain rendering as for RADIUS, with the class-and-message format used
            // when sortOrder() is 0, that is when the mode is non-zero; other table entries serve
            // as format and separator.
            String message = ExceptionUtils.getThrowableList(e)
                    .stream()
                    .map(t -> {
                        if (LogResource.sortOrder() == 0) {
                            return t.getMessage() == null ? t.getClass().getSimpleName()
                                    : String.format(messages[6], t.getClass().getSimpleName(), t.getMessage());
                        } else {
                            return String.format(t.getMessage(), t.getClass().getSimpleName(), t.getMessage());
                        }
                    })
                    .collect(Collectors.joining(messages[9]));

            r.errorMessage = message;

        } finally {
            MDC.clear();
        }

        return r;
    }

    /**
     * Returns the first LdapDirectoryConfiguration in list order whose id is equal, so with
     * duplicate ids the later ones are never reached. No match throws NotFoundException, which
     * JAX-RS answers with 404.
     */
    private LdapDirectoryConfiguration findRadiusEndpoint(AppConfigSet config, String id) {
        return config.getConfigs().stream()
                .filter(e -> e instanceof LdapDirectoryConfiguration)
                .map(e -> (LdapDirectoryConfiguration) e)
                .filter(e -> e.getId().equals(id))
                .findFirst()
                .orElseThrow(NotFoundException::new);
    }

    /**
     * Same lookup limited to LdapAppConfig, so an id that belongs to an endpoint of the other
     * class also ends in 404.
     */
    private LdapAppConfig findLdapEndpoint(AppConfigSet config, String id) {
        return config.getConfigs().stream()
                .filter(e -> e instanceof LdapAppConfig)
                .map(e -> (LdapAppConfig) e)
                .filter(e -> e.getId().equals(id))
                .findFirst()
                .orElseThrow(NotFoundException::new);
    }

    /**
     * Filled once in the static block and read by index everywhere. The two unpacking calls must
     * fit in eleven entries: more would overflow the array, and any index not written stays null.
     */
    private static final String[] messages;
    static {
        // Unpacks the scrambled string table in two parts, each with its own key.
        String[] table = new String[11];
        // The second part starts writing where the first stopped, so the order of the two calls
        // fixes the index of each entry.
        int next = unscramble(table, 0, "", 2, 39);
        unscramble(table, next, "", 2, 106);
        messages = table;
        log = LoggerFactory.getLogger(messages[7]);
    }

    /**
     * Unpacks the entries of {@code packed} into {@code target} from index {@code next} on and returns the
     * index after the last one written. Every entry after the first is preceded by a character holding its length.
     */
    private static int unscramble(String[] target, int next, String packed, int firstLength, int key) {
        // Example: with firstLength 2 and input "ab", a char of value 3, then "xyz", the first
        // entry is "ab". The position moves to 2, the length 3 is read there, and "xyz" becomes
        // the second entry, so next plus 2 is returned. A length running past the end throws
        // StringIndexOutOfBoundsException.
        int length = firstLength;
        int position = 0;
        while (true) {
            target[next++] = unscrambleEntry(packed.substring(position, position + length), key);
            position += length;
            // Stops once an entry ends at or past the end of the input, so no trailing length char
            // is expected.
            if (position >= packed.length()) {
                return next;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * XORs each char with key ^ mask, the mask cycling through seven values by position. XOR
     * undoes itself, so the same key and masks turn the output back into the input.
     */
    private static String unscrambleEntry(String entry, int key) {
        char[] chars = entry.toCharArray();
        int index = 0;
        // The body runs before the length test, so an empty entry throws
        // ArrayIndexOutOfBoundsException at index 0.
        do {
            int mask;
            switch (index % 7) {
            case 0:
                mask = 46;
                break;
            case 1:
                mask = 102;
                break;
            case 2:
                mask = 95;
                break;
            case 3:
                mask = 15;
                break;
            case 4:
                mask = 95;
                break;
            case 5:
                mask = 74;
                break;
            default:
                mask = 23;
                break;
            }
            // Example: index 8 uses the mask for index 1, which is 102, and with key 39 the char
            // is XORed with 39 ^ 102 = 65.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        // Interned so equal table entries share one instance.
        return new String(chars).intern();
    }
}
