/*
 * Serves REST endpoints under "directories" that list, create, check, read, change, delete and
 * test directory entries in the stored configuration. Each request starts by reading the current
 * configuration from the store; the create, update and delete calls write back whatever config
 * withDirectory or withoutDirectory returns. Writes run a ConstraintValidatorRunner first and
 * persist only when it finds no violations. The validation endpoints run a larger validator set
 * that includes the LDAP and RADIUS factories, and never write. Methods with a directory id
 * resolve it through findConfiguration, so an unknown id ends the request before any other work.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.DirectoryConfiguration;
import com.zenmetor.ubiquitous.api.model.group.CommonGroup;
import com.zenmetor.ubiquitous.api.model.group.FallbackGroup;
import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.model.DefaultSettings;
import com.zenmetor.ubiquitous.model.Credentials;
import com.zenmetor.ubiquitous.model.Integration;
import com.zenmetor.ubiquitous.validation.CertificateSourceValidator;
import com.zenmetor.ubiquitous.validation.DirectoryPairValidator;
import com.zenmetor.ubiquitous.validation.DirectoryConfigValidator;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.validation.HostPortConflictValidator;
import com.zenmetor.ubiquitous.validation.DirectoryConfigValidator2;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.DirectoryTester;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.SwitchingDirectory;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.ldap.TokenStore;
import com.zenmetor.ubiquitous.ldap.RadiusClientFactory;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ReporterFactory;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.crypto.UuidGenerator;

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
import jakarta.ws.rs.core.Response.Status;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Every endpoint below carries these class-level annotations, including the read-only ones.
 */
@Authorized
@ConnectorSetupComplete
@Path("directories")
@ApplicationScoped
public class DirectoryResource {
	/**
	 * Source of the configuration snapshot read at the start of every request and the target of
	 * every write.
	 */
	@Inject
	private ConfigurationStore store;

	@Inject
	private TimeProvider clock;

	/**
	 * Feeds the UuidGenerator that makes the id of each newly created directory.
	 */
	@Inject
	private ByteSink idGenerator;

	/**
	 * The LDAP and RADIUS factories are passed only to DirectoryConfigValidator and
	 * DirectoryTester, the steps that go beyond checking the submitted data alone.
	 */
	@Inject
	private ReporterFactory ldapFactory;

	@Inject
	private RadiusClientFactory radiusClientFactory;

	@Inject
	private TokenStore leaseStore;

	/**
	 * deleteDirectory uses index 0 when another directory depends on the target and index 1 when
	 * an endpoint does, so the decoded order must stay fixed.
	 */
	private static final String[] conflictMessages;

	// Decodes the conflict messages from length-prefixed, XOR-encoded chunks
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = 'A';
		int offset = -1;
		while (true) {
			offset++;
			// Each pass takes the next chunkLength characters starting at offset; the first
			// chunk's length is the constant set above.
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 13;
					break;
				case 1:
					key = 42;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 26;
					break;
				case 4:
					key = 32;
					break;
				case 5:
					key = 33;
					break;
				default:
					key = 39;
					break;
				}
				// The mask is 86 XOR a key chosen by the character's index modulo 7, so the seven
				// keys repeat across every chunk.
				chars[index] = (char) (chars[index] ^ (86 ^ key));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// The character just after a chunk gives the length of the next one; the loop ends
			// once the offset reaches the end of the encoded text.
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			conflictMessages = decoded;
			break;
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public java.util.List<DirectoryConfiguration> listDirectories() {
		UbiquitousConfig config = store.getConfig();
		Instant now = clock.now();
		TimeZone timezone = clock.zoneById(store.getConfig().getSettings().getTimeZoneId());
		// SwitchingDirectory entries are left out of the listing, although getDirectory still
		// returns them by id.
		java.util.List<DirectoryConfiguration> directories = config.getDirectories().stream().filter(c -> !(c instanceof SwitchingDirectory)).map(dc -> DirectoryConfiguration.fromConfiguration(dc, now, timezone)).collect(Collectors.toList());

		for (DirectoryConfiguration directory : directories) {
			// An endpoint is attached to every directory its constraints mention, so an endpoint
			// constrained by directories A and B appears under both.
			directory.endpoints = config.getEndpoints().stream().filter(ep -> ep.getAllConstraints().stream().map(Directory::getId).collect(Collectors.toList()).contains(directory.id)).map(ep -> Integration.fromConfiguration(ep, now, timezone)).collect(Collectors.toList());
		}

		return directories;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createDirectory(DirectoryConfiguration directory) throws ConfigurationException {
		UbiquitousConfig config = store.getConfig();
		// Creation checks use the CreateChecks and CommonGroup groups; the extra checks in
		// validateDirectory are not run here.
		Set violations = new ConstraintValidatorRunner()
		.withConstraintValidator(new HostPortConflictValidator(config))
		.withConstraintValidator(new DirectoryConfigValidator2(config))
		.withConstraintValidator(new DirectoryPairValidator(config))
		.validate(directory, CreateChecks.class, CommonGroup.class);

		if (violations.isEmpty()) {
			// The id comes from the generator, not from the request body.
			Directory created = directory.toNewConfiguration(config, new UuidGenerator(idGenerator).generate());
			store.setConfig(config.withDirectory(created));
		}

		// The body is built from the violations even on success, where the set is empty and the
		// status is 201.
		return Response.status(violations.isEmpty() ? Status.CREATED : Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build();
	}

	@POST
	@Path("validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateDirectory(DirectoryConfiguration directory) {
		UbiquitousConfig config = store.getConfig();
		// Adds CertificateSourceValidator and the factory-based DirectoryConfigValidator, and
		// checks FallbackGroup as well, so a body that passes here also passes the checks in
		// createDirectory.
		Set violations = new ConstraintValidatorRunner()
		.withConstraintValidator(new HostPortConflictValidator(config))
		.withConstraintValidator(new CertificateSourceValidator())
		.withConstraintValidator(new DirectoryConfigValidator2(config))
		.withConstraintValidator(new DirectoryPairValidator(config))
		.withConstraintValidator(new DirectoryConfigValidator(config, ldapFactory, radiusClientFactory))
		.validate(directory, CreateChecks.class, CommonGroup.class, FallbackGroup.class);

		// Answers 200 or 400 only and leaves the store unchanged.
		return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build();
	}

	@GET
	@Path("{directoryId}")
	@Produces(MediaType.APPLICATION_JSON)
	public DirectoryConfiguration getDirectory(@PathParam("directoryId") String directoryId) {
		UbiquitousConfig config = store.getConfig();
		Instant now = clock.now();
		TimeZone timezone = clock.zoneById(store.getConfig().getSettings().getTimeZoneId());
		return DirectoryConfiguration.fromConfiguration(findConfiguration(config, directoryId), now, timezone);
	}

	@PUT
	@Path("{directoryId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateDirectory(@PathParam("directoryId") String directoryId, DirectoryConfiguration directory) throws ConfigurationException {
		UbiquitousConfig config = store.getConfig();
		Directory existing = findConfiguration(config, directoryId);
		// The validators also get the existing entry, and the groups switch from CreateChecks to
		// ConnectionGroup, so these rules differ from those for creation.
		Set violations = new ConstraintValidatorRunner()
		.withConstraintValidator(new HostPortConflictValidator(config, existing))
		.withConstraintValidator(new DirectoryConfigValidator2(config, existing))
		.withConstraintValidator(new DirectoryPairValidator(config, existing))
		.validate(directory, ConnectionGroup.class, CommonGroup.class);
		if (violations.isEmpty()) {
			// Builds the new entry from the existing one, so the id in the path, not one in the
			// body, selects what is changed.
			Directory updated = directory.toExistingConfiguration(existing, config);
			store.setConfig(config.withDirectory(updated));
		}
		return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build();
	}

	@DELETE
	@Path("{directoryId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteDirectory(@PathParam("directoryId") String directoryId) throws ConfigurationException {
		UbiquitousConfig config = store.getConfig();
		Directory existing = findConfiguration(config, directoryId);
		// Only FallbackDirectory and FallbackDirectoryRef2 entries other than the target count,
		// and a match occurs when the target is among their dependencies.
		final boolean referencedByDirectory = config.getDirectories().stream()
		.filter(dc -> !dc.getId().equals(directoryId))
		.filter(dc -> dc instanceof FallbackDirectory || dc instanceof FallbackDirectoryRef2)
		.anyMatch(dc -> dc.getDependencies().contains(existing));// Group references to this directory
		// Directory references are checked before endpoint references, so a target with both kinds
		// gets the first message.
		if (referencedByDirectory) return Response.status(Status.CONFLICT).entity(new MessageResult(conflictMessages[0])).build();

		// Any endpoint whose constraints include the target blocks the delete.
		final boolean referencedByEndpoint = config.getEndpoints().stream()
		.anyMatch(ep -> ep.getAllConstraints().contains(existing));// Endpoint references to this directory
		if (referencedByEndpoint) return Response.status(Status.CONFLICT).entity(new MessageResult(conflictMessages[1])).build();

		// Reached only when nothing refers to the target, so no fallback directory or endpoint is
		// left pointing at a removed entry.
		store.setConfig(config.withoutDirectory(existing));

		// A successful delete answers with a fresh DefaultSettings body, not the removed entry.
		return Response.status(Status.OK).entity(new DefaultSettings()).build();
	}

	@POST
	@Path("{directoryId}/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateUpdate(@PathParam("directoryId") String directoryId, DirectoryConfiguration directory) {
		UbiquitousConfig config = store.getConfig();
		Directory existing = findConfiguration(config, directoryId);
		// Mirrors validateDirectory for an existing entry: the factory-based validator and
		// FallbackGroup are added to the checks used by updateDirectory.
		Set violations = new ConstraintValidatorRunner()
		.withConstraintValidator(new HostPortConflictValidator(config, existing))
		.withConstraintValidator(new DirectoryConfigValidator(config, existing, ldapFactory, radiusClientFactory))
		.withConstraintValidator(new DirectoryConfigValidator2(config, existing))
		.withConstraintValidator(new DirectoryPairValidator(config, existing))
		.validate(directory, ConnectionGroup.class, CommonGroup.class, FallbackGroup.class);

		return Response.status(violations.isEmpty() ? Status.OK : Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build();
	}

	@POST
	@Path("{directoryId}/tests")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response testDirectory(@PathParam("directoryId") String directoryId, Credentials credentials) {
		UbiquitousConfig config = store.getConfig();
		Directory existing = findConfiguration(config, directoryId);

		// Tests the stored entry with the given username and password; the request body holds no
		// directory settings.
		Result result = new DirectoryTester(existing, ldapFactory, radiusClientFactory).test(credentials.username, credentials.password);

		// The status follows result.success, so a failed test gives 400 and the Result explains
		// why.
		return Response.status(result.success ? Status.OK : Status.BAD_REQUEST).entity(result).build();
	}

	private Directory findConfiguration(UbiquitousConfig config, String directoryId) {
		// Returns the first entry with a matching id; when none matches, NotFoundException becomes
		// a 404 response under JAX-RS.
		return config.getDirectories().stream()
		.filter(dc -> dc.getId().equals(directoryId))
		.findFirst()
		.orElseThrow(() -> new NotFoundException());
	}
}
