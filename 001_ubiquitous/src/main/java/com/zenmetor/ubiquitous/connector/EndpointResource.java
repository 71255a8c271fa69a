/*
 * Serves the REST collection "endpoints", which lists, creates, reads, updates and deletes
 * endpoint configurations held in the injected ConfigStore, and manages blocked IP addresses for
 * endpoints of the LdapDirectoryConfiguration kind. Each change request reads the current
 * AppConfigSet and checks the input with a ValidatorRunner plus the constraint validators that
 * suit that part. It then builds a new set with withAppConfig or withoutAppConfig and saves it
 * only when no violations were found. Most change routes have a matching POST ".../validations" or
 * "create-validations" route that runs the same checks and defaults without saving, so a form can
 * be checked before it is submitted. Read routes add live application details fetched through
 * ApplicationClientService to each stored configuration.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.client.ApplicationClient;
import com.zenmetor.client.ApplicationInfo;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.config.ChallengeUserSource;
import com.zenmetor.ubiquitous.config.DomainInfo;
import com.zenmetor.ubiquitous.config.IntegrationConfig;
import com.zenmetor.ubiquitous.rest.config.groups.ApplicationValidation;
import com.zenmetor.ubiquitous.rest.config.groups.ApplicationCreateValidation;
import com.zenmetor.ubiquitous.rest.config.groups.ChallengeValidation;
import com.zenmetor.ubiquitous.rest.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.rest.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.config.SuccessResponse;
import com.zenmetor.ubiquitous.config.RadiusGroupMapping;
import com.zenmetor.ubiquitous.config.RadiusClient2;
import com.zenmetor.ubiquitous.config.IpAddressPage;
import com.zenmetor.ubiquitous.config.RadiusServer2;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.config.ApplicationConfig;
import com.zenmetor.ubiquitous.config.LdapApplication;
import com.zenmetor.ubiquitous.config.ApplicationSettings;
import com.zenmetor.ubiquitous.config.AuthenticationSettings;
import com.zenmetor.ubiquitous.config.ResourceName;
import com.zenmetor.ubiquitous.config.BlockStatusDto;
import com.zenmetor.ubiquitous.validation.ApplicationValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.validation.ConnectionValidator;
import com.zenmetor.ubiquitous.validation.EntryTypeValidator;
import com.zenmetor.ubiquitous.validation.ConfigurationNameValidator;
import com.zenmetor.ubiquitous.validation.RadiusEndpointValidator;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.PageIntegeryQueryParam;
import com.zenmetor.ubiquitous.configuration.ConfigurationException;
import com.zenmetor.ubiquitous.configuration.ApiKeyConfig;
import com.zenmetor.ubiquitous.configuration.LdapAppConfig;
import com.zenmetor.ubiquitous.configuration.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.configuration.ApplicationConfiguration;
import com.zenmetor.ubiquitous.configuration.GroupAttributeConfiguration;
import com.zenmetor.ubiquitous.configuration.LoginTCConfiguration;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.AppConfig;
import com.zenmetor.ubiquitous.service.RandomSource;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.service.BlockedIpService;
import com.zenmetor.ubiquitous.service.BlockStatus;
import com.zenmetor.ubiquitous.util.IdGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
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

@Authorized
@ConnectorSetupComplete
@Path("endpoints")
@ApplicationScoped
public class EndpointResource {

    /**
     * Number of blocked IP entries per page in listBlockedIpAddresses. For example, 51 matching
     * entries give two full pages and one partial page, three pages in all.
     */
    public static final int PAGE_SIZE = 25;

    /**
     * Source of the AppConfigSet snapshot that every route reads at the start and, for change
     * routes, replaces through saveConfiguration.
     */
    @Inject private ConfigStore configurationService;
    
    /**
     * Builds the remote client used to fetch application details. ApplicationValidator also
     * receives it, so validation can reach the same service.
     */
    @Inject private ApplicationClientService applicationClientService;

    /**
     * Wrapped in an IdGenerator when createEndpoint needs an id for a new endpoint.
     */
    @Inject private RandomSource idGenerator;

    /**
     * Keeps the block statuses per radius endpoint that the blocked-IP routes list and clear.
     * toEndpointView also counts them.
     */
    @Inject private BlockedIpService blockedIpService;

    /**
     * Gives the timestamp and time zone that views and block status DTOs use to render times.
     */
    @Inject private Clock clock;

    /**
     * Holds the eight constants that the static block builds. Indexes 4 and 5 are compared with an
     * application type, indexes 2, 3, 6 and 7 serve as default attribute names, and indexes 0 and
     * 1 are format patterns for image data.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string constants, stored as two blocks of length-prefixed chunks
        String[] strings = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk has a fixed length. Each later chunk length is read from the character
        // that follows the previous chunk.
        int chunkLength = 24;
        int key = 18;
        boolean lastBlock = false;
        // Starts at -1 because the loop adds one before each read, which steps over the length
        // character that comes before every chunk after the first.
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                // The mask repeats every seven characters, and each one is combined with the block
                // key before the XOR.
                int mask = switch (index % 7) {
                    case 0 -> 23;
                    case 1 -> 45;
                    case 2 -> 31;
                    case 3 -> 12;
                    case 4 -> 125;
                    case 5 -> 64;
                    default -> 52;
                };
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes the decoded constants shared instances of the same text.
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // After the first block ends, the loop resets the data, chunk length, key and position
            // once for the second block, then stops when that block is used up.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 18;
            key = 93;
            lastBlock = true;
            position = -1;
        }
        STRINGS = strings;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<ApplicationConfig> listEndpoints() throws InterruptedException {
        AppConfigSet configuration = configurationService.getConfiguration();
        Instant generatedAt = clock.now();
        TimeZone timeZone = clock.getTimeZone(configurationService.getConfiguration().getSettings().getTimeZoneId());
        List<ApplicationConfig> endpoints = new ArrayList<>();
        for (AppConfig appConfig : configuration.getAppConfigs()) {
            endpoints.add(toEndpointView(appConfig, generatedAt, timeZone));
        }
        return endpoints;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createEndpoint(ApplicationConfig applicationConfig) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        // Fills a missing timeout with 60 before validation, so the validators and the stored
        // config always see a value.
        if (applicationConfig.application.requestTimeout == null) {
            applicationConfig.application.requestTimeout = 60;
        }

        // Only an exact empty string is replaced. A null attribute name stays null, and the
        // default depends on whether the type matches STRINGS[4].
        if ("".equals(applicationConfig.application.radiusIpAddressAttributeName)) {
            applicationConfig.application.radiusIpAddressAttributeName = STRINGS[4].equals(applicationConfig.application.type)
                ? STRINGS[7]
                : STRINGS[6];
        }

        // The connection, name and radius endpoint validators are built against the current set,
        // so clashes with existing endpoints can be found.
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ConnectionValidator(configuration))
            .withConstraintValidator(new ConfigurationNameValidator(configuration))
            .withConstraintValidator(new RadiusEndpointValidator())
            .validate(applicationConfig, CreateGroup2.class);
        if (violations.isEmpty()) {
            // The id comes from a fresh IdGenerator, and lookupApplicationType is passed as a
            // callback. If that callback's remote lookup fails, it throws a RuntimeException, so
            // the request fails even though validation passed.
            AppConfig newConfiguration = applicationConfig.toNewConfiguration(configuration, new IdGenerator(idGenerator).generate(), this::lookupApplicationType);
            // withAppConfig returns a new set, and the stored configuration changes only when
            // saveConfiguration is called on the next line.
            AppConfigSet newApplicationsConfiguration = configuration.withAppConfig(newConfiguration);
            configurationService.saveConfiguration(newApplicationsConfiguration);
        }

        return Response.status(violations.isEmpty() ? Response.Status.CREATED : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }
    
    @POST
    @Path("create-validations/application")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createValidationsApplication(IntegrationConfig integrationConfig) {
        AppConfigSet configuration = configurationService.getConfiguration();
        if (integrationConfig.requestTimeout == null) {
            integrationConfig.requestTimeout = 60;
        }

        if ("".equals(integrationConfig.radiusIpAddressAttributeName)) {
            integrationConfig.radiusIpAddressAttributeName = STRINGS[5].equals(integrationConfig.type)
                ? STRINGS[2]
                : STRINGS[3];
        }

        // Validates against both ApplicationCreateValidation and ApplicationValidation groups. The
        // ApplicationValidator gets the client service, so this check may contact the remote
        // application.
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ApplicationValidator(configuration, applicationClientService))
            .validate(integrationConfig, ApplicationCreateValidation.class, ApplicationValidation.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("create-validations/group-attribute")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createValidationsGroupAttribute(RadiusGroupMapping radiusGroupMapping) {
        Set violations = radiusGroupMapping == null
            ? Collections.emptySet()
            : new ValidatorRunner().validate(radiusGroupMapping, CreateGroup2.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("create-validations/challenge-strategy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createValidationsChallengeStrategy(ChallengeUserSource challengeUserSource) {
        AppConfigSet configuration = configurationService.getConfiguration();
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new EntryTypeValidator(configuration))
            .validate(challengeUserSource, CreateGroup2.class, ChallengeValidation.class);
        
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("create-validations/radius")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createValidationsRadius(RadiusServer2 radiusServer) {
        AppConfigSet configuration = configurationService.getConfiguration();
        
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ConnectionValidator(configuration))
            .withConstraintValidator(new ConfigurationNameValidator(configuration))
            .withConstraintValidator(new RadiusEndpointValidator())
            .validate(radiusServer, CreateGroup2.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("create-validations/ldap")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createValidationsLdap(RadiusClient2 ldapConfig) {
        AppConfigSet configuration = configurationService.getConfiguration();
        
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ConnectionValidator(configuration))
            .withConstraintValidator(new ConfigurationNameValidator(configuration))
            .validate(ldapConfig, CreateGroup2.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @GET
    @Path("{endpointId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ApplicationConfig getEndpoint(@PathParam("endpointId") String endpointId) throws InterruptedException {
        Instant generatedAt = clock.now();
        TimeZone timeZone = clock.getTimeZone(configurationService.getConfiguration().getSettings().getTimeZoneId());
        LoginTCConfiguration loginTCConfig = configurationService.getConfiguration().getLoginTCConfiguration().orElseThrow(NotFoundException::new);

        // The configuration is read again here. Each of the getConfiguration calls in this method
        // fetches it on its own.
        AppConfig configuration = findConfiguration(configurationService.getConfiguration(), endpointId);
        return toEndpointViewWithHost(configuration, loginTCConfig, generatedAt, timeZone);
    }

    @DELETE
    @Path("{endpointId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEndpoint(@PathParam("endpointId") String endpointId) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        AppConfig deletion = findConfiguration(configuration, endpointId);
        AppConfigSet newConfiguration = configuration.withoutAppConfig(deletion);
        configurationService.saveConfiguration(newConfiguration);

        return Response.status(Response.Status.OK)
            .entity(new SuccessResponse())
            .build();
    }

    @PUT
    @Path("{endpointId}/name")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateName(@PathParam("endpointId") String endpointId, ResourceName resource) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        AppConfig toChange = findConfiguration(configuration, endpointId);
        
        Set violations = Set.of();
        if (resource.name != null) {
            violations = new ValidatorRunner()
                .withConstraintValidator(new ConfigurationNameValidator(configuration, toChange))
                .validate(resource, UpdateGroup2.class);
        }
        // A missing name leaves the endpoint unchanged
        if (resource.name != null && violations.isEmpty()) {
            // withName yields a changed copy, and withAppConfig then puts it into the set in place
            // of the stored endpoint.
            AppConfig newConfiguration = toChange.withName(resource.name);
            configurationService.saveConfiguration(configuration.withAppConfig(newConfiguration));
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("{endpointId}/name/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateName(@PathParam("endpointId") String endpointId, ResourceName resource) {
        AppConfigSet configuration = configurationService.getConfiguration();
        AppConfig toChange = findConfiguration(configuration, endpointId);

        Set violations = Set.of();
        if (resource.name != null) {
            violations = new ValidatorRunner()
                .withConstraintValidator(new ConfigurationNameValidator(configuration, toChange))
                .validate(resource, UpdateGroup2.class);
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @PUT
    @Path("{endpointId}/application")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateApplication(@PathParam("endpointId") String endpointId, IntegrationConfig update) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        if (update.apiKey == null || update.apiKey.isBlank()) {
            // This lookup runs only for a blank key, so a missing endpoint is reported here with
            // 404 before validation. With a key present, the 404 comes only after validation, at
            // the second lookup.
            update.apiKey = findConfiguration(configuration, endpointId).getApplicationConfiguration().getApiKey().getValue();
        }
        if (update.requestTimeout == null) {
            update.requestTimeout = 60;
        }

        if ("".equals(update.radiusIpAddressAttributeName)) {
            update.radiusIpAddressAttributeName = STRINGS[4].equals(update.type)
                ? STRINGS[7]
                : STRINGS[6];
        }

        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ApplicationValidator(configuration, applicationClientService))
            .validate(update, ApplicationCreateValidation.class, ApplicationValidation.class);
        // Returns early on violations, so the stored configuration is only replaced after every
        // check passes.
        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(ValidationResult.fromViolations(violations))
                .build();
        }

        AppConfig toChange = findConfiguration(configuration, endpointId);
        // The new application configuration is built from the validated request fields. Other
        // parts of the endpoint are carried over by withApplicationConfiguration.
        AppConfig newConfiguration = toChange.withApplicationConfiguration(new ApplicationConfiguration(
            update.id,
            new ApiKeyConfig(update.apiKey),
            update.requestTimeout,
            update.radiusIpAddressAttributeName));
        configurationService.saveConfiguration(configuration.withAppConfig(newConfiguration));

        return Response.status(Response.Status.OK)
            .entity(new SuccessResponse())
            .build();
    }

    @POST
    @Path("{endpointId}/application/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateApplicationUpdate(@PathParam("endpointId") String endpointId, IntegrationConfig update) {
        AppConfigSet configuration = configurationService.getConfiguration();
        if (update.apiKey == null || update.apiKey.isBlank()) {
            update.apiKey = findConfiguration(configuration, endpointId).getApplicationConfiguration().getApiKey().getValue();
        }

        if ("".equals(update.radiusIpAddressAttributeName)) {
            update.radiusIpAddressAttributeName = STRINGS[4].equals(update.type)
                ? STRINGS[7]
                : STRINGS[6];
        }

        if (update.requestTimeout == null) {
            update.requestTimeout = 60;
        }

        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ApplicationValidator(configuration, applicationClientService))
            .validate(update, ApplicationCreateValidation.class, ApplicationValidation.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @PUT
    @Path("{endpointId}/challenge-strategy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateChallengeStrategy(@PathParam("endpointId") String endpointId, ChallengeUserSource challengeUserSource) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        AppConfig toChange = findConfiguration(configuration, endpointId);
        
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new EntryTypeValidator(configuration))
            .validate(challengeUserSource, UpdateGroup2.class, ChallengeValidation.class);
        if (violations.isEmpty()) {
            AppConfig newConfiguration = toChange.withChallengeStrategy(challengeUserSource.toConfiguration(configuration));
            AppConfigSet newConfigurations = configuration.withAppConfig(newConfiguration);
            configurationService.saveConfiguration(newConfigurations);
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("{endpointId}/challenge-strategy/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateChallengeStrategyUpdate(@PathParam("endpointId") String endpointId, ChallengeUserSource challengeUserSource) {
        AppConfigSet configuration = configurationService.getConfiguration();
        findConfiguration(configuration, endpointId);

        Set violations = new ValidatorRunner()
            .withConstraintValidator(new EntryTypeValidator(configuration))
            .validate(challengeUserSource, UpdateGroup2.class, ChallengeValidation.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @PUT
    @Path("radius/{endpointId}/authentication")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRadiusAuthentication(@PathParam("endpointId") String endpointId, AuthenticationSettings authenticationSettings) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapDirectoryConfiguration toChange = findRadiusConfiguration(configuration, endpointId);
        
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new EntryTypeValidator(configuration))
            .validate(authenticationSettings, UpdateGroup2.class, ChallengeValidation.class);
        if (violations.isEmpty()) {
            AppConfig newConfiguration = toChange.withAuthentication(authenticationSettings.toConfiguration(configuration));
            AppConfigSet newConfigurations = configuration.withAppConfig(newConfiguration);
            configurationService.saveConfiguration(newConfigurations);
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("radius/{endpointId}/authentication/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateRadiusAuthentication(@PathParam("endpointId") String endpointId, AuthenticationSettings authenticationSettings) {
        AppConfigSet configuration = configurationService.getConfiguration();
        findRadiusConfiguration(configuration, endpointId);

        Set violations = new ValidatorRunner()
            .withConstraintValidator(new EntryTypeValidator(configuration))
            .validate(authenticationSettings, UpdateGroup2.class, ChallengeValidation.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @PUT
    @Path("ldap/{endpointId}/authentication")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLdapAuthentication(@PathParam("endpointId") String endpointId, AuthenticationSettings authenticationSettings) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapAppConfig toChange = findLdapConfiguration(configuration, endpointId);
        
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new EntryTypeValidator(configuration))
            .validate(authenticationSettings, UpdateGroup2.class, ChallengeValidation.class);
        if (violations.isEmpty()) {
            AppConfig newConfiguration = toChange.withAuthentication(authenticationSettings.toConfiguration(configuration));
            AppConfigSet newConfigurations = configuration.withAppConfig(newConfiguration);
            configurationService.saveConfiguration(newConfigurations);
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("ldap/{endpointId}/authentication/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLdapAuthentication(@PathParam("endpointId") String endpointId, AuthenticationSettings authenticationSettings) {
        AppConfigSet configuration = configurationService.getConfiguration();
        findLdapConfiguration(configuration, endpointId);

        Set violations = new ValidatorRunner()
            .withConstraintValidator(new EntryTypeValidator(configuration))
            .validate(authenticationSettings, UpdateGroup2.class, ChallengeValidation.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @PUT
    @Path("radius/{endpointId}/authentication/group-attribute")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateGroupAttribute(@PathParam("endpointId") String endpointId, RadiusGroupMapping authenticationSettings) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapDirectoryConfiguration toChange = findRadiusConfiguration(configuration, endpointId);
        
        if (!(toChange.getAuthentication() instanceof GroupAttributeConfiguration existingConfig)) {
            throw new NotFoundException();
        }

        // A null body skips validation and passes.
        Set violations = authenticationSettings == null
            ? Collections.emptySet()
            : new ValidatorRunner().validate(authenticationSettings, UpdateGroup2.class);
        if (violations.isEmpty()) {
            // The base configuration is carried over from the existing settings, and a null body
            // stores a null mapping, which clears it.
            GroupAttributeConfiguration newConfig = new GroupAttributeConfiguration(existingConfig.getBaseConfiguration(), authenticationSettings == null
                ? null
                : authenticationSettings.toConfiguration());
            AppConfig newConfiguration = toChange.withAuthentication(newConfig);
            AppConfigSet newConfigurations = configuration.withAppConfig(newConfiguration);
            configurationService.saveConfiguration(newConfigurations);
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("radius/{endpointId}/authentication/group-attribute/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateGroupAttributeUpdate(@PathParam("endpointId") String endpointId, RadiusGroupMapping authenticationSettings) {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapDirectoryConfiguration toChange = findRadiusConfiguration(configuration, endpointId);
        
        if (!(toChange.getAuthentication() instanceof GroupAttributeConfiguration)) {
            throw new NotFoundException();
        }

        Set violations = authenticationSettings == null
            ? Collections.emptySet()
            : new ValidatorRunner().validate(authenticationSettings, UpdateGroup2.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @PUT
    @Path("radius/{endpointId}/radius")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRadius(@PathParam("endpointId") String endpointId, RadiusServer2 radiusServer2) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapDirectoryConfiguration toChange = findRadiusConfiguration(configuration, endpointId);
        
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ConnectionValidator(configuration, toChange))
            .withConstraintValidator(new ConfigurationNameValidator(configuration, toChange))
            .withConstraintValidator(new RadiusEndpointValidator(toChange))
            .validate(radiusServer2, UpdateGroup2.class);
        if (violations.isEmpty()) {
            AppConfig newConfiguration = toChange.withRadiusConfiguration(radiusServer2.toExistingConfiguration(toChange.getRadiusConfiguration()));
            AppConfigSet newConfigurations = configuration.withAppConfig(newConfiguration);
            configurationService.saveConfiguration(newConfigurations);
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("radius/{endpointId}/radius/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateRadiusUpdate(@PathParam("endpointId") String endpointId, RadiusServer2 radiusServer2) {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapDirectoryConfiguration toChange = findRadiusConfiguration(configuration, endpointId);
        
        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ConnectionValidator(configuration, toChange))
            .withConstraintValidator(new ConfigurationNameValidator(configuration, toChange))
            .withConstraintValidator(new RadiusEndpointValidator(toChange))
            .validate(radiusServer2, UpdateGroup2.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @PUT
    @Path("ldap/{endpointId}/ldap")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLdap(@PathParam("endpointId") String endpointId, RadiusClient2 ldapConfig) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapAppConfig toChange = findLdapConfiguration(configuration, endpointId);

        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ConnectionValidator(configuration, toChange))
            .withConstraintValidator(new ConfigurationNameValidator(configuration, toChange))
            .validate(ldapConfig, UpdateGroup2.class);
        if (violations.isEmpty()) {
            AppConfig newConfiguration = toChange.withLdapConfiguration(ldapConfig.toExistingConfiguration(toChange.getLdapConfiguration()));
            AppConfigSet newConfigurations = configuration.withAppConfig(newConfiguration);
            configurationService.saveConfiguration(newConfigurations);
        }

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @POST
    @Path("ldap/{endpointId}/ldap/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLdapUpdate(@PathParam("endpointId") String endpointId, RadiusClient2 ldapConfig) {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapAppConfig toChange = findLdapConfiguration(configuration, endpointId);

        Set violations = new ValidatorRunner()
            .withConstraintValidator(new ConnectionValidator(configuration, toChange))
            .withConstraintValidator(new ConfigurationNameValidator(configuration, toChange))
            .validate(ldapConfig, UpdateGroup2.class);

        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
            .entity(ValidationResult.fromViolations(violations))
            .build();
    }

    @GET
    @Path("{endpointId}/blocked-ip-addresses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listBlockedIpAddresses(@PathParam("endpointId") String endpointId, @QueryParam("keywords") String containing, @QueryParam("page") @DefaultValue("1") PageIntegeryQueryParam requestedPageNumber) throws InterruptedException {
        LdapDirectoryConfiguration ldapPoolConfiguration = findRadiusConfiguration(configurationService.getConfiguration(), endpointId);
        Collection<BlockStatus> allLockedIpStatuses = blockedIpService.getBlockStatuses(ldapPoolConfiguration);
        // Copying into an ArrayList gives a mutable list, which the sort further down needs, since
        // Stream.toList returns an unmodifiable one.
        List<BlockStatus> filteredLockedIpStatuses = new ArrayList<>(containing == null
            ? allLockedIpStatuses
            : allLockedIpStatuses.stream().filter(ips -> ips.getIpAddress().contains(containing)).toList());

        int fullPageCount = filteredLockedIpStatuses.size() / PAGE_SIZE;
        int partialPageCount = filteredLockedIpStatuses.size() % PAGE_SIZE == 0 ? 0 : 1;
        // Worked example: 60 matches give 60 / 25 = 2 full pages plus 1 partial page, so 3 pages.
        long totalPageCount = fullPageCount + partialPageCount;
        // Clamp the requested page to the last available page
        int pageNumber;
        // When nothing matches, the page stays 1. That gives start 0 and end min(25, 0) = 0, so
        // the sublist is empty and valid.
        if (totalPageCount == 0) {
            pageNumber = 1;
        } else if (requestedPageNumber.intValue() > totalPageCount) {
            pageNumber = (int) totalPageCount;
        } else {
            pageNumber = requestedPageNumber.intValue();
        }
        Instant generatedAt = clock.now();
        TimeZone timeZone = clock.getTimeZone(configurationService.getConfiguration().getSettings().getTimeZoneId());
        // Sorting happens after filtering and before slicing, so each page is a stable window of
        // the sorted, filtered list.
        filteredLockedIpStatuses.sort(Comparator.comparing(BlockStatus::getSortKey));

        int pageStartIndex = (pageNumber - 1) * PAGE_SIZE;
        // Clamping the end to the list size lets the last partial page hold fewer than PAGE_SIZE
        // entries.
        int pageEndIndex = Math.min(pageNumber * PAGE_SIZE, filteredLockedIpStatuses.size());
        List<BlockStatus> pageIpStatuses = filteredLockedIpStatuses.subList(pageStartIndex, pageEndIndex);

        IpAddressPage ipAddressPage = new IpAddressPage();
        ipAddressPage.ipAddresses = pageIpStatuses.stream().map(ips -> BlockStatusDto.fromBlockStatus(ips, generatedAt, timeZone)).toList();
        ipAddressPage.currentPage = pageNumber;
        ipAddressPage.pageSize = PAGE_SIZE;
        // The total count is taken before filtering, and the filtered count after it. The page
        // count is based only on the filtered count.
        ipAddressPage.allIpAddressesCount = allLockedIpStatuses.size();
        ipAddressPage.filteredIpAddressesCount = filteredLockedIpStatuses.size();
        ipAddressPage.pageCount = totalPageCount;
        ipAddressPage.keywords = containing;

        return Response.status(Response.Status.OK)
            .entity(ipAddressPage)
            .build();
    }

    @DELETE
    @Path("{endpointId}/blocked-ip-addresses/{ipAddress}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBlockedIpAddress(@PathParam("endpointId") String endpointId, @PathParam("ipAddress") String ipAddress) throws ConfigurationException {
        AppConfigSet configuration = configurationService.getConfiguration();
        LdapDirectoryConfiguration ldapPoolConfiguration = findRadiusConfiguration(configuration, endpointId);
        blockedIpService.unblock(ldapPoolConfiguration, ipAddress);

        return Response.status(Response.Status.OK)
            .entity(new SuccessResponse())
            .build();
    }

    /**
     * Returns the first configuration whose id matches, of either kind. JAX-RS turns the
     * NotFoundException into a 404.
     */
    private AppConfig findConfiguration(AppConfigSet config, String appId) {
        return config.getAppConfigs().stream()
            .filter(d -> d.getId().equals(appId))
            .findFirst()
            .orElseThrow(NotFoundException::new);
    }

    /**
     * mapMulti keeps only LdapDirectoryConfiguration entries and casts them, so a matching id on
     * another kind of endpoint still ends in 404.
     */
    private LdapDirectoryConfiguration findRadiusConfiguration(AppConfigSet config, String appId) {
        return config.getAppConfigs().stream()
            .<LdapDirectoryConfiguration>mapMulti((d, c) -> {
                if (d instanceof LdapDirectoryConfiguration ad) {
                    c.accept(ad);
                }
            }).filter(d -> d.getId().equals(appId))
            .findFirst()
            .orElseThrow(NotFoundException::new);
    }

    /**
     * Same as findRadiusConfiguration, but narrowed to LdapAppConfig entries.
     */
    private LdapAppConfig findLdapConfiguration(AppConfigSet config, String appId) {
        return config.getAppConfigs().stream()
            .<LdapAppConfig>mapMulti((d, c) -> {
                if (d instanceof LdapAppConfig ad) {
                    c.accept(ad);
                }
            }).filter(d -> d.getId().equals(appId))
            .findFirst()
            .orElseThrow(NotFoundException::new);
    }

    /**
     * Builds the stored part of a view from the configuration kind, then adds live application
     * details from the remote client. The switch has no default, so it covers exactly these two
     * kinds. A radius view also carries its current number of blocked addresses.
     */
    private ApplicationConfig toEndpointView(AppConfig appConfig, Instant generatedAt, TimeZone timeZone) throws InterruptedException {
        ApplicationConfiguration applicationConfig = appConfig.getApplicationConfiguration();
        LoginTCConfiguration loginTCConfig = configurationService.getConfiguration().getLoginTCConfiguration().orElseThrow();
        // The client is created before the try block, so only failures raised inside the try are
        // caught and ignored.
        ApplicationClient clientApplication = applicationClientService.getClient(
            loginTCConfig.getApiHost(),
            applicationConfig.getApplicationId(),
            applicationConfig.getApiKey().getValue(),
            configurationService.getConfiguration().getSettings().getHttpProxyConfiguration().orElse(null),
            configurationService.getConfiguration().getSettings().getHttpsTrustConfiguration().orElse(null));
        ApplicationConfig endpoint = switch (appConfig) {
            case LdapDirectoryConfiguration radius -> ApplicationSettings.fromConfigurationAndBlockedIpAddresses(
                radius,
                blockedIpService.getBlockStatuses(radius).size(),
                generatedAt,
                timeZone);
            case LdapAppConfig ldap -> LdapApplication.fromConfiguration(ldap, generatedAt, timeZone);
        };
        // A LoginTCApplicationClientException from any of the remote calls below leaves
        // application unset on the view, so the listing still succeeds for an endpoint the remote
        // service cannot describe.
        try {
            ApplicationInfo app = clientApplication.getApplication();
            IntegrationConfig app2 = new IntegrationConfig();
            app2.id = app.getId();
            app2.name = app.getName();
            app2.type = app.getType();
            app2.typeDisplayName = app.getTypeDisplayString();
            app2.domain = new DomainInfo();
            app2.domain.id = app.getDomainId();
            app2.domain.name = app.getDomainName();
            // The timeout and attribute name come from the stored configuration, not from the
            // remote application.
            app2.requestTimeout = applicationConfig.getRequestTimeout();
            app2.radiusIpAddressAttributeName = applicationConfig.getRadiusIpAddressAttributeName();
    
            byte[] domainImage = clientApplication.getApplicationDomainImage();
            // The domain image bytes are Base64-encoded and inserted into the STRINGS[1] pattern.
            app2.domain.image = String.format(STRINGS[1], Base64.getEncoder().encodeToString(domainImage));
    
            Optional<byte[]> typeIconImage = clientApplication.getApplicationTypeIcon();
            // The type icon is optional. When absent, typeIconImage stays unset and no formatting
            // is done.
            if (typeIconImage.isPresent()) {
                app2.typeIconImage = String.format(STRINGS[0], Base64.getEncoder().encodeToString(typeIconImage.get()));
            }

            app2.docUrl = app.getDocUrl();
            app2.docMessage = app.getDocMessage();
    
            // The details are attached only after every remote call has succeeded, so a failure
            // part way through never leaves a half-filled application on the view.
            endpoint.application = app2;
        } catch (LoginTCApplicationClientException e) {
            // The endpoint is returned without its application details
        }

        return endpoint;
    }

    /**
     * Same view as toEndpointView, plus the API host from the configuration the caller already
     * read.
     */
    private ApplicationConfig toEndpointViewWithHost(AppConfig appConfig, LoginTCConfiguration loginTCConfig, Instant generatedAt, TimeZone timeZone) throws InterruptedException {
        ApplicationConfig endpoint = toEndpointView(appConfig, generatedAt, timeZone);
        endpoint.apiHost = loginTCConfig.getApiHost();
        return endpoint;
    }

    /**
     * Callback that toNewConfiguration uses to get an application's type display string. It
     * fetches the application with the given id and key from the stored API host, using the
     * current proxy and trust settings.
     */
    private String lookupApplicationType(String applicationId, String apiKey) {
        try {
            LoginTCConfiguration loginTCConfig = configurationService.getConfiguration().getLoginTCConfiguration().orElseThrow();
            ApplicationClient clientApplication = applicationClientService.getClient(
                loginTCConfig.getApiHost(),
                applicationId,
                apiKey,
                configurationService.getConfiguration().getSettings().getHttpProxyConfiguration().orElse(null),
                configurationService.getConfiguration().getSettings().getHttpsTrustConfiguration().orElse(null));
            return clientApplication.getApplication().getTypeDisplayString();
        } catch (LoginTCApplicationClientException | InterruptedException e) {
            // Both the remote-client failure and the interruption are wrapped unchecked, because
            // the callback's signature declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
