/*
 * Brings configuration into this service from two sources: a legacy host reached over SSH, and an
 * uploaded archive package opened with a password. The three SSH endpoints each open their own
 * connection from the shared factory and session provider. The first reports the host's key type
 * and fingerprint. The other two take a fingerprint along with the credentials, and either check
 * the host or pull its configuration. Imported configuration is written through the config store,
 * and setup state goes to the injected setup-status object. User messages, form field names and
 * log texts are entries of a string table built once in the static initializer.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.config.CredentialsDto;
import com.zenmetor.ubiquitous.config.ErrorMessage;
import com.zenmetor.ubiquitous.config.ErrorResponse;
import com.zenmetor.ubiquitous.config.FingerprintCredentialsDto;
import com.zenmetor.ubiquitous.config.HostIdentityDto;
import com.zenmetor.ubiquitous.config.ImportHostResponse;
import com.zenmetor.ubiquitous.config.MessageResponse;
import com.zenmetor.ubiquitous.config.StatusDto;
import com.zenmetor.ubiquitous.config.SuccessResponse;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.api.model.groups.CredentialsGroup;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.config.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.config.LoginTCConfiguration;
import com.zenmetor.ubiquitous.config.AppConfigSet;
import com.zenmetor.ubiquitous.service.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.service.ImportException;
import com.zenmetor.ubiquitous.service.RandomSource;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.SshConnection;
import com.zenmetor.ubiquitous.service.ConnectionFactory2;
import com.zenmetor.ubiquitous.service.HostKeyInfo;
import com.zenmetor.ubiquitous.service.ImportOutcome;
import com.zenmetor.ubiquitous.service.ServerStatus;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;
import com.zenmetor.ubiquitous.export.ExportHelper.ExportHelperException;
import com.zenmetor.ubiquitous.export.ExportHelper.InvalidPackageExportHelperException;
import com.zenmetor.ubiquitous.export.ExportHelper.UnsupportedPackageExportHelperException;
import com.zenmetor.ubiquitous.export.ArchiveParser;
import com.zenmetor.ubiquitous.export.PackageMetadata;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized
@ConnectorSetupComplete
@Path("/connector/import")
@ApplicationScoped
public class ConnectorImportResource {
    /**
     * Assigned at the end of the static initializer, after the string table has been filled.
     */
    private static final Logger LOGGER;

    @Inject
    private ConfigStore configStore;

    @Inject
    private ApplicationClientService trustStore;

    @Inject
    private ConnectionFactory2 connectionFactory;

    /**
     * Passed, together with the target host, to every connectionFactory.connect call in this
     * class.
     */
    @Inject
    private RandomSource sshSessionProvider;

    /**
     * Read for isActive and getVersion, and updated with the setup state produced by both import
     * paths.
     */
    @Inject
    private ApplianceSetupStatus importState;

    /**
     * Entries 0 to 13 are indexed directly by the endpoints below, so every index they use must
     * stay within the 14 slots filled by the static initializer.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        // Fourteen slots; count advances once per decoded part and must end at the table size.
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // The packed text holds length-prefixed parts: each part is preceded by one char whose
        // value is its length. The first part's length comes from this constant instead of from
        // the text.
        char partLength = '*';
        int offset = -1;
        outer: while (true) {
            int seed = 117;
            offset++;
            // offset was just moved past the length char, so the part starts right after it.
            String part = packed.substring(offset, offset + partLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int stageCopy = stage;
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int limit = charCount;
                char[] buffer = chars;
                int xorSeed = seed;
                int pending;
                if (charCount <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                while (true) {
                    if (pending != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int seedCopy = xorSeed;
                        limit = limitCopy;
                        if (limitCopy <= pos) {
                            // stage is -1 while reading the first packed text and 0 while reading
                            // the second, which picks how the end of a text is handled.
                            String text = new String(buffer).intern();
                            int limitSnapshot = limit;
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = text;
                                    if ((offset += partLength) < packedLength) {
                                        partLength = packed.charAt(offset);
                                        break;
                                    }
                                    // Running out of the second packed text ends decoding
                                    // altogether.
                                    break outer;
                                default:
                                    decoded[count++] = text;
                                    if ((offset += partLength) < packedLength) {
                                        partLength = packed.charAt(offset);
                                        continue outer;
                                    }
                                    // Running out of the first packed text switches to the second
                                    // one, restarting at offset -1 with its own first length.
                                    packed = "";
                                    packedLength = ""
                                            .length();
                                    partLength = '^';
                                    offset = -1;
                                    break;
                            }
                            seed = 106;
                            offset++;
                            part = packed.substring(offset, offset + partLength);
                            stage = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    int keyCopy = xorSeed;
                    char[] target = buffer;
                    int index = pos;
                    while (true) {
                        char[] out = target;
                        int at = index;
                        int mask = keyCopy;
                        char current = target[index];
                        int salt;
                        // The salt depends on the char's position modulo 7, so positions 0 and 7
                        // share a salt, and 2 and 6 both use 19.
                        switch (pos % 7) {
                            case 0:
                                salt = 127;
                                break;
                            case 1:
                                salt = 48;
                                break;
                            case 2:
                                salt = 19;
                                break;
                            case 3:
                                salt = 65;
                                break;
                            case 4:
                                salt = 47;
                                break;
                            case 5:
                                salt = 82;
                                break;
                            default:
                                salt = 19;
                                break;
                        }
                        // Each char is XORed with seed ^ salt, and XOR undoes itself, so the same
                        // step maps both ways. For example, at position 0 with seed 117 the mask
                        // is 117 ^ 127 = 10.
                        out[at] = (char) (current ^ (mask ^ salt));
                        pos++;
                        if (xorSeed != 0) {
                            pending = 1;
                            break;
                        }
                        keyCopy = xorSeed;
                        target = buffer;
                        index = xorSeed;
                    }
                }
            }
        }
        STRINGS = decoded;
        LOGGER = LoggerFactory.getLogger(ConnectorImportResource.class);
    }

    @POST
    @Path("legacy-ssh/verification/initial")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyInitialSsh(CredentialsDto credentials) {
        // Only the CredentialsGroup constraints are checked, and any violation returns 400 before
        // a connection is opened.
        ValidatorRunner validatorRunner = new ValidatorRunner();

        Set<ConstraintViolation<CredentialsDto>> constraintViolations = validatorRunner
                .validate(credentials, CredentialsGroup.class);

        if (!constraintViolations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(constraintViolations)).build();
        }

        // try-with-resources closes the connection on both the success path and the
        // ImportException path.
        try (SshConnection connection = connectionFactory.connect(sshSessionProvider, credentials.host)) {
            // The returned key type and fingerprint are echoed back with the requested host, so
            // the client receives the host identity it asked about.
            HostKeyInfo hostKeyInfo = connection.getHostKey(credentials.username);
            return Response.status(Response.Status.OK).entity(new ImportHostResponse(
                    new HostIdentityDto(credentials.host, hostKeyInfo.getKeyType(), hostKeyInfo.getFingerprint()))).build();
        } catch (ImportException e) {
            // The exception text fills the format in entry 4, and entry 11 is passed as the second
            // ErrorMessage argument.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(new ErrorMessage(String.format(STRINGS[4], e.getMessage()),
                    STRINGS[11]))).build();
        }
    }

    @POST
    @Path("legacy-ssh/verification")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifySsh(FingerprintCredentialsDto credentials) {
        // Each line reloads the configuration. A missing LoginTC section throws from orElseThrow,
        // while missing proxy or trust settings become null.
        LoginTCConfiguration logintcConfiguration = configStore.load().getLoginTCConfiguration().orElseThrow();
        HttpProxyConfiguration proxyConfiguration = configStore.load().getNetworkConfiguration().getHttpProxyConfiguration().orElse(null);
        HttpsTrustConfiguration httpsTrustStoreConfiguration = configStore.load().getNetworkConfiguration().getHttpsTrustConfiguration().orElse(null);

        // No catch clause here, so any exception from connect or verify leaves this method
        // unhandled and goes to the JAX-RS runtime.
        try (SshConnection connection = connectionFactory.connect(sshSessionProvider, credentials.host)) {
            ServerStatus status = connection.verify(credentials.username, credentials.password, credentials.fingerprint, trustStore,
                    logintcConfiguration, proxyConfiguration, httpsTrustStoreConfiguration);
            return Response.status(Response.Status.OK).entity(StatusDto.from(status)).build();
        }
    }

    @POST
    @Path("legacy-ssh")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importSsh(FingerprintCredentialsDto credentials) {
        // Loaded once, so the same snapshot feeds both the extracted settings and
        // importConfiguration.
        AppConfigSet appConfig = configStore.load();
        LoginTCConfiguration logintcConfiguration = appConfig.getLoginTCConfiguration().orElseThrow();
        HttpProxyConfiguration proxyConfiguration = appConfig.getNetworkConfiguration().getHttpProxyConfiguration().orElse(null);
        HttpsTrustConfiguration httpsTrustStoreConfiguration = appConfig.getNetworkConfiguration().getHttpsTrustConfiguration().orElse(null);

        try (SshConnection connection = connectionFactory.connect(sshSessionProvider, credentials.host)) {
            ImportOutcome outcome = connection.importConfiguration(credentials.username, credentials.password, credentials.fingerprint, appConfig,
                    trustStore, logintcConfiguration, proxyConfiguration, httpsTrustStoreConfiguration);
            // Saved before the setup state is touched, so an exception thrown by save leaves the
            // state unchanged.
            configStore.save(outcome.getConfiguration());

            // Setup state is copied only while importState reports itself active; otherwise only
            // the configuration is stored.
            if (importState.isActive()) {
                importState.update(outcome.getSetupState());
            }

            return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
        } catch (ImportException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new MessageResponse(
                    String.format(STRINGS[10], e.getMessage()))).build();
        } catch (ConfigurationException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new MessageResponse(
                    String.format(STRINGS[5], e.getMessage()))).build();
        } catch (ApplianceServiceRuntimeException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new MessageResponse(
                    String.format(STRINGS[5], e.getMessage()))).build();
        }
    }

    @POST
    @Path("/package")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importPackage(MultipartFormDataInput input) {
        // Both form parts are read fully into memory before the input is closed, since the parsing
        // below needs only the bytes.
        byte[] archive;
        String password;

        try {
            Map<String, List<InputPart>> formDataMap = input.getFormDataMap();
            // Only the first part under the field name in entry 8 is used. Map.get returns null
            // for an absent field, which makes the chained get(0) throw.
            InputStream archiveInputStream = formDataMap.get(STRINGS[8]).get(0).getBody(InputStream.class, null);
            archive = archiveInputStream.readAllBytes();
            InputStream passwordStream = input.getFormDataMap().get(STRINGS[1]).get(0).getBody(InputStream.class, null);
            // new String(byte[]) decodes with the platform default charset.
            password = new String(passwordStream.readAllBytes());
        } catch (IOException e) {
            // An IOException surfaces as an unchecked exception. The finally block closes the
            // multipart input whether reading succeeded or failed.
            throw new RuntimeException(STRINGS[3], e);
        } finally {
            input.close();
        }

        try {
            // Parse failures are reported through the ExportHelper exceptions caught below.
            PackageMetadata packageMetadata = ArchiveParser.parse(archive, password);
            ArtifactVersion importedVersion = new DefaultArtifactVersion(importState.getVersion());
            ArtifactVersion packageVersion = new DefaultArtifactVersion(packageMetadata.getVersion());

            // Uses Maven's version ordering, so equal versions are accepted, and a package newer
            // than the running version is rejected. For example, a package at 4.2.0 against a
            // running 4.1.0 gives a negative comparison and a 400.
            if (importedVersion.compareTo(packageVersion) >= 0) { // 4.1.0 >= 4.0.0
                // Unlike the SSH import, the setup state is replaced unconditionally, and before
                // the configuration is saved.
                importState.update(packageMetadata.getSetupState());
                configStore.save(packageMetadata.getConfiguration());
            } else {
                // Logs the package version and then the running version.
                LOGGER.warn(STRINGS[2], packageMetadata.getVersion(), importState.getVersion());
                return Response.status(Response.Status.BAD_REQUEST).entity(ErrorResponse.fromErrors(
                        Set.of(ErrorMessage.of(STRINGS[12])))).build();

            }
        } catch (InvalidPackageExportHelperException invalidPackage) {
            LOGGER.warn(STRINGS[9], invalidPackage);
            return Response.status(Response.Status.BAD_REQUEST).entity(ErrorResponse.fromErrors(
                    Set.of(ErrorMessage.of(STRINGS[6])))).build();
        } catch (UnsupportedPackageExportHelperException unsupportedVersion) {
            LOGGER.warn(STRINGS[13], unsupportedVersion);
            return Response.status(Response.Status.BAD_REQUEST).entity(ErrorResponse.fromErrors(
                    Set.of(ErrorMessage.of(STRINGS[7])))).build();
        } catch (ExportHelperException exportHelperException) {
            // Logs with the same text as the unsupported-version case but returns a different user
            // message.
            LOGGER.warn(STRINGS[13], exportHelperException);
            return Response.status(Response.Status.BAD_REQUEST).entity(ErrorResponse.fromErrors(
                    Set.of(ErrorMessage.of(STRINGS[0]))
            )).build();
        }

        // Reached only when the package version check passed and both the state update and the
        // save completed.
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }
}
