/*
 * Serves a JSON REST collection of directory configurations, with list, create, read, update and
 * delete, plus dry-run validation and a credential test against a stored directory. Every request
 * starts by loading the whole AppConfigSet from ConfigStore. Writes go back as a complete set
 * built with withDirectory or withoutDirectory. Create and update run a ValidatorRunner chain,
 * save only when it reports no violations, and answer with a ValidationResult either way. The
 * validation endpoints run the same chain plus connection checks through the LDAP and RADIUS
 * factories, and never save. findDirectory is the shared id lookup that turns an unknown id into a
 * not-found response.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.config.DirectoryConfiguration;
import com.zenmetor.ubiquitous.config.Credentials;
import com.zenmetor.ubiquitous.api.config.groups.BaseGroup;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup;
import com.zenmetor.ubiquitous.api.config.groups.LdapValidationGroup2;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.config.MessageResponse;
import com.zenmetor.ubiquitous.config.SuccessResponse;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.config.ApplicationConfig;
import com.zenmetor.ubiquitous.validation.DirectoryConnectionValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.validation.HostPortValidator;
import com.zenmetor.ubiquitous.validation.EndpointValidator;
import com.zenmetor.ubiquitous.validation.RequiredFieldsValidator;
import com.zenmetor.ubiquitous.validation.DirectoryPairValidator;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.DirectoryTester;
import com.zenmetor.ubiquitous.domain.ConfigurationException;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.DirectoryConfig;
import com.zenmetor.ubiquitous.domain.FailoverLdapDirectory;
import com.zenmetor.ubiquitous.domain.ManagedDirectoryConfig;
import com.zenmetor.ubiquitous.domain.ActiveDirectoryConfig;
import com.zenmetor.ubiquitous.service.RadiusClientFactory;
import com.zenmetor.ubiquitous.service.RandomSource;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.LdapConnectionFactory;
import com.zenmetor.ubiquitous.service.BlockedIpService;
import com.zenmetor.ubiquitous.util.IdGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Application-scoped, so one instance and its injected services serve all requests; its instance
 * fields hold only those injected services, never per-request data.
 */
@Authorized
@ConnectorSetupComplete
@Path("directories")
@ApplicationScoped
public class DirectoryResource {
    /**
     * The only source of configuration here, and the only place changes are written back.
     */
    @Inject
    private ConfigStore      store;
    /**
     * Supplies the current instant and resolves the configured time-zone id for the timestamps in
     * responses.
     */
    @Inject
    private Clock            clock;
    /**
     * Feeds IdGenerator when a new directory id is created.
     */
    @Inject
    private RandomSource     random;
    /**
     * Passed with radiusFactory to DirectoryConnectionValidator and DirectoryTester.
     */
    @Inject
    private LdapConnectionFactory       ldapFactory;
    @Inject
    private RadiusClientFactory  radiusFactory;
    @Inject
    private BlockedIpService     blockedIpService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<DirectoryConfiguration> listDirectories() {
        // One snapshot serves both the filter and the endpoint join below, so both see the same
        // directories and applications.
        final AppConfigSet config = this.store.load();
        final Instant now = this.clock.now();
        // The time zone comes from the settings' timeZoneId and, with now, goes to every
        // fromConfiguration call, so all rows render against the same moment.
        final TimeZone zone = this.clock.timeZone(this.store.load().settings().timeZoneId());
        // Managed directory configs are left out of the list; every other kind is converted to its
        // response form.
        final List<DirectoryConfiguration> directories = (List<DirectoryConfiguration>)config.directories().stream()
                .filter(directoryConfig -> (!(directoryConfig instanceof ManagedDirectoryConfig))==true)
                .map(directoryConfig -> DirectoryConfiguration.fromConfiguration(directoryConfig, now, zone)).collect(Collectors.toList());
        for(var directory : directories) {
	        // Attaches each application whose own directory list contains this directory's id. For
	        // example, an application using d1 and d2 shows up under both, and a directory no
	        // application uses gets an empty list.
	        directory.endpoints = config.applications().stream()
	                .filter(appConfig -> appConfig.directories().stream().map(DirectoryConfig::id).collect(Collectors.toList()).contains(directory.id))
		              .map(appConfig -> ApplicationConfig.fromConfiguration(appConfig, now, zone)).collect(Collectors.toList());
        }
        return directories;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createDirectory(final DirectoryConfiguration request) throws ConfigurationException {
        final AppConfigSet config = this.store.load();
        // CreateGroup and BaseGroup select which constraints apply, and the three validators check
        // the request against the loaded config.
        final Set violations = new ValidatorRunner()
                .withConstraintValidator(new HostPortValidator(config))
                .withConstraintValidator(new EndpointValidator(config))
                .withConstraintValidator(new DirectoryPairValidator(config))
                .validate(request, CreateGroup.class, BaseGroup.class);
        if (violations.isEmpty()) {
            // The id comes from IdGenerator over the injected random source, and
            // toNewConfiguration builds the stored form against the current config.
            final DirectoryConfig created = request.toNewConfiguration(config, new IdGenerator(this.random).generate());
            // withDirectory yields a new set that holds the directory, and that set is then saved
            // as a whole.
            this.store.save(config.withDirectory(created));
        }
        // Returns 201 on success or 400 otherwise; the body is the ValidationResult in both cases,
        // built from an empty set when nothing failed.
        return Response.status(violations.isEmpty() ? Response.Status.CREATED : Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
    }

    @POST
    @Path("validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateDirectory(final DirectoryConfiguration request) {
        final AppConfigSet config = this.store.load();
        // A dry run that adds required-field checks, live connection checks and the UpdateGroup
        // constraints to the create checks, and never writes to the store.
        final Set violations = new ValidatorRunner().withConstraintValidator(new HostPortValidator(config))
        		          .withConstraintValidator(new RequiredFieldsValidator())
        		          .withConstraintValidator(new EndpointValidator(config))
        		          .withConstraintValidator(new DirectoryPairValidator(config))
        		          .withConstraintValidator(new DirectoryConnectionValidator(config, this.ldapFactory, this.radiusFactory))
        		          .validate(request, CreateGroup.class, BaseGroup.class, UpdateGroup.class);
        // A 200 means the request would pass; a 400 carries the violations.
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
    }

    @GET
    @Path("{directoryId}")
    @Produces(MediaType.APPLICATION_JSON)
    public DirectoryConfiguration getDirectory(@PathParam("directoryId") final String directoryId) {
        final AppConfigSet config = this.store.load();
        final Instant now = clock.now();
        final TimeZone tz = clock.timeZone(this.store.load().settings().timeZoneId());
        // An unknown id makes findDirectory throw NotFoundException, which JAX-RS answers with
        // 404.
        return DirectoryConfiguration.fromConfiguration(this.findDirectory(config, directoryId), now, tz);
    }

    @PUT
    @Path("{directoryId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDirectory(@PathParam("directoryId") final String directoryId, final DirectoryConfiguration request) throws ConfigurationException {
        final AppConfigSet config = this.store.load();
        // Looked up before validating, so an unknown id ends in 404 before any check runs.
        final DirectoryConfig existing = this.findDirectory(config, directoryId);
        // Each validator also receives the existing directory, and the group set uses
        // LdapValidationGroup2 in place of CreateGroup.
        final Set violations = new ValidatorRunner()
                .withConstraintValidator(new HostPortValidator(config, existing))
                .withConstraintValidator(new EndpointValidator(config, existing))
                .withConstraintValidator(new DirectoryPairValidator(config, existing))
                .validate(request, LdapValidationGroup2.class, BaseGroup.class);
        if (violations.isEmpty()) {
            // Builds the updated entry from the request, the existing entry and the config; it is
            // saved only when there were no violations.
            final DirectoryConfig updated = request.toExistingConfiguration(existing, config);
            this.store.save(config.withDirectory(updated));
        }
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
    }

    @DELETE
    @Path("{directoryId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDirectory(@PathParam("directoryId") final String directoryId) throws ConfigurationException {
        final AppConfigSet config = this.store.load();
        // Runs first, so a missing id gives 404 rather than a conflict.
        final DirectoryConfig target = this.findDirectory(config, directoryId);
        // Another failover or Active Directory entry still contains this directory
        if ((config.directories().stream().filter(directory -> directory.id().equals(directoryId)==false)
                    .filter(directory -> (directory instanceof FailoverLdapDirectory == true || directory instanceof ActiveDirectoryConfig == true))
                .anyMatch(group -> group.memberDirectories().contains(target)==true) == true)) {
            // The directory itself is skipped so it cannot block its own deletion. Membership uses
            // contains, so it relies on DirectoryConfig equality. Group membership is checked
            // before application use, so a directory caught by both gets this message.
            return Response.status(Response.Status.CONFLICT).entity(new MessageResponse(DirectoryResource.messages[1])).build();
        }
        // An application still uses this directory
        if ((config.applications().stream().anyMatch(app -> app.directories().contains(target)==true) == true)) {
            return Response.status(Response.Status.CONFLICT).entity(new MessageResponse(DirectoryResource.messages[0])).build();
        }
        // Reached only when neither conflict check matched; both conflict paths leave the store
        // untouched.
        this.store.save(config.withoutDirectory(target));
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    @POST
    @Path("{directoryId}/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateExistingDirectory(@PathParam("directoryId") final String directoryId, final DirectoryConfiguration request) {
        final AppConfigSet config = this.store.load();
        final DirectoryConfig existing = this.findDirectory(config, directoryId);
        // The update checks plus the live connection check and the UpdateGroup constraints;
        // nothing is saved.
        final Set violations = new ValidatorRunner().withConstraintValidator(new HostPortValidator(config, existing))
        		.withConstraintValidator(new DirectoryConnectionValidator(config, existing, this.ldapFactory, this.radiusFactory))
        		.withConstraintValidator(new EndpointValidator(config, existing))
        		.withConstraintValidator(new DirectoryPairValidator(config, existing))
        		.validate(request, LdapValidationGroup2.class, BaseGroup.class, UpdateGroup.class);
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
    }

    @POST
    @Path("{directoryId}/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response testDirectory(@PathParam("directoryId") final String directoryId, final Credentials credentials) {
        final DirectoryConfig directory = this.findDirectory(this.store.load(), directoryId);
        // Tries the supplied username and password against the saved configuration of the
        // directory, and result.success chooses between 200 and 400.
        final ValidationResult result = new DirectoryTester(directory, this.ldapFactory, this.radiusFactory).test(credentials.username, credentials.password);
        return Response.status(result.success ? Response.Status.OK : Response.Status.BAD_REQUEST).entity(result).build();
    }

    private DirectoryConfig findDirectory(final AppConfigSet config, final String directoryId) {
        // An exact, case-sensitive match on id through String.equals; if ids repeat, the first
        // match wins.
        return config.directories().stream().filter(directory -> directory.id().equals(directoryId)).findFirst().orElseThrow(NotFoundException::new);
    }

    /**
     * The two conflict messages used by deleteDirectory: index 1 for group membership and index 0
     * for application use.
     */
    private static final String[] messages;

    // Decodes the packed message table at class load
    static {
        // Filled in order with one entry per decoded chunk; count is the next free slot.
        final String[] decoded = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = "".length();
        // The char '2' serves as a number, 50, for the first chunk length; later lengths are read
        // as chars from packed.
        char chunkLength = '2';
        // Starts at -1 so the first pre-increment lands on 0. Later, offset points at a length
        // char, and the pre-increment skips past it to the chunk.
        int offset = -1;
        while (true) {
            final char[] charArray = packed.substring(++offset, offset + chunkLength).toCharArray();
            final int length = charArray.length;
            int index = 0;
            do {
                final char c = charArray[index];
                int key;
                // The key cycles over seven values by position within the chunk. For example,
                // index 8 gives 8 % 7 = 1, so the key is 63.
                switch (index % 7) {
                    case 0: {
                        key = 22;
                        break;
                    }
                    case 1: {
                        key = 63;
                        break;
                    }
                    case 2: {
                        key = 35;
                        break;
                    }
                    case 3: {
                        key = 87;
                        break;
                    }
                    case 4: {
                        key = 111;
                        break;
                    }
                    case 5: {
                        key = 71;
                        break;
                    }
                    default: {
                        key = 42;
                        break;
                    }
                }
                // XORs each char with 30 combined with the key; for key 63 the mask is 30 ^ 63 =
                // 33. Applying the same mask again restores the char.
                charArray[index] = (char)(c ^ (30 ^ key));
                index++;
            } while (index < length);
            // intern returns the canonical pooled instance of the decoded text.
            decoded[count++] = new String(charArray).intern();
            // Moves past the chunk. If data remains, the char there is the next chunk length and
            // the loop goes round; otherwise decoding ends.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        // Assigned once after the loop, as a static final field requires.
        messages = decoded;
    }
}
