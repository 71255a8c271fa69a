/*
 * Serves the connector's setup endpoints under "connector". The GET endpoint reports session and
 * setup state from the session cookie, the stored configuration and the appliance. Two @Authorized
 * endpoints take a submitted AppConfig and run the same proxy and LoginTC validators on it. The
 * validation endpoint then builds an exchange from the submitted host, key, proxy and trust and
 * fetches the organization name, so credentials can be tried before saving. The save endpoint
 * merges the submitted LoginTC section, proxy and trust into the stored configuration and keeps
 * the other stored settings.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.model.AppConfig;
import com.zenmetor.ubiquitous.model.OrganizationHolder;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.OrganizationResult;
import com.zenmetor.ubiquitous.model.NamedReference;
import com.zenmetor.ubiquitous.model.SessionStatus;
import com.zenmetor.ubiquitous.api.model.group.ApiConfigChecks;
import com.zenmetor.ubiquitous.api.model.group.ApiDetailsChecks;
import com.zenmetor.ubiquitous.api.model.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.validation.LoginTCSettingsValidator;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.validation.ProxyConstraintValidator;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.SecretsService;
import com.zenmetor.ubiquitous.a.c.SessionsHelper;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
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
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.Set;

@Path(value = "connector")
@ApplicationScoped
public class ConnectorSetupResource {

    private static final String label;

    @Inject
    private Appliance appliance;
    @Inject
    private TimeProvider clock;
    @Inject
    private SecretsService secretsService;
    @Inject
    private ConfigurationStore configurationStore;
    @Inject
    private ExchangeFactory applicationClientService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SessionStatus getStatus(final @CookieParam("administration-session-token") Cookie cookie) {
        // A fresh SessionsHelper is built on each call from the clock and secrets service, and
        // getUser returns an Optional that decides both fields below.
        final var user = new SessionsHelper(clock, secretsService).getUser(cookie);
        // When a user is present the reported username is the fixed table entry strings[0];
        // otherwise it is null.
        var username = user.isPresent()
            ? strings[0]
            : null;
        // Milliseconds left before the session times out
        final var remainingMillis = !user.isPresent()
            ? null
            : user.get()
                .timestamp()
                .plus(SessionsHelper.sessionTimeout)
                .toEpochMilli() - clock.now()
                    .toEpochMilli();
        // Setup counts as complete exactly when the stored configuration holds a LoginTC section.
        final var setupComplete = configurationStore.getConfig()
            .getLoginTc()
            .isPresent();
        return new SessionStatus(
            username,
            remainingMillis,
            setupComplete,
            appliance.isRunning(),
            appliance.getVersion());
    }

    @Authorized
    @POST
    @Path(value = "setup/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateSettings(final AppConfig config) {

        // Checks the ApiDetailsChecks and HttpProxyGroup groups and, unlike saveSetup, also passes
        // ApiConfigChecks as an extra argument.
        final var violations = new ConstraintValidatorRunner()
            .withConstraintValidator(new ProxyConstraintValidator())
            .withConstraintValidator(new LoginTCSettingsValidator(applicationClientService))
            .validate(config, Set.of(ApiDetailsChecks.class, HttpProxyGroup.class),
                ApiConfigChecks.class);

        // Any violation ends the request with 400 and the violation list, before any remote call
        // is made.
        if (!violations.isEmpty()) return Response.status(Status.BAD_REQUEST)
            .entity(Result.fromViolations(violations))
            .build();

        // An absent proxy or trust section becomes null, so the exchange is created without it.
        HttpProxy httpProxy = config.settings.httpProxy == null
            ? null
            : config.settings.httpProxy.toNewConfiguration();
        HttpTrust httpsTrust = config.settings.httpsTrust == null
            ? null
            : config.settings.httpsTrust.toConfiguration();
        // The exchange uses the submitted values, not the stored configuration, so it tests what
        // the user is about to save.
        final var client = applicationClientService.createExchange(config.logintc.apiHost,
            config.logintc.apiKey, httpProxy, httpsTrust);
        try {
            final var organization = client.getOrganization();
            return Response.status(Status.OK)
                .entity(new OrganizationResult(new OrganizationHolder(
                    new NamedReference(organization.getName()))))
                .build();
        } catch (final LoginTCClientException | IOException | InterruptedException ex) {
            // Client, I/O and interruption failures all give a 500 with no body, so the caller
            // cannot tell which one happened.
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .build();
        }

    }

    /**
     * Saves only when validation finds no violations. The body is always Result.fromViolations:
     * status 200 with an empty list, or 400 with the violations.
     */
    @Authorized
    @PUT
    @Path(value = "setup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSetup(final AppConfig config) throws ConfigurationException {
        
        // The current settings are read first so that the admin panel, RADIUS, LDAP, syslog and
        // time zone values can be carried into the new settings.
        final var currentConfig = configurationStore.getConfig();
        final var currentSettings = currentConfig.getSettings();

        final var violations = new ConstraintValidatorRunner()
            .withConstraintValidator(new ProxyConstraintValidator())
            .withConstraintValidator(new LoginTCSettingsValidator(applicationClientService))
            .validate(
                config,
                Set.of(ApiDetailsChecks.class, HttpProxyGroup.class));

        if (violations.isEmpty()) {

            final var loginTC = config.logintc.toNewLoginTCConfiguration();
            final var httpProxy = config.settings.httpProxy == null
                ? null
                : config.settings.httpProxy.toNewConfiguration();
            final var httpsTrust = config.settings.httpsTrust == null
                ? null
                : config.settings.httpsTrust.toConfiguration();
            // Proxy and trust are replaced by the submitted values, so leaving either out of the
            // request clears it. The optional sections map to null when absent.
            final var newSettings = new Settings(
                currentSettings.getAdminPanel(), httpProxy, httpsTrust,
                currentSettings.getRadius().orElse(null),
                currentSettings.getLdap().orElse(null),
                currentSettings.getSyslog().orElse(null),
                currentSettings.getTimeZoneId());

            // The store is read a second time here, and the new LoginTC section and settings are
            // layered onto that copy.
            final var updatedConfig = configurationStore.getConfig()
                .withLoginTc(loginTC)
                .withSettings(newSettings);

            // A ConfigurationException from the store propagates out of this method, and no
            // response is built.
            configurationStore.setConfig(updatedConfig);    

        }

        return Response.status(violations.isEmpty()
            ? Status.OK
            : Status.BAD_REQUEST)
            .entity(Result.fromViolations(violations))
            .build();
        
    }
    /**
     * Holds the two fixed strings: strings[0] is the username reported by getStatus, and
     * strings[1] fills label.
     */
    private static final String[] strings;
    // Decodes the obfuscated string table
    static {
        String[] temp = new String[2];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = 12;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0: key = 15; break;
                    case 1: key = 94; break;
                    case 2: key = 104; break;
                    case 3: key = 67; break;
                    case 4: key = 87; break;
                    case 5: key = 92; break;
                    default: key = 125; break;
                }
                chars[index] = (char) (chars[index] ^ (103 ^ key));
                index++;
            } while (index < chars.length);
            temp[count++] = new String(chars).intern();
            if ((offset += chunkLength) >= length) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        strings = temp;
        label = strings[1];
    }
}
