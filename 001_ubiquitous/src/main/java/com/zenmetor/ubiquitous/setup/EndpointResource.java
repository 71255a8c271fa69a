/*
 * Serves a JSON API under "endpoints" that lists, creates, edits and deletes the endpoint entries
 * held in the configuration store, and pages through the blocked IP leases of RADIUS endpoints.
 * Most edits have a "validations" twin that runs the same checks without storing anything. A write
 * reads the current config, checks the request with a ConstraintValidatorRunner using validators
 * and groups chosen for that entity, and stores a config built with withEndpoint or
 * withoutEndpoint only when no violations are found. Lookups by id throw NotFoundException when
 * nothing matches. Endpoint views come from toEndpointView, which adds details fetched through a
 * remote application client.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.ApplicationDetails;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.ubiquitous.model.UserSource;
import com.zenmetor.ubiquitous.model.Application;
import com.zenmetor.ubiquitous.model.Identity;
import com.zenmetor.ubiquitous.model.Integration;
import com.zenmetor.ubiquitous.model.LdapIntegration;
import com.zenmetor.ubiquitous.model.RadiusIntegration;
import com.zenmetor.ubiquitous.model.AuthenticationMethod;
import com.zenmetor.ubiquitous.model.NameRequest;
import com.zenmetor.ubiquitous.model.BlockedIpView;
import com.zenmetor.ubiquitous.model.RadiusServer;
import com.zenmetor.ubiquitous.model.RadiusClient2;
import com.zenmetor.ubiquitous.model.IpAddressPage;
import com.zenmetor.ubiquitous.model.RadiusAttributeSettings;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.DefaultSettings;
import com.zenmetor.ubiquitous.api.model.group.ApplicationCreateGroup;
import com.zenmetor.ubiquitous.api.model.group.ApplicationBaseGroup;
import com.zenmetor.ubiquitous.api.model.group.ChallengeStrategyGroup;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.validation.RadiusTransportValidator;
import com.zenmetor.ubiquitous.validation.ApplicationValidator;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.validation.UniqueNameValidator;
import com.zenmetor.ubiquitous.validation.ExistingEntityTypeValidator;
import com.zenmetor.ubiquitous.validation.NameValidator;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.PageIntegeryQueryParam;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.ServiceConfig;
import com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.TokenStore;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.Lease;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.crypto.UuidGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

/**
 * Application scoped, so one instance and its injected collaborators serve every request. It keeps
 * no state between calls: each method rereads the config from the store, and the only static state
 * is the STRINGS table, which is filled once.
 */
@Authorized
@ConnectorSetupComplete
@Path("endpoints")
@ApplicationScoped
public class EndpointResource {


    /**
     * Fixed number of leases per page in listBlockedIpAddresses; for example, 51 matching leases
     * give 3 pages, and the third page holds only the entries at index 50.
     */
    public static final int PAGE_SIZE = 25;

    /**
     * The config store used by every method. A mutation reads a config snapshot with getConfig,
     * derives a replacement from it and hands that back through setConfig.
     */
    @Inject
    private ConfigurationStore configurationRepository;

    /**
     * Builds a client from an API host, application id, key, proxy and trust settings. It is used
     * for endpoint views and type names, and is also passed to ApplicationValidator.
     */
    @Inject
    private ExchangeFactory applicationClientService;

    /**
     * Used only wrapped in a UuidGenerator, which produces the id of a newly created endpoint.
     */
    @Inject
    private ByteSink idGenerator;

    /**
     * Lists the leases of a RADIUS endpoint, which serve as its blocked IP addresses, and marks
     * one as used when a blocked address is deleted.
     */
    @Inject
    private TokenStore blockedIpService;

    /**
     * Supplies the current instant and resolves the configured time zone id. Both are passed to
     * the view builders so that every time shown in one response uses the same reference point.
     */
    @Inject
    private TimeProvider clock;

    /**
     * Eight interned strings read at fixed positions. Entries 0, 5 and 2, 3 are default attribute
     * names chosen by comparing the application type with entry 4 or 7. Entries 1 and 6 are format
     * templates that receive Base64 image data.
     */
    private static final String[] STRINGS;

    static {
        // The array size must equal the total number of chunks in both blobs, or a write runs past
        // the end of the array. The first call fills slots from 0 and returns the next free slot,
        // which is where the second call starts.
        String[] decoded = new String[8];
        int count = decode(decoded, 0, "", '\u0019', 10);
        decode(decoded, count, "", '\u0018', 97);
        STRINGS = decoded;
    }

    /**
     * Decodes the chunks of one encoded blob into the string table, starting at the given slot.
     * Every chunk after the first is preceded by a character holding its length.
     */
    private static int decode(String[] target, int count, String blob, int firstChunkLength, int key) {
        // The loop ends once the offset reaches the blob length, so the chunks must exactly cover
        // the blob.
        int length = blob.length();
        int chunkLength = firstChunkLength;
        // Starts at -1 because the loop increments the offset before it reads each chunk. For
        // later chunks, that increment skips the length character that precedes the chunk.
        int offset = -1;
        while (true) {
            offset++;
            // Throws if a declared chunk length runs past the end of the blob.
            char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            // The do-while touches index 0 before it tests the length, so every chunk must be at
            // least one character long.
            do {
                // The mask index counts from the start of each chunk, not from the start of the
                // blob, so the mask cycle restarts with every chunk; in a chunk, index 8 uses the
                // same mask value as index 1.
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
                index++;
            } while (index < chars.length);
            // Interning lets equal strings share one instance; the later equals comparisons do not
            // depend on this.
            target[count++] = new String(chars).intern();
            offset += chunkLength;
            // Returns the next free slot so that a following call can continue filling the same
            // table.
            if (offset >= length) {
                return count;
            }
            // Reads the next chunk length from the character right after the chunk that was just
            // decoded; the increment at the top of the loop then steps past it.
            chunkLength = blob.charAt(offset);
        }
    }

    /**
     * Gives a repeating cycle of seven values selected by index modulo 7, so index 7 returns the
     * same value as index 0.
     */
    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 35;
            case 1:
                return 69;
            case 2:
                return 16;
            case 3:
                return 6;
            case 4:
                return 6;
            case 5:
                return 38;
            default:
                return 21;
        }
    }

    /**
     * Returns one view per configured endpoint, in config order. The instant and time zone are
     * taken once so that every view uses them. Each view makes remote client calls, and RADIUS
     * views also list leases, so the cost grows with the number of endpoints. InterruptedException
     * from those calls propagates.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Integration> listEndpoints() throws InterruptedException {
        UbiquitousConfig config = configurationRepository.getConfig();
        Instant now = clock.now();
        TimeZone timeZone = clock.zoneById(configurationRepository.getConfig().getSettings().getTimeZoneId());
        List<Integration> endpoints = new ArrayList<>();
        for (BaseEndpoint endpoint : config.getEndpoints()) {
            endpoints.add(toEndpointView(endpoint, now, timeZone));
        }
        return endpoints;
    }

    /**
     * Defaults are filled in before validation, so the validators see the completed request rather
     * than the raw one.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createEndpoint(Integration newEndpoint) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        // A missing request timeout is replaced by the application default.
        if (newEndpoint.application.requestTimeout == null) {
            newEndpoint.application.requestTimeout = Application.DEFAULT_REQUEST_TIMEOUT;
        }
        // Only an empty string triggers the default, and null is left unchanged. A type equal to
        // STRINGS[4] gets STRINGS[0], and any other type gets STRINGS[5].
        if ("".equals(newEndpoint.application.radiusIpAddressAttributeName)) {
            newEndpoint.application.radiusIpAddressAttributeName = STRINGS[4].equals(newEndpoint.application.type) ? STRINGS[0] : STRINGS[5];
        }
        // Checks the create group together with name uniqueness, the name rules and the RADIUS
        // transport rules, all measured against the current config.
        Set<ConstraintViolation<Integration>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new UniqueNameValidator(config)
                ).
                withConstraintValidator(
                        new NameValidator(config)
                ).
                withConstraintValidator(
                        new RadiusTransportValidator()
                ).
                validate(newEndpoint, ChallengeCreateChecks.class);
        if (violations.isEmpty()) {
            // The new id comes from UuidGenerator. getApplicationTypeDisplayName is passed as a
            // callback and makes a remote call. If it throws while toNewConfiguration runs,
            // setConfig is never reached and nothing is stored.
            BaseEndpoint endpoint = newEndpoint.toNewConfiguration(config, new UuidGenerator(idGenerator).generate(), this::getApplicationTypeDisplayName);
            configurationRepository.setConfig(config.withEndpoint(endpoint));
        }
        // The status is 201 when there are no violations and 400 otherwise. The body is built from
        // the violation set in both cases.
        return Response.status(violations.isEmpty() ? Status.CREATED : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Fills in the same defaults as createEndpoint and then only validates; the config read here
     * is not written back. The application is checked against both the base group and the create
     * group.
     */
    @POST
    @Path("create-validations/application")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateApplicationCreate(Application newApplication) {
        UbiquitousConfig config = configurationRepository.getConfig();
        if (newApplication.requestTimeout == null) {
            newApplication.requestTimeout = Application.DEFAULT_REQUEST_TIMEOUT;
        }
        if ("".equals(newApplication.radiusIpAddressAttributeName)) {
            newApplication.radiusIpAddressAttributeName = STRINGS[4].equals(newApplication.type) ? STRINGS[0] : STRINGS[5];
        }
        Set<ConstraintViolation<Application>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ApplicationValidator(config, applicationClientService)
                ).
                validate(newApplication, ApplicationBaseGroup.class, ApplicationCreateGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * A null body skips validation entirely and gets 200 with an empty result.
     */
    @POST
    @Path("create-validations/group-attribute")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateGroupAttributeCreate(RadiusAttributeSettings newGroupAttributeEndpoint) {
        Set<ConstraintViolation<RadiusAttributeSettings>> violations =
                newGroupAttributeEndpoint == null
                        ? Collections.<ConstraintViolation<RadiusAttributeSettings>>emptySet()
                        : new ConstraintValidatorRunner().
                                validate(newGroupAttributeEndpoint, ChallengeCreateChecks.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * The strategy is checked against the entity types that already exist in the config, using the
     * create group together with the strategy group.
     */
    @POST
    @Path("create-validations/challenge-strategy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateChallengeStrategyCreate(UserSource newChallengeStrategy) {
        UbiquitousConfig config = configurationRepository.getConfig();
        Set<ConstraintViolation<UserSource>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ExistingEntityTypeValidator(config)
                ).
                validate(newChallengeStrategy, ChallengeCreateChecks.class, ChallengeStrategyGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Runs the same three validators as createEndpoint, but applies them to the RADIUS server part
     * alone.
     */
    @POST
    @Path("create-validations/radius")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateRadiusCreate(RadiusServer newRadius) {
        UbiquitousConfig config = configurationRepository.getConfig();
        Set<ConstraintViolation<RadiusServer>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new UniqueNameValidator(config)
                ).
                withConstraintValidator(
                        new NameValidator(config)
                ).
                withConstraintValidator(
                        new RadiusTransportValidator()
                ).
                validate(newRadius, ChallengeCreateChecks.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * The LDAP part is checked for name uniqueness and name rules only; it has no transport
     * validator.
     */
    @POST
    @Path("create-validations/ldap")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLdapCreate(RadiusClient2 newLdap) {
        UbiquitousConfig config = configurationRepository.getConfig();
        Set<ConstraintViolation<RadiusClient2>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new UniqueNameValidator(config)
                ).
                withConstraintValidator(
                        new NameValidator(config)
                ).
                validate(newLdap, ChallengeCreateChecks.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * The credentials check runs before the endpoint lookup, so a config without API credentials
     * gives 404 whatever the id is. This is the only view that also carries the API host.
     */
    @GET
    @Path("{endpointId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Integration getEndpoint(@PathParam("endpointId") String endpointId) throws InterruptedException {
        Instant now = clock.now();
        TimeZone timeZone = clock.zoneById(configurationRepository.getConfig().getSettings().getTimeZoneId());
        LoginTcConfig apiCredentials = configurationRepository.getConfig().getLoginTc().orElseThrow(NotFoundException::new);
        return toEndpointViewWithHost(findEndpoint(configurationRepository.getConfig(), endpointId), apiCredentials, now, timeZone);
    }

    /**
     * An unknown id throws 404 before anything is stored. Success returns 200 with a new
     * DefaultSettings as its body.
     */
    @DELETE
    @Path("{endpointId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEndpoint(@PathParam("endpointId") String endpointId) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        BaseEndpoint endpoint = findEndpoint(config, endpointId);
        configurationRepository.setConfig(config.withoutEndpoint(endpoint));
        return Response.status(Status.OK).entity(new DefaultSettings()).build();
    }

    /**
     * A null name skips both validation and storage and returns 200. NameValidator receives the
     * endpoint that is being renamed along with the config.
     */
    @PUT
    @Path("{endpointId}/name")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateEndpointName(@PathParam("endpointId") String endpointId, NameRequest newEndpointName) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        BaseEndpoint endpoint = findEndpoint(config, endpointId);
        Set<ConstraintViolation<NameRequest>> violations = Set.of();
        if (newEndpointName.name != null) {
            violations = new ConstraintValidatorRunner().
                    withConstraintValidator(
                            new NameValidator(config, endpoint)
                    ).
                    validate(newEndpointName, ChallengeGroup.class);
            if (violations.isEmpty()) {
                // withName gives a renamed endpoint, which is saved through config.withEndpoint,
                // the same call that createEndpoint uses.
                BaseEndpoint renamedEndpoint = endpoint.withName(newEndpointName.name);
                configurationRepository.setConfig(config.withEndpoint(renamedEndpoint));
            }
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Looks up the endpoint even when the name is null, so an unknown id still gives 404. Nothing
     * is stored.
     */
    @POST
    @Path("{endpointId}/name/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateEndpointName(@PathParam("endpointId") String endpointId, NameRequest newEndpointName) {
        UbiquitousConfig config = configurationRepository.getConfig();
        BaseEndpoint endpoint = findEndpoint(config, endpointId);
        Set<ConstraintViolation<NameRequest>> violations = Set.of();
        if (newEndpointName.name != null) {
            violations = new ConstraintValidatorRunner().
                    withConstraintValidator(
                            new NameValidator(config, endpoint)
                    ).
                    validate(newEndpointName, ChallengeGroup.class);
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * A null or blank API key is replaced by the key that is already stored, so an edit can leave
     * the key out. In that case the lookup also makes an unknown id give 404 before validation
     * runs.
     */
    @PUT
    @Path("{endpointId}/application")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateApplication(@PathParam("endpointId") String endpointId, Application newApplication) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        if (newApplication.apiKey == null || newApplication.apiKey.isBlank()) {
            newApplication.apiKey = findEndpoint(config, endpointId).getServiceConfig().getApiKey().asString();
        }
        if (newApplication.requestTimeout == null) {
            newApplication.requestTimeout = Application.DEFAULT_REQUEST_TIMEOUT;
        }
        if ("".equals(newApplication.radiusIpAddressAttributeName)) {
            newApplication.radiusIpAddressAttributeName = STRINGS[4].equals(newApplication.type) ? STRINGS[0] : STRINGS[5];
        }
        Set<ConstraintViolation<Application>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ApplicationValidator(config, applicationClientService)
                ).
                validate(newApplication, ApplicationBaseGroup.class, ApplicationCreateGroup.class);
        // Returns 400 immediately, so the endpoint is not looked up again.
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).
                    entity(Result.fromViolations(violations)).
                    build();
        }
        // Looks up the endpoint again and replaces its whole service config with the request
        // values; the key is wrapped in a BinaryValue. When a key was supplied, this is the first
        // lookup, so an unknown id gives 404 here, after validation.
        BaseEndpoint endpoint = findEndpoint(config, endpointId).withServiceConfig(
                new ServiceConfig(
                        newApplication.id,
                        new BinaryValue(newApplication.apiKey),
                        newApplication.requestTimeout,
                        newApplication.radiusIpAddressAttributeName
                )
        );
        configurationRepository.setConfig(config.withEndpoint(endpoint));
        return Response.status(Status.OK).entity(new DefaultSettings()).build();
    }

    /**
     * Fills in the key and defaults like updateApplication but stores nothing. When a non-blank
     * key is sent, no lookup takes place, so an unknown id is validated as usual rather than
     * giving 404.
     */
    @POST
    @Path("{endpointId}/application/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateApplicationUpdate(@PathParam("endpointId") String endpointId, Application newApplication) {
        UbiquitousConfig config = configurationRepository.getConfig();
        if (newApplication.apiKey == null || newApplication.apiKey.isBlank()) {
            newApplication.apiKey = findEndpoint(config, endpointId).getServiceConfig().getApiKey().asString();
        }
        // Chooses the default from STRINGS[7], [2] and [3]. This default and the timeout default
        // do not affect each other, so their order does not matter.
        if ("".equals(newApplication.radiusIpAddressAttributeName)) {
            newApplication.radiusIpAddressAttributeName = STRINGS[7].equals(newApplication.type) ? STRINGS[2] : STRINGS[3];
        }
        if (newApplication.requestTimeout == null) {
            newApplication.requestTimeout = Application.DEFAULT_REQUEST_TIMEOUT;
        }
        Set<ConstraintViolation<Application>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ApplicationValidator(config, applicationClientService)
                ).
                validate(newApplication, ApplicationBaseGroup.class, ApplicationCreateGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Uses the edit group together with the strategy group. toConfiguration builds the membership
     * source from the request using the current config.
     */
    @PUT
    @Path("{endpointId}/challenge-strategy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateChallengeStrategy(@PathParam("endpointId") String endpointId, UserSource newChallengeStrategy) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        BaseEndpoint endpoint = findEndpoint(config, endpointId);
        Set<ConstraintViolation<UserSource>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ExistingEntityTypeValidator(config)
                ).
                validate(newChallengeStrategy, ChallengeGroup.class, ChallengeStrategyGroup.class);
        if (violations.isEmpty()) {
            BaseEndpoint updatedEndpoint = endpoint.withMembershipSource(newChallengeStrategy.toConfiguration(config));
            configurationRepository.setConfig(config.withEndpoint(updatedEndpoint));
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    @POST
    @Path("{endpointId}/challenge-strategy/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateChallengeStrategyUpdate(@PathParam("endpointId") String endpointId, UserSource newChallengeStrategy) {
        UbiquitousConfig config = configurationRepository.getConfig();
        // The result is discarded; the lookup is there only so that an unknown id gives 404.
        findEndpoint(config, endpointId);
        Set<ConstraintViolation<UserSource>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ExistingEntityTypeValidator(config)
                ).
                validate(newChallengeStrategy, ChallengeGroup.class, ChallengeStrategyGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Looks the id up among RADIUS endpoints only, so the id of an LDAP endpoint gives 404. On
     * success the attribute source is replaced.
     */
    @PUT
    @Path("radius/{endpointId}/authentication")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRadiusAuthentication(@PathParam("endpointId") String endpointId, AuthenticationMethod newAuthenticationMethod) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        RadiusEndpoint endpoint = findRadiusEndpoint(config, endpointId);
        Set<ConstraintViolation<AuthenticationMethod>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ExistingEntityTypeValidator(config)
                ).
                validate(newAuthenticationMethod, ChallengeGroup.class, ChallengeStrategyGroup.class);
        if (violations.isEmpty()) {
            RadiusEndpoint updatedEndpoint = endpoint.withAttributeSource(newAuthenticationMethod.toConfiguration(config));
            configurationRepository.setConfig(config.withEndpoint(updatedEndpoint));
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    @POST
    @Path("radius/{endpointId}/authentication/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateRadiusAuthentication(@PathParam("endpointId") String endpointId, AuthenticationMethod newAuthenticationMethod) {
        UbiquitousConfig config = configurationRepository.getConfig();
        // The result is discarded; the lookup only enforces 404 for ids that are unknown or not
        // RADIUS.
        findRadiusEndpoint(config, endpointId);
        Set<ConstraintViolation<AuthenticationMethod>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ExistingEntityTypeValidator(config)
                ).
                validate(newAuthenticationMethod, ChallengeGroup.class, ChallengeStrategyGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Mirrors the RADIUS variant for LDAP endpoints: an id that is not an LDAP endpoint gives 404,
     * and the attribute source is replaced on success.
     */
    @PUT
    @Path("ldap/{endpointId}/authentication")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLdapAuthentication(@PathParam("endpointId") String endpointId, AuthenticationMethod newAuthenticationMethod) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        LdapEndpoint endpoint = findLdapEndpoint(config, endpointId);
        Set<ConstraintViolation<AuthenticationMethod>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ExistingEntityTypeValidator(config)
                ).
                validate(newAuthenticationMethod, ChallengeGroup.class, ChallengeStrategyGroup.class);
        if (violations.isEmpty()) {
            LdapEndpoint updatedEndpoint = endpoint.withAttributeSource(newAuthenticationMethod.toConfiguration(config));
            configurationRepository.setConfig(config.withEndpoint(updatedEndpoint));
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    @POST
    @Path("ldap/{endpointId}/authentication/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLdapAuthentication(@PathParam("endpointId") String endpointId, AuthenticationMethod newAuthenticationMethod) {
        UbiquitousConfig config = configurationRepository.getConfig();
        // The result is discarded; the lookup only enforces 404 for ids that are unknown or not
        // LDAP.
        findLdapEndpoint(config, endpointId);
        Set<ConstraintViolation<AuthenticationMethod>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new ExistingEntityTypeValidator(config)
                ).
                validate(newAuthenticationMethod, ChallengeGroup.class, ChallengeStrategyGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Group attribute settings exist only under a directory attribute source. Any other source
     * type gives 404 before the body is looked at.
     */
    @PUT
    @Path("radius/{endpointId}/authentication/group-attribute")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRadiusGroupAttribute(@PathParam("endpointId") String endpointId, RadiusAttributeSettings newGroupAttributeSettings) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        RadiusEndpoint endpoint = findRadiusEndpoint(config, endpointId);
        if (!(endpoint.getAttributeSource() instanceof LdapDirectoryConfiguration)) {
            throw new NotFoundException();
        }
        // A null body produces no violations and goes on to store null settings, which clears the
        // group attribute while the directory is kept.
        Set<ConstraintViolation<RadiusAttributeSettings>> violations =
                newGroupAttributeSettings == null
                        ? Collections.<ConstraintViolation<RadiusAttributeSettings>>emptySet()
                        : new ConstraintValidatorRunner().
                                validate(newGroupAttributeSettings, ChallengeGroup.class);
        if (violations.isEmpty()) {
            // The cast is safe because of the instanceof check above. A new source is built so
            // that the existing directory is kept and only the settings are replaced.
            LdapDirectoryConfiguration groupAttributeEndpoint = (LdapDirectoryConfiguration)endpoint.getAttributeSource();
            RadiusEndpoint updatedEndpoint = endpoint.withAttributeSource(
                    new LdapDirectoryConfiguration(
                            groupAttributeEndpoint.getDirectory(),
                            newGroupAttributeSettings == null ? null : newGroupAttributeSettings.toConfiguration()
                    )
            );
            configurationRepository.setConfig(config.withEndpoint(updatedEndpoint));
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Applies the same 404 rule and the same null handling as the update, but stores nothing.
     */
    @POST
    @Path("radius/{endpointId}/authentication/group-attribute/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateRadiusGroupAttribute(@PathParam("endpointId") String endpointId, RadiusAttributeSettings newGroupAttributeSettings) {
        UbiquitousConfig config = configurationRepository.getConfig();
        RadiusEndpoint endpoint = findRadiusEndpoint(config, endpointId);
        if (!(endpoint.getAttributeSource() instanceof LdapDirectoryConfiguration)) {
            throw new NotFoundException();
        }
        Set<ConstraintViolation<RadiusAttributeSettings>> violations =
                newGroupAttributeSettings == null
                        ? Collections.<ConstraintViolation<RadiusAttributeSettings>>emptySet()
                        : new ConstraintValidatorRunner().
                                validate(newGroupAttributeSettings, ChallengeGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Every validator receives the current endpoint along with the config. toExistingConfiguration
     * builds the new client from the request on top of the stored client.
     */
    @PUT
    @Path("radius/{endpointId}/radius")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRadius(@PathParam("endpointId") String endpointId, RadiusServer updatedRadius) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        RadiusEndpoint endpoint = findRadiusEndpoint(config, endpointId);
        Set<ConstraintViolation<RadiusServer>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new UniqueNameValidator(config, endpoint)
                ).
                withConstraintValidator(
                        new NameValidator(config, endpoint)
                ).
                withConstraintValidator(
                        new RadiusTransportValidator(endpoint)
                ).
                validate(updatedRadius, ChallengeGroup.class);
        if (violations.isEmpty()) {
            RadiusEndpoint updatedEndpoint = endpoint.withClient(updatedRadius.toExistingConfiguration(endpoint.getClient()));
            configurationRepository.setConfig(config.withEndpoint(updatedEndpoint));
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Runs the same checks as updateRadius, including the 404 for ids that are not RADIUS, but
     * stores nothing.
     */
    @POST
    @Path("radius/{endpointId}/radius/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateRadius(@PathParam("endpointId") String endpointId, RadiusServer updatedRadius) {
        UbiquitousConfig config = configurationRepository.getConfig();
        RadiusEndpoint endpoint = findRadiusEndpoint(config, endpointId);
        Set<ConstraintViolation<RadiusServer>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new UniqueNameValidator(config, endpoint)
                ).
                withConstraintValidator(
                        new NameValidator(config, endpoint)
                ).
                withConstraintValidator(
                        new RadiusTransportValidator(endpoint)
                ).
                validate(updatedRadius, ChallengeGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Applies name uniqueness and name rules against the current endpoint, then builds the client
     * on top of the stored one. An id that is not an LDAP endpoint gives 404.
     */
    @PUT
    @Path("ldap/{endpointId}/ldap")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLdap(@PathParam("endpointId") String endpointId, RadiusClient2 updatedLdap) throws ConfigurationException {
        UbiquitousConfig config = configurationRepository.getConfig();
        LdapEndpoint endpoint = findLdapEndpoint(config, endpointId);
        Set<ConstraintViolation<RadiusClient2>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new UniqueNameValidator(config, endpoint)
                ).
                withConstraintValidator(
                        new NameValidator(config, endpoint)
                ).
                validate(updatedLdap, ChallengeGroup.class);
        if (violations.isEmpty()) {
            LdapEndpoint updatedEndpoint = endpoint.withClient(updatedLdap.toExistingConfiguration(endpoint.getClient()));
            configurationRepository.setConfig(config.withEndpoint(updatedEndpoint));
        }
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Runs the same checks as updateLdap but stores nothing.
     */
    @POST
    @Path("ldap/{endpointId}/ldap/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLdap(@PathParam("endpointId") String endpointId, RadiusClient2 updatedLdap) {
        UbiquitousConfig config = configurationRepository.getConfig();
        LdapEndpoint endpoint = findLdapEndpoint(config, endpointId);
        Set<ConstraintViolation<RadiusClient2>> violations = new ConstraintValidatorRunner().
                withConstraintValidator(
                        new UniqueNameValidator(config, endpoint)
                ).
                withConstraintValidator(
                        new NameValidator(config, endpoint)
                ).
                validate(updatedLdap, ChallengeGroup.class);
        return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).
                entity(Result.fromViolations(violations)).
                build();
    }

    /**
     * Only RADIUS endpoints have leases; any other id gives 404. The keywords filter is a
     * case-sensitive substring match on each lease's nonce, and without keywords every lease is
     * kept.
     */
    @GET
    @Path("{endpointId}/blocked-ip-addresses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listBlockedIpAddresses(@PathParam("endpointId") String endpointId, @QueryParam("keywords") String keywords, @QueryParam("page") @DefaultValue("1") PageIntegeryQueryParam queryParamPage) throws InterruptedException {
        RadiusEndpoint endpoint = findRadiusEndpoint(configurationRepository.getConfig(), endpointId);
        Collection<Lease> blockedIpAddresses = blockedIpService.listLeases(endpoint);
        // Copies the leases into an ArrayList because Stream.toList returns a list that cannot be
        // modified, and the sort further down sorts in place.
        List<Lease> filteredAndSortedIpAddresses = new ArrayList<>(
            keywords == null
            ? blockedIpAddresses
            : blockedIpAddresses.stream().
                    filter(
                        ipAddress -> ipAddress.nonce().contains(keywords)
                    ).
                    toList()
        );
        // Ceiling division: 51 matches give 2 + 1 = 3 pages, 50 matches give exactly 2, and 0
        // matches give 0.
        long pageCount = filteredAndSortedIpAddresses.size() / PAGE_SIZE +
                (filteredAndSortedIpAddresses.size() % PAGE_SIZE == 0 ? 0 : 1);
        // the requested page is capped at the last page
        int currentPage = pageCount == 0 ? 1 : (queryParamPage.intValue() > pageCount ? (int) pageCount : queryParamPage.intValue());
        Instant now = clock.now();
        TimeZone timeZone = clock.zoneById(configurationRepository.getConfig().getSettings().getTimeZoneId());
        // Sorts after counting and before slicing, so every page is cut from the same nonce order.
        filteredAndSortedIpAddresses.sort(Comparator.comparing(Lease::nonce));
        // For example, page 3 of 51 matches takes indices 50 up to but not including 51. The upper
        // bound is clamped to the size so that the last page can be short.
        List<Lease> filteredIpAddresses = filteredAndSortedIpAddresses.subList(
                (currentPage - 1) * PAGE_SIZE,
                Math.min(currentPage * PAGE_SIZE, filteredAndSortedIpAddresses.size())
        );
        IpAddressPage ipAddressPage = new IpAddressPage();
        ipAddressPage.ipAddresses = filteredIpAddresses.stream().map(ipAddress -> BlockedIpView.fromBlockStatus(ipAddress, now, timeZone)).toList();
        ipAddressPage.currentPage = currentPage;
        ipAddressPage.pageSize = PAGE_SIZE;
        // The total counts all leases of the endpoint, while the filtered count below counts only
        // keyword matches; both are reported so a client can show the two figures.
        ipAddressPage.allIpAddressesCount = blockedIpAddresses.size();
        ipAddressPage.filteredIpAddressesCount = filteredAndSortedIpAddresses.size();
        ipAddressPage.pageCount = pageCount;
        ipAddressPage.keywords = keywords;
        return Response.status(Status.OK).entity(ipAddressPage).build();
    }

    /**
     * Only RADIUS endpoints are accepted, and any other id gives 404. The address is passed to
     * markLeaseUsed without being checked here first.
     */
    @DELETE
    @Path("{endpointId}/blocked-ip-addresses/{ipAddress}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBlockedIpAddress(@PathParam("endpointId") String endpointId, @PathParam("ipAddress") String ipAddress) throws ConfigurationException {
        RadiusEndpoint endpoint = findRadiusEndpoint(configurationRepository.getConfig(), endpointId);
        blockedIpService.markLeaseUsed(endpoint, ipAddress);
        return Response.status(Status.OK).entity(new DefaultSettings()).build();
    }

    /**
     * Returns the first endpoint whose id matches, whatever its type, and throws 404 when there is
     * none.
     */
    private BaseEndpoint findEndpoint(UbiquitousConfig config, String endpointId) {
        return config.getEndpoints().stream().filter(e -> e.getId().equals(endpointId)).findFirst().orElseThrow(NotFoundException::new);
    }

    /**
     * Filters by type before it compares ids, so the id of an existing LDAP endpoint gives the
     * same 404 as an unknown id.
     */
    private RadiusEndpoint findRadiusEndpoint(UbiquitousConfig config, String endpointId) {
        return config.getEndpoints().stream().
                filter(e -> e instanceof RadiusEndpoint).
                map(e -> (RadiusEndpoint)e).
                filter(e -> e.getId().equals(endpointId)).
                findFirst().orElseThrow(NotFoundException::new);
    }

    /**
     * Filters by type before it compares ids, so the id of an existing RADIUS endpoint gives 404
     * here.
     */
    private LdapEndpoint findLdapEndpoint(UbiquitousConfig config, String endpointId) {
        return config.getEndpoints().stream().
                filter(e -> e instanceof LdapEndpoint).
                map(e -> (LdapEndpoint)e).
                filter(e -> e.getId().equals(endpointId)).
                findFirst().orElseThrow(NotFoundException::new);
    }

    /**
     * The client is built from the endpoint's application id and key together with the global API
     * host, proxy and trust settings. If no API credentials are configured, orElseThrow throws
     * NoSuchElementException before any view is built.
     */
    private Integration toEndpointView(BaseEndpoint endpoint, Instant now, TimeZone timeZone) throws InterruptedException {
        ServiceConfig applicationConfiguration = endpoint.getServiceConfig();
        LoginTCApplicationClient client = applicationClientService.createExchange(
                configurationRepository.getConfig().getLoginTc().orElseThrow().getApiHost(),
                applicationConfiguration.getApplicationId(),
                applicationConfiguration.getApiKey().asString(),
                configurationRepository.getConfig().getSettings().getHttpProxy().orElse(null),
                configurationRepository.getConfig().getSettings().getHttpTrust().orElse(null)
        );
        // The switch has no default, so it compiles only because these two cases cover every
        // permitted subtype of BaseEndpoint. RADIUS views also carry the number of leases.
        Integration endpointView =  switch (endpoint) {
            case RadiusEndpoint radiusEndpoint -> RadiusIntegration.fromConfigurationAndBlockedIpAddresses(radiusEndpoint, blockedIpService.listLeases(radiusEndpoint).size(), now, timeZone);
            case LdapEndpoint ldapEndpoint -> LdapIntegration.fromConfiguration(ldapEndpoint, now, timeZone);
        };
        // The remote calls come after the base view is built, so a client failure still leaves a
        // usable view. InterruptedException is not caught here and propagates to the caller.
        try {
            ApplicationDetails clientApplication = client.getApplication();
            Application applicationView = new Application();
            applicationView.id = clientApplication.getId();
            applicationView.name = clientApplication.getName();
            applicationView.type = clientApplication.getType();
            applicationView.typeDisplayName = clientApplication.getTypeDisplayString();
            applicationView.domain = new Identity();
            applicationView.domain.id = clientApplication.getDomainId();
            applicationView.domain.name = clientApplication.getDomainName();
            // The timeout and attribute name come from the local service config, not from the
            // remote application details.
            applicationView.requestTimeout = applicationConfiguration.getRequestTimeout();
            applicationView.radiusIpAddressAttributeName = applicationConfiguration.getRadiusIpAddressAttributeName();
            byte[] applicationDomainImage = client.getApplicationDomainImage();
            // The domain image bytes are Base64 encoded and placed into the template held in
            // STRINGS[1].
            applicationView.domain.image = STRINGS[1].formatted(Base64.getEncoder().encodeToString(applicationDomainImage));
            // The type icon is optional. When it is absent, typeIconImage keeps its default value.
            Optional<byte[]> maybeApplicationTypeIconImage = client.getApplicationTypeIcon();
            if (maybeApplicationTypeIconImage.isPresent()) {
                byte[] applicationTypeIconImage = maybeApplicationTypeIconImage.get();
                applicationView.typeIconImage = STRINGS[6].formatted(Base64.getEncoder().encodeToString(applicationTypeIconImage));
            }
            applicationView.docUrl = clientApplication.getDocUrl();
            applicationView.docMessage = clientApplication.getDocMessage();
            endpointView.application = applicationView;
            return endpointView;
        } catch (LoginTCApplicationClientException ignored) {
            // the view is returned without application details
            return endpointView;
        }
    }

    /**
     * Only getEndpoint uses this method, so the API host appears in single-endpoint views and not
     * in the list.
     */
    private Integration toEndpointViewWithHost(BaseEndpoint endpoint, LoginTcConfig apiCredentials, Instant now, TimeZone timeZone) throws InterruptedException {
        Integration endpointView = toEndpointView(endpoint, now, timeZone);
        endpointView.apiHost = apiCredentials.getApiHost();
        return endpointView;
    }

    /**
     * Builds a fresh client from the given id and key, then returns the remote application's type
     * display string. Checked client and interrupt exceptions are wrapped in a RuntimeException so
     * that the method can be passed as a plain callback.
     */
    private String getApplicationTypeDisplayName(
            String applicationId,
            String applicationKey
    ) {
        try {
                return applicationClientService.
                        createExchange(
                                configurationRepository.getConfig().getLoginTc().orElseThrow().getApiHost(),
                                applicationId,
                                applicationKey,
                                configurationRepository.getConfig().getSettings().getHttpProxy().orElse(null),
                                configurationRepository.getConfig().getSettings().getHttpTrust().orElse(null)
                        ).
                        getApplication().
                        getTypeDisplayString();
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
