/*
 * Exposes the connector's session status and the two setup steps: checking a proposed appliance
 * configuration and saving it. getStatus reads the administration session cookie through
 * SessionsHelper and combines it with ConfigStore and ApplianceSetupStatus. validateSetup and
 * saveSetup run the same validators over the request. On success, validateSetup builds an API
 * client and returns the organization name, while saveSetup writes new login and configuration
 * objects into ConfigStore. The static initializer fills the string table that getStatus reads.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.Organization;
import com.zenmetor.ubiquitous.config.ApplianceConfig;
import com.zenmetor.ubiquitous.config.NamedReference;
import com.zenmetor.ubiquitous.config.OrganizationReference;
import com.zenmetor.ubiquitous.config.OrganizationResponse;
import com.zenmetor.ubiquitous.config.SessionInfo;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.admin.config.groups.ConfigGroup;
import com.zenmetor.ubiquitous.admin.config.groups.ConnectionGroup;
import com.zenmetor.ubiquitous.admin.config.groups.HttpProxyCreateGroup;
import com.zenmetor.ubiquitous.validation.NonEmptyConstraintValidator;
import com.zenmetor.ubiquitous.validation.SettingsConnectionValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.SecretsService;
import com.zenmetor.ubiquitous.a.c.SessionsHelper;
import com.zenmetor.ubiquitous.configuration.ConfigurationException;
import com.zenmetor.ubiquitous.configuration.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.configuration.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.configuration.LoginTCConfiguration;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.Configuration;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

@Path("connector")
@ApplicationScoped
public class SetupResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SessionInfo getStatus(@CookieParam("administration-session-token") Cookie cookie) {
        String username = null;
        Long timeRemaining = null;
        Optional<SessionsHelper.SessionUser> maybeUser = (new SessionsHelper(clock, secrets)).getUser(cookie);
        if (maybeUser.isPresent()) {
            username = strings[0];
            // Milliseconds left in the session: creation timestamp plus sessionTimeout minus now.
            // For example, a 15-minute timeout with a session stamped 5 minutes ago gives 600000.
            timeRemaining = maybeUser.get().timestamp().plus(SessionsHelper.sessionTimeout).toEpochMilli() - clock.now().toEpochMilli();
        }
        // Reports only whether the current configuration holds a user to authenticate, not who it
        // is.
        boolean userToAuthenticate = configStore.current().userToAuthenticate().isPresent();
        return new SessionInfo(username, timeRemaining, userToAuthenticate, statusService.status(), statusService.details());
    }

    @Authorized
    @POST
    @Path("setup/validations")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateSetup(ApplianceConfig config) {
        // Unlike saveSetup, this passes ConfigGroup.class as an extra argument to validate; both
        // use the connection and proxy-creation groups.
        Set<ConstraintViolation<ApplianceConfig>> violations =
                (new ValidatorRunner())
                        .withConstraintValidator(new NonEmptyConstraintValidator())
                        .withConstraintValidator(new SettingsConnectionValidator(clientFactory))
                        .validate(config, Set.of(ConnectionGroup.class, HttpProxyCreateGroup.class), ConfigGroup.class);
        if (violations.isEmpty()) {
            // An absent proxy or trust section becomes null, so the client is built without it.
            HttpProxyConfiguration proxy = (config.settings.httpProxy == null) ? null : config.settings.httpProxy.toNewConfiguration();
            HttpsTrustConfiguration trust = (config.settings.httpsTrust == null) ? null : config.settings.httpsTrust.toConfiguration();
            LoginTCClient client = clientFactory.createClient(config.logintc.apiHost, config.logintc.apiKey, proxy, trust);
            try {
                // A live call against the remote API confirms that the host and key actually work
                // before anything is saved.
                Organization org = client.getOrganization();
                return Response
                        .status(Response.Status.OK)
                        .entity(new OrganizationResponse(new OrganizationReference(new NamedReference(org.getName()))))
                        .build();
            } catch (LoginTCClientException | IOException | InterruptedException e) {
                // Client, I/O and interrupt failures all collapse to a bare 500 with no body.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        // Reached only when validation found violations; they are returned with a 400.
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(ValidationResult.fromViolations(violations))
                .build();
    }

    @Authorized
    @PUT
    @Path("setup")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveSetup(ApplianceConfig config) throws ConfigurationException {
        // Existing general, radius, directory, credentials and time zone settings are carried over
        // unchanged; only the login, proxy and trust settings come from the request.
        AppConfigSet cfg = configStore.current();
        Configuration existingConfig = cfg.configuration();
        Set<ConstraintViolation<ApplianceConfig>> violations = (new ValidatorRunner())
                .withConstraintValidator(new NonEmptyConstraintValidator())
                .withConstraintValidator(new SettingsConnectionValidator(clientFactory))
                .validate(config, Set.of(ConnectionGroup.class, HttpProxyCreateGroup.class));
        if (violations.isEmpty()) {
            LoginTCConfiguration newLoginTCConfig = config.logintc.toNewLoginTCConfiguration();
            HttpProxyConfiguration proxy = (config.settings.httpProxy == null) ? null : config.settings.httpProxy.toNewConfiguration();
            HttpsTrustConfiguration trust = (config.settings.httpsTrust == null) ? null : config.settings.httpsTrust.toConfiguration();
            Configuration newConfig = new Configuration(existingConfig.general(), proxy, trust,
                    existingConfig.radius().orElse(null),
                    existingConfig.directory().orElse(null),
                    existingConfig.credentials().orElse(null),
                    existingConfig.timeZone());
            // Login and configuration are replaced in a single update call; a
            // ConfigurationException from it propagates to the caller.
            configStore.update(configStore.current()
                    .withLoginTC(newLoginTCConfig)
                    .withConfiguration(newConfig));
        }
        // Success returns 200 with a result built from the empty violation set; failure returns
        // 400 with the violations and leaves the store untouched.
        return Response
                .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(ValidationResult.fromViolations(violations))
                .build();
    }

    /**
     * Two entries filled by the static initializer; getStatus reads index 0.
     */
    private static final String[] strings;
    /**
     * Holds the second entry of strings.
     */
    private static final String label;

    // decodes the string constants of this class
    static {
        // count is the next free slot in decoded.
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first chunk; each later length is read from the data character that
        // follows the previous chunk.
        char chunkLength = '\f';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            // Each character is XORed with key ^ mask, where mask cycles through seven values by
            // the character's position within its chunk.
            int key = 32;
            int state;
            // The inner loop alternates between transforming one character (state 0) and checking
            // whether the chunk is finished.
            if (chars.length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 97;
                            break;
                        case 1:
                            mask = 108;
                            break;
                        case 2:
                            mask = 95;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        case 4:
                            mask = 38;
                            break;
                        case 5:
                            mask = 91;
                            break;
                        default:
                            mask = 72;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                    state = 1;
                    continue;
                }
                if (chars.length <= index) {
                    // A finished chunk is interned and stored, then offset moves past it.
                    decoded[count++] = new String(chars).intern();
                    if ((offset += chunkLength) < dataLength) {
                        // Reads the next chunk length; the outer loop's offset++ then skips that
                        // length character.
                        chunkLength = data.charAt(offset);
                        break;
                    }
                    break outer;
                }
                state = 0;
            }
        }
        strings = decoded;
        label = strings[1];
    }

    /**
     * Supplies the setup status and details returned by getStatus.
     */
    @Inject
    private ApplianceSetupStatus statusService;
    @Inject
    private Clock clock;
    @Inject
    private SecretsService secrets;
    @Inject
    private ConfigStore configStore;
    @Inject
    private ApplicationClientService clientFactory;
}
