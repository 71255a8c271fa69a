/*
 * Imports the settings of an existing remote deployment over an SSH client into a
 * UbiquitousConfiguration. validate runs a fixed chain of checks: host probe, login, remote
 * version, domain directory, per-domain INI contents, application lookup, then SMS and voice
 * consistency. It records each check in an AuthMethodSettings and stops at the first failure.
 * performImport authenticates, then reads a key, property files, PEM files and per-domain INI
 * files, passing one configuration through a CertificateImporter and storing the result in a
 * ServerContext. Every call shares the SshClient and accountId given to the constructor, and close
 * closes that client.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.a.LoginTCClientException;
import com.zenmetor.ubiquitous.certificate.CertificateImporter;
import com.zenmetor.ubiquitous.config.AccountConfig;
import com.zenmetor.ubiquitous.config.Identity;
import com.zenmetor.ubiquitous.config.Options;
import com.zenmetor.ubiquitous.config.UbiquitousConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.ini4j.Ini;

/**
 * Retrieves the configuration of an existing deployment over SSH.
 */
public class ConfigImporter implements AutoCloseable {

	/**
	 * Only its length is used: validate takes the version text starting at that many characters
	 * into the remote file.
	 */
	private final String headerKey;
	/**
	 * Lower bound checked with DefaultArtifactVersion.compareTo, which orders Maven-style versions
	 * numerically, so "1.10" ranks above "1.9".
	 */
	private final DefaultArtifactVersion minVersion;
	private final String manifestName;
	private final String configName;
	private final String credentialsName;
	private final String profileName;
	private final String settingsName;
	private final String keysName;
	private final String trustName;
	/**
	 * Remote directory whose entries validate and performImport both treat as domain names.
	 */
	private final String directoryPath;
	/**
	 * Keeps one placeholder that is filled with a domain name to build the path of that domain's
	 * INI file.
	 */
	private final String iniPathFormat;

	/**
	 * Shared by every method; close closes it, so the importer cannot be used after close.
	 */
	private SshClient client;
	private ByteConsumer context;
	private String accountId;
	
	/**
	 * Filled once by the static initializer and read by fixed index, so the order of the entries
	 * must not change.
	 */
	private static final String[] strings;

	static {
		// decode the string table: two packed blobs of length-prefixed chunks
		String[] decoded = new String[67];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Each chunk's length is read from the character just before the chunk; only the first
		// length is set directly.
		char chunkLength = 0x14;
		int offset = -1;
		int pass = 0x1f;
		boolean lastBlob = false;
		while (true) {
			offset++;
			// offset is advanced first to skip the length character, then chunkLength characters
			// are copied.
			char[] buffer = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The key for each character is pass XOR a mask picked by index mod 7. With pass
				// 0x1f and index 8, 8 % 7 = 1 selects mask 11, giving key 0x1f ^ 11 = 0x14.
				switch (index % 7) {
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 11;
					break;
				case 2:
					mask = 60;
					break;
				case 3:
					mask = 46;
					break;
				case 4:
					mask = 109;
					break;
				case 5:
					mask = 14;
					break;
				default:
					mask = 48;
					break;
				}
				buffer[index] = (char) (buffer[index] ^ (pass ^ mask));
				index++;
			} while (index < buffer.length);
			// count keeps rising across both blobs, so the second blob's entries follow the first
			// blob's in the table.
			decoded[count++] = new String(buffer).intern();
			offset += chunkLength;
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			// When the first blob is used up, the loop switches once to the second blob with its
			// own first chunk length and pass; lastBlob ends the loop after it.
			if (lastBlob) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 0x1d;
			offset = -1;
			pass = 110;
			lastBlob = true;
		}
		strings = decoded;
	}

	public ConfigImporter(SshClient client, ByteConsumer context, String accountId) {
		headerKey = strings[49];
		minVersion = new DefaultArtifactVersion(strings[46]);
		manifestName = strings[41];
		configName = strings[10];
		credentialsName = strings[22];
		profileName = strings[2];
		settingsName = strings[21];
		keysName = strings[62];
		trustName = strings[44];
		// Both templates are formatted now with the same entry, so iniPathFormat must still hold a
		// placeholder for the domain name later.
		directoryPath = String.format(strings[4], strings[26]);
		iniPathFormat = String.format(strings[45], strings[26]);

		this.client = client;
		this.context = context;
		this.accountId = accountId;
	}

	/**
	 * @return always {@code null}
	 */
	public ImportResult loadAccount() {
		return null;
	}
	
	/**
	 * Probes the given host.
	 * 
	 * @return {ImportResult}
	 */
	public ImportResult loadAccount(String ip) throws ImportException {

		HostProbeResult result;
		try {
			// A successful probe yields the host key and fingerprint for the caller; an
			// SshException becomes an ImportException with the same message and cause.
			result = client.openChannel(accountId, ip);
		} catch (SshException e) {
			throw new ImportException(e.getMessage(), e);
		}

		return new ImportResult(result.getHostKey(), result.getFingerprint());
	}

	/**
	 * Checks step by step what can be imported; each step is marked as
	 * failed before it runs and as succeeded once it passes.
	 *
	 * @return {AuthMethodSettings} container for method settings
	 */
	public AuthMethodSettings validate(String ip, String username, String password, ClientFactory factory,
			Identity identity, AccountConfig accountConfig, Options options) {

		// Each field is set to FAILURE before its check and to SUCCESS after it, so an early
		// return leaves earlier checks SUCCESS, the failed one FAILURE and later ones as
		// constructed. For example, if listDirectory throws, methodPap, methodChap and
		// methodMsChap are SUCCESS and methodEap is FAILURE.
		final AuthMethodSettings result = new AuthMethodSettings();
		result.methodPap = AuthMethod.FAILURE;

		HostProbeResult probe;
		try {
			probe = client.openChannel(accountId, ip);
		} catch (SshException e) {
			return result;
		}

		// The first check passes only if the probed fingerprint equals the password argument.
		if (!probe.getFingerprint().equals(password)) {
			return result;
		}

		result.methodPap = AuthMethod.SUCCESS;

		result.methodChap = AuthMethod.FAILURE;

		boolean exists;
		try {
			// A false result and an SshException both fail this check.
			exists = client.authenticate(accountId, ip, username, password);
		} catch (SshException e) {
			return result;
		}

		if (!exists) {
			return result;
		}

		result.methodChap = AuthMethod.SUCCESS;

		result.methodMsChap = AuthMethod.FAILURE;

		// the remote version must not be older than the minimum version
		try (InputStream stream = client.readFile(strings[14])) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			// Lines are joined with no separator, so a multi-line file is checked as one string.
			final String logLine = reader.lines().collect(Collectors.joining());
			reader.close();
			final String prefix = strings[53];
			if (logLine == null || !logLine.startsWith(prefix) 
					|| new DefaultArtifactVersion(logLine.substring(headerKey.length()))
							.compareTo(minVersion) < 0) {
				return result;
			}
		} catch (SshException | IOException e) {
			return result;
		}

		result.methodMsChap = AuthMethod.SUCCESS;

		result.methodEap = AuthMethod.FAILURE;

		List<String> domains;
		try {
			domains = client.listDirectory(directoryPath);
			// An empty domain directory fails the check just as a listing error does.
			if (domains.isEmpty()) {
				return result;
			}
		} catch (SshException e) {
			return result;
		}

		result.methodEap = AuthMethod.SUCCESS;

		result.methodOtp = AuthMethod.FAILURE;

		// Application ids gathered from every domain, to be looked up in the next check.
		final List<String> timePositionUsers = new ArrayList<>();

		// every domain must be free of the error entry and name an application
		for (String domain : domains) {
			try (InputStream stream = client.readFile(String.format(iniPathFormat, domain))) {

				Ini ini = new Ini(stream);
				// Any value under this key fails the check. The setting value then comes from one
				// of two keys, depending on whether a third key is present. NullPointerException
				// is caught with the I/O errors, so a malformed file also fails the check instead
				// of throwing.
				if (ini.get(strings[27], strings[64]) != null) {
					return result;
				}
				final String applicationId = ini.get(strings[63], strings[35]);
				final String settingValue = ini.get(strings[63], strings[47]) != null
						? ini.get(strings[63], strings[65])
						: ini.get(strings[63], strings[29]);
				if (applicationId == null || settingValue == null) {
					return result;
				}
				timePositionUsers.add(applicationId);
			} catch (SshException | IOException | NullPointerException e) {
				return result;
			}
		}

		result.methodOtp = AuthMethod.SUCCESS;

		result.methodTotp = AuthMethod.FAILURE;

		// every application must be reachable through the client
		for (String id : timePositionUsers) {
			try {
				// A new session is created for each application id. A LoginTCClientException or an
				// interruption on any one fails the check.
				factory.createSession(identity.getApiKey(), identity.getServer().getHost(), accountConfig, options)
						.getApplication(id);
			} catch (LoginTCClientException | InterruptedException e) {
				return result;
			}
		}

		result.methodTotp = AuthMethod.SUCCESS;

		result.methodSms = AuthMethod.FAILURE;

		// an enabled section must also have its value configured
		for (String domain : domains) {
			try (InputStream stream = client.readFile(String.format(iniPathFormat, domain))) {
				Ini ini = new Ini(stream);
				if (ini.containsKey(strings[31])) {
					String smsConfig = ini.get(strings[7], strings[18]);
					String voiceConfig = ini.get(strings[7], strings[15]);
					
					boolean smsEnabled = 
								strings[48].equals(smsConfig) || 
								strings[16].equals(smsConfig);
					boolean voiceEnabled = voiceConfig != null && !voiceConfig.trim().isEmpty();				
					if (smsEnabled &&
							!voiceEnabled) {
						return result;
					}
				}
				if (!ini.containsKey(strings[42])) {
					// A domain without the second section passes this check.
					continue;
				}
				String smsConfig = ini.get(strings[56], strings[17]);
				String voiceConfig = ini.get(strings[56], strings[36]);
				boolean smsEnabled = 
						strings[11].equals(smsConfig) || 
						strings[66].equals(smsConfig);
				boolean voiceEnabled = voiceConfig != null && !voiceConfig.trim().isEmpty();				
				if (smsEnabled &&
						!voiceEnabled) {
					return result;
				}
			} catch (SshException | IOException | NullPointerException e) {
				return result;
			}
		}

		result.methodSms = AuthMethod.SUCCESS;

		return result;
	}

	/**
	 * Perform import
	 * 
	 * @return {ServerContext}
	 */
	public ServerContext performImport(String ip, String username, String password, UbiquitousConfiguration config,
			ClientFactory factory, Identity identity, AccountConfig accountConfig, Options options) throws ImportException {
		
		// This local shadows the field of the same name; this.context is the one handed to
		// CertificateImporter.
		final ServerContext context = new ServerContext();		
		final CertificateImporter certificateImporter = 
				new CertificateImporter(this.context, client);
		
		// Each importer call returns the configuration passed to the next, so the order is
		// properties, certificates, then domains.
		UbiquitousConfiguration mutatedConfig = config;
		
		try {
			// Unlike validate, every failure from here on throws ImportException and ends the
			// import.
			if (!client.authenticate(accountId, ip, username, password)) {
				throw new ImportException(strings[57]);
			}
		} catch (SshException e) {
			throw new ImportException(strings[30], e);
		}

		// import the 32-byte key
		try (InputStream stream = client.readFile(strings[0])) {
			if (stream == null) {
				throw new ImportException(strings[28]);
			}
			byte[] key = stream.readAllBytes();
			// The key must be exactly 32 bytes; a 31- or 33-byte file is rejected before setKey.
			if (key.length != 32) {
				throw new ImportException(strings[37]);
			}
			certificateImporter.setKey(key);
		} catch (SshException e) {
			throw new ImportException(strings[24], e);
		} catch (IOException e) {
			throw new ImportException(strings[32], e);
		}

		// apply account properties to the configuration
		try (InputStream stream = client.readFile(strings[58])) {
			if (stream == null) {
				throw new ImportException(strings[50]);
			}
			final Properties tlcAccountProps = new Properties();
			tlcAccountProps.load(stream);
			// A file that loads no entries is rejected as well as a missing one.
			if (tlcAccountProps.isEmpty()) {
				throw new ImportException(strings[3]);
			}
			mutatedConfig = certificateImporter.applyProperties(tlcAccountProps, mutatedConfig);
		} catch (SshException e) {
			throw new ImportException(strings[43], e);
		} catch (IOException e) {
			throw new ImportException(strings[8], e);
		}

		String userPrivateKeyPEM;
		try (InputStream stream = client.readFile(strings[20])) {
			if (stream == null) {
				throw new ImportException(strings[52]);
			}
			// Lines are joined with "\n", so the final line break of the file is dropped.
			userPrivateKeyPEM = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
			if (userPrivateKeyPEM.isEmpty()) {
				throw new ImportException(strings[38]);
			}
		} catch (SshException e) {
			throw new ImportException(strings[34], e);
		} catch (IOException e) {
			throw new ImportException(strings[12], e);
		}
		
		String userCertificatePEM;
		try (InputStream stream = client.readFile(strings[1])) {
			if (stream == null) {
				throw new ImportException(strings[19]);
			}
			userCertificatePEM = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
			if (userCertificatePEM.isEmpty()) {
				throw new ImportException(strings[5]);
			}
		} catch (SshException e) {
			throw new ImportException(strings[33], e);
		} catch (IOException e) {
			throw new ImportException(strings[39], e);
		}
		
		// update imported config with the certificates
		 mutatedConfig = certificateImporter.importCertificates(
				 userPrivateKeyPEM, 
				 userCertificatePEM,
				 mutatedConfig);
		 
		// Kept outside the try block because readAccountConfig needs it together with the next
		// file.
		Properties tlcCredentialProps = null;
		try (InputStream stream = client.readFile(strings[22])) {
			if (stream == null) {
				throw new ImportException(strings[6]);
			}
			
			tlcCredentialProps = new Properties();
			tlcCredentialProps.load(stream);
			if (tlcCredentialProps.isEmpty()) {
				throw new ImportException(strings[9]);
			}
		} catch (SshException e) {
			throw new ImportException(strings[59], e);
		} catch (IOException e) {
			throw new ImportException(strings[54], e);
		}
		
		try (InputStream stream = client.readFile(strings[61])) {
			if (stream == null) {
				throw new ImportException(strings[13]);
			}
			
			context.setConfig(certificateImporter.readAccountConfig(tlcCredentialProps, stream));
		} catch (SshException e) {
			throw new ImportException(strings[40], e);
		} catch (IOException e) {
			throw new ImportException(strings[55], e);
		}
		
		// Every domain file is parsed before any merge, so a read error in any domain stops the
		// import before importConfig changes the configuration.
		final List<Ini> domains = new ArrayList<>();
		List<String> shallowDomains;
		try {
			shallowDomains = client.listDirectory(directoryPath);
			if (shallowDomains.isEmpty()) {
				throw new ImportException(strings[60]);
			}
		} catch (SshException e) {
			throw new ImportException(strings[51], e);
		}

		// parse the configuration of each domain
		for (String domain : shallowDomains) {
			try (InputStream stream = client.readFile(String.format(iniPathFormat, domain))) {
				domains.add(new Ini(stream));
			} catch (SshException e) {
				throw new ImportException(strings[23], e);
			} catch (IOException e) {
				throw new ImportException(strings[25], e);
			}
		}

		// merge each domain into the configuration
		for (Ini ini : domains) {
			// Domains are merged in the order listDirectory returned them, each building on the
			// previous result.
			mutatedConfig = certificateImporter.importConfig(ini, mutatedConfig, factory, identity, accountConfig, options);
		}

		// Replaces the account config set on the context above with the fully merged
		// configuration.
		context.setConfig(mutatedConfig);
		
		return context;
	}

	/**
	 * Performs close operation on client.
	 */
	@Override
	public void close() {
		// Closes the client shared with every earlier call.
		client.close();
	}

}
