/*
 * Exposes REST endpoints that bring connector configuration in from elsewhere, either over a
 * remote session to a legacy host or from an uploaded export package. The legacy path has three
 * steps: an initial check that reports the host key and fingerprint, a verification that takes a
 * fingerprint and credentials, and the import itself. The import stores the resulting
 * configuration and, when the appliance is running, pushes the allowed hosts to it. The package
 * path parses the upload, rejects packages built for a newer appliance version, then applies
 * appliance settings and configuration. All user-facing and log texts come from the messages table
 * built in the static initializer.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.api.model.group.ValidationGroup;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.model.ErrorsResult;
import com.zenmetor.ubiquitous.model.ImportedHostInfo;
import com.zenmetor.ubiquitous.model.DefaultSettings;
import com.zenmetor.ubiquitous.model.ErrorDetail;
import com.zenmetor.ubiquitous.model.InitialVerificationRequest;
import com.zenmetor.ubiquitous.model.VerificationRequest;
import com.zenmetor.ubiquitous.model.VerificationDetails;
import com.zenmetor.ubiquitous.model.VerificationResult;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.ldap.ImportException;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.RemoteConfigImporter;
import com.zenmetor.ubiquitous.ldap.ConnectorFactory;
import com.zenmetor.ubiquitous.ldap.ConnectionInfo;
import com.zenmetor.ubiquitous.ldap.SettingsHolder;
import com.zenmetor.ubiquitous.ldap.LevelSettings;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.export.ExportHelper.ExportHelperException;
import com.zenmetor.ubiquitous.export.ExportHelper.InvalidPackageExportHelperException;
import com.zenmetor.ubiquitous.export.ExportHelper.UnsupportedPackageExportHelperException;
import com.zenmetor.ubiquitous.export.PackageParser;
import com.zenmetor.ubiquitous.export.ExportPackageInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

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

/**
 * Application scoped, so one instance and its injected collaborators serve every request.
 */
@Authorized
@ConnectorSetupComplete
@Path("/connector/import")
@ApplicationScoped
public class ConnectorImportResource {

	private static final Logger log = LoggerFactory.getLogger(ConnectorImportResource.class);

	@Inject
	private ConfigurationStore configurationStore;
	
	@Inject
	private ExchangeFactory exchangeFactory;

	@Inject
	private ConnectorFactory connectorFactory;
	
	/**
	 * Passed to every connectorFactory.connect call as the session's source of random bytes.
	 */
	@Inject
	private ByteSink randomSource;
	
	@Inject
	private Appliance appliance;
	

	@POST
	@Path("legacy-ssh/verification/initial")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response verifyInitial(InitialVerificationRequest verificationRequest) {
		// Only the ValidationGroup constraints are checked; any violation returns 400 before a
		// connection is attempted.
		Set<ConstraintViolation<InitialVerificationRequest>> violations =
				new ConstraintValidatorRunner().validate(verificationRequest, ValidationGroup.class);

		if (!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(Result.fromViolations(violations))
					.build();
		}
		// Try-with-resources closes the session on every exit, including the ImportException
		// return below.
		try (RemoteConfigImporter sshSession = connectorFactory.connect(randomSource, verificationRequest.host)) {
			// The host key and fingerprint returned here are not checked against anything; the
			// later endpoints take a fingerprint in their request.
			ConnectionInfo identity = sshSession.fetchAccount(verificationRequest.username);
			return Response.status(Status.OK)
					.entity(new ImportedHostInfo(
							new VerificationDetails(
									verificationRequest.host,
									identity.getHostKey(),
									identity.getFingerprint())
					))
					.build();
		} catch (ImportException e) {
			// messages[3] is a format string that receives the exception text, and messages[2]
			// goes in as the second ErrorDetail argument.
			return Response.status(Status.BAD_REQUEST)
					.entity(new ErrorsResult(
							new ErrorDetail(String.format(messages[3], e.getMessage()), messages[2])))
					.build();
		}
		
	}

	@POST
	@Path("legacy-ssh/verification")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response verifyLegacySsh(VerificationRequest verificationRequest) {
		// Optional.orElseThrow raises NoSuchElementException when no LoginTc settings exist, and
		// this method does not turn it into a response. Proxy and trust settings are optional and
		// go on as null when absent.
		LoginTcConfig credentials = configurationStore.getConfig().getLoginTc().orElseThrow();
		HttpProxy httpProxyConfig = configurationStore.getConfig().getSettings().getHttpProxy().orElse(null);
		HttpTrust httpsTrustConfig = configurationStore.getConfig().getSettings().getHttpTrust().orElse(null);
		
		// Unlike verifyInitial, no exception is caught here, so any failure from connect or
		// checkImportStatus leaves the method, after the session is closed.
		try (RemoteConfigImporter sshSession = connectorFactory.connect(randomSource, verificationRequest.host)) {
			LevelSettings sshVerificationResult =
					sshSession.checkImportStatus(verificationRequest.username, verificationRequest.password,
							verificationRequest.fingerprint,
							exchangeFactory, credentials, httpProxyConfig, httpsTrustConfig);
			
			return Response.status(Status.OK)
					.entity(VerificationResult.from(sshVerificationResult))
					.build();
		}
	}

	@POST
	@Path("legacy-ssh")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response importLegacySsh(VerificationRequest verificationRequest) {
		// The config is read once, so the credentials and the config passed to importConfiguration
		// come from the same snapshot.
		UbiquitousConfig config = configurationStore.getConfig();
		
		LoginTcConfig credentials = config.getLoginTc().orElseThrow();
		HttpProxy httpProxyConfig = config.getSettings().getHttpProxy().orElse(null);
		HttpTrust httpsTrustConfig = config.getSettings().getHttpTrust().orElse(null);
		
		try (RemoteConfigImporter sshSession = connectorFactory.connect(randomSource, verificationRequest.host)) {
			SettingsHolder resultContainer = sshSession.importConfiguration(
					verificationRequest.username,
					verificationRequest.password,
					verificationRequest.fingerprint,
					config,
					exchangeFactory,
					credentials,
					httpProxyConfig,
					httpsTrustConfig);

			// The imported config is stored before the appliance is touched, so if setAllowedHosts
			// throws, the new config stays stored and the caller still gets 400.
			configurationStore.setConfig(resultContainer.getConfig());
			
			// When the appliance is not running, the allowed hosts are not pushed to it.
			if (appliance.isRunning()) {
				appliance.setAllowedHosts(resultContainer.getAllowedHosts());
			}
			return Response.status(Status.OK).entity(new DefaultSettings()).build();
		} catch (ImportException e) {
			return Response.status(Status.BAD_REQUEST).entity(
					new MessageResult(String.format(messages[6], e.getMessage()))).build();
		} catch (ConfigurationException e) {
			return Response.status(Status.BAD_REQUEST).entity(
					new MessageResult(String.format(messages[13], e.getMessage()))).build();
		} catch (ApplianceServiceRuntimeException e) {
			return Response.status(Status.BAD_REQUEST).entity(
					new MessageResult(String.format(messages[13], e.getMessage()))).build();
		}

	}

	@POST
	@Path("/package")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response importPackage(MultipartFormDataInput input) throws ConfigurationException {
		byte[] configContent;
		String versionString;
		
		try {
			Map<String, List<InputPart>> formDataMap = input.getFormDataMap();
			
			// Form field names come from messages[8] and messages[9], and only the first part of
			// each field is read. A missing field makes Map.get return null, so the following
			// get(0) throws NullPointerException.
			InputStream configStream = formDataMap.get(messages[8]).get(0).getBody(InputStream.class, null);
			configContent = configStream.readAllBytes();
			
			InputStream versionStream = input.getFormDataMap().get(messages[9]).get(0).getBody(InputStream.class, null);
			// new String(byte[]) uses the platform default charset.
			versionString = new String(versionStream.readAllBytes());
		} catch (IOException e) {
			// IOException is wrapped unchecked, and no error response is built for it.
			throw new RuntimeException(messages[7], e);
		} finally {
			// The multipart input is closed on both success and failure, and only after both parts
			// have been fully read into memory.
			input.close();
		}
		
		try {
			ExportPackageInfo packageInfo = PackageParser.parse(configContent, versionString);
			
			// Maven version ordering compares numeric segments numerically. For example, appliance
			// 1.10.0 against package 1.9.0 gives a positive result and the import goes ahead.
			ArtifactVersion currentVersion = new DefaultArtifactVersion(appliance.getVersion());
			ArtifactVersion importedVersion = new DefaultArtifactVersion(packageInfo.version());
			// Only a package from a newer version is refused; equal or older versions pass. For
			// example, appliance 2.1 against package 2.3 gives a negative result, a warning and
			// 400.
			if (currentVersion.compareTo(importedVersion) < 0) {
				log.warn(messages[0], packageInfo.version(), appliance.getVersion());
				return Response.status(Status.BAD_REQUEST)
						.entity(ErrorsResult.fromErrors(
								Set.of(ErrorDetail.of(messages[1]))))
						.build();
			}
			
			// Appliance settings are applied before the configuration is stored, so if setConfig
			// throws ConfigurationException, the settings change has already happened and the
			// exception leaves the method.
			appliance.setSecret(packageInfo.applianceSettings());
			configurationStore.setConfig(packageInfo.config());
		} catch (InvalidPackageExportHelperException e) {
			log.warn(messages[4], e);
			return Response.status(Status.BAD_REQUEST)
					.entity(ErrorsResult.fromErrors(
							Set.of(ErrorDetail.of(messages[10]))))
					.build();
		} catch (UnsupportedPackageExportHelperException e) {
			log.warn(messages[12], e);
			return Response.status(Status.BAD_REQUEST)
					.entity(ErrorsResult.fromErrors(
							Set.of(ErrorDetail.of(messages[11]))))
					.build();
		} catch (ExportHelperException e) {
			log.warn(messages[12], e);
			return Response.status(Status.BAD_REQUEST)
					.entity(ErrorsResult.fromErrors(
							Set.of(ErrorDetail.of(messages[5]))))
					.build();
		}
		
		return Response.status(Status.OK).entity(new DefaultSettings()).build();
	}
	/**
	 * Fourteen strings, assigned once in the static initializer below and shared by all requests.
	 */
	private static final String[] messages;
	// Decodes the message table from two encoded blocks of length-prefixed chunks.
	static {
		// Exactly fourteen slots; count rises once per decoded chunk over both blocks.
		String[] decoded = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = 'Z';
		// Starts at -1 so the increment at the top of the loop lands on the first chunk character.
		// Later, the same increment skips the length character just read.
		int position = -1;
		int key = 127;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			// The first character is decoded before the length is checked.
			do {
				int mask;
				// The mask repeats every seven characters; for example, index 9 uses the same mask
				// as index 2 because 9 % 7 = 2.
				switch (index % 7) {
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 32;
					break;
				case 3:
					mask = 36;
					break;
				case 4:
					mask = 92;
					break;
				case 5:
					mask = 11;
					break;
				default:
					mask = 53;
					break;
				}
				// Each character is XORed with the block key combined with the positional mask, so
				// both the key and the position inside the chunk affect the result.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// After a chunk, the character that follows it is read as the next chunk's length, and
			// the loop continues in the same block.
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// The end of the second block ends decoding; the end of the first switches to the
			// second block, with its own key and first chunk length.
			if (secondBlock) {
				break;
			}
			// position goes back to -1 so the second block is read from its start in the same way
			// as the first.
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '&';
			position = -1;
			key = 115;
			secondBlock = true;
		}
		messages = decoded;
	}
}
