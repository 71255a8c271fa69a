package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.admin.ServerMode;
import com.zenmetor.ubiquitous.admin.EmbeddedServer;
import com.zenmetor.ubiquitous.radius.DefaultAccessPolicy;
import com.zenmetor.ubiquitous.radius.ExpiringSessionStore;
import com.zenmetor.ubiquitous.ldap.PlainLdapService;
import com.zenmetor.ubiquitous.ldap.LdapListenerService;
import com.zenmetor.ubiquitous.radius2.UdpRadiusService;
import com.zenmetor.ubiquitous.radius2.TlsRadiusService;
import com.zenmetor.ubiquitous.dispatch.DispatchFactory;
import com.zenmetor.ubiquitous.cdi.EntityManagerFactoryProducer;
import com.zenmetor.ubiquitous.cdi.Services;
import com.zenmetor.ubiquitous.cdi.ServiceProducer;
import com.zenmetor.ubiquitous.config.AdminPanel;
import com.zenmetor.ubiquitous.config.TlsConfiguration;
import com.zenmetor.ubiquitous.config.ServerConfiguration;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.LdapSecurityConfiguration;
import com.zenmetor.ubiquitous.config.RadiusConfiguration;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.TlsConfiguration2;
import com.zenmetor.ubiquitous.config.ServerConfiguration2;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.logging.RollingLogConfigurator;
import com.zenmetor.ubiquitous.logging.LogbackConfigurator;
import com.zenmetor.ubiquitous.ldap.CertificateChain;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.ldap.DefaultAuthenticatorFactory;
import com.zenmetor.ubiquitous.ldap.DefaultSessionFactory;
import com.zenmetor.ubiquitous.ldap.InMemoryRateLimiter;
import com.zenmetor.ubiquitous.ldap.RadiusClientFactory2;
import com.zenmetor.ubiquitous.ldap.ExpiryTracker;
import com.zenmetor.ubiquitous.appliance.JpaEventStore;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.appliance.AuditLog;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.keys.PrivateKeyDecoder;
import com.zenmetor.ubiquitous.keys.KeyEncoder;
import com.zenmetor.ubiquitous.crypto.CertificateUtil;
import com.zenmetor.ubiquitous.crypto.CertificateKeyPair;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.text.RandomStringGenerator;
import org.flywaydb.core.Flyway;
import org.jboss.weld.environment.se.Weld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public final class Ubiquitous {

	private static final String[] stringTable;
	private static final String contentFilePath;
	private static final String flagFilePath;
	private static final Logger log;

	// Decodes the string table used throughout this class.
	static {
		String[] strings = new String[47];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0003';
		int offset = -1;
		int key = 107;
		boolean lastBlock = false;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
			int position = 0;
			do {
				int mask;
				switch (position % 7) {
				case 0: {
					mask = 54;
					break;
				}
				case 1: {
					mask = 4;
					break;
				}
				case 2: {
					mask = 105;
					break;
				}
				case 3: {
					mask = 65;
					break;
				}
				case 4: {
					mask = 118;
					break;
				}
				case 5: {
					mask = 58;
					break;
				}
				default:
					mask = 17;
				}
				chars[position] = (char) (chars[position] ^ (key ^ mask));
				position++;
			} while (position < chars.length);
			strings[count++] = new String(chars).intern();
			if ((offset += partLength) < encodedLength) {
				partLength = encoded.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			partLength = '\u0006';
			offset = -1;
			key = 38;
			lastBlock = true;
		}
		stringTable = strings;
		contentFilePath = strings[15];
		flagFilePath = strings[43];
		log = LoggerFactory.getLogger(Ubiquitous.class);
		SLF4JBridgeHandler.install();
	}

	private Ubiquitous() {
		throw new AssertionError();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty(Ubiquitous.stringTable[46], "");
		if (args.length == 0) {
			System.err.println(Ubiquitous.stringTable[32]);
			System.exit(-1);
		}
		Ubiquitous.log.info(Ubiquitous.stringTable[25]);

		File configFile = Paths.get(args[0]).toFile();
		String dataDirectoryPath = System.getProperty(Ubiquitous.stringTable[13], null);
		Path dataDirectory;
		if (dataDirectoryPath == null) {
			dataDirectory = configFile.toPath().resolveSibling(Ubiquitous.stringTable[37]).toAbsolutePath();
		} else {
			dataDirectory = Path.of(dataDirectoryPath).toAbsolutePath();
		}
		Files.createDirectories(dataDirectory);

		TimeProvider clock = new SystemTime();
		ExpiryTracker expiryTracker = new ExpiryTracker();
		SecureRandomSource random = new SecureRandomSource();
		ResponseFactory responseFactory = new ResponseFactory();
		DefaultAuthenticatorFactory authenticatorFactory = new DefaultAuthenticatorFactory();
		RadiusClientFactory2 radiusClientFactory = new RadiusClientFactory2();
		DefaultSessionFactory sessionFactory = new DefaultSessionFactory();

		Supplier<UbiquitousConfig> initialConfig = () -> createInitialConfig(clock, random);
		Path secretPath = configFile.toPath().resolveSibling(Ubiquitous.stringTable[17]).toAbsolutePath();

		ConfigurationStore configStore = new FileSessionProvider(configFile, secretPath.toFile(), initialConfig, random);
		if (configStore.getConfig().getSettings().getRadius().isEmpty()) {
			UbiquitousConfig config = configStore.getConfig();
			CertificateKeyPair certificateKeyPair = CertificateUtil.createServerCertificate(random, clock.now(), Ubiquitous.stringTable[28],
					List.of(Ubiquitous.stringTable[29]));
			BinaryValue encodedKey = new BinaryValue(
					new KeyEncoder().encode(certificateKeyPair.privateKey()));
			Settings currentSettings = config.getSettings();
			ServerConfiguration radiusTlsServer = new ServerConfiguration(List.of(certificateKeyPair.certificate()),
					encodedKey);
			TlsConfiguration radiusTls = new TlsConfiguration(radiusTlsServer);
			configStore.setConfig(config.withSettings(
					currentSettings.withRadius(new RadiusConfiguration(radiusTls))));
		}
		Settings settings = configStore.getConfig().getSettings();
		if (settings.getLdap().isEmpty()) {
			UbiquitousConfig config = configStore.getConfig();
			Instant now = clock.now();
			CertificateKeyPair certificateKeyPair = CertificateUtil.createServerCertificate(random, now, Ubiquitous.stringTable[8],
					List.of(Ubiquitous.stringTable[26]));
			BinaryValue encodedKey = new BinaryValue(
					new KeyEncoder().encode(certificateKeyPair.privateKey()));
			Settings currentSettings = config.getSettings();
			ServerConfiguration2 ldapTlsServer = new ServerConfiguration2(List.of(certificateKeyPair.certificate()),
					encodedKey);
			TlsConfiguration2 ldapTls = new TlsConfiguration2(ldapTlsServer);
			LdapSecurityConfiguration ldapSecurity = new LdapSecurityConfiguration(ldapTls);
			Settings updatedSettings = currentSettings.withLdap(ldapSecurity);
			configStore.setConfig(config.withSettings(updatedSettings));
		}
		settings = configStore.getConfig().getSettings();
		AdminPanel adminPanel = settings.getAdminPanel();

		CertificateChain certificateChain = new CertificateChain(adminPanel.getCertificates(),
				new PrivateKeyDecoder().decode(adminPanel.getKey().asString()));

		Path p = Path.of(Ubiquitous.stringTable[44]);
		AbstractFileWatcher appliance;
		if (Files.exists(p)) {
			appliance = new ControlFlagsWatcherPlaceholder(dataDirectory, certificateChain);
		} else {
			p = configFile.toPath().resolveSibling(Ubiquitous.stringTable[12]).toAbsolutePath();
			if (Files.notExists(p)) {
				String password = writeHashedSecret(p);
				Ubiquitous.log.info(Ubiquitous.stringTable[10], password);
			}
			appliance = new CryptPasswordChecker(dataDirectory, certificateChain, p);
		}

		String jdbcConnectionString = System.getProperty(Ubiquitous.stringTable[7],
				String.format(Ubiquitous.stringTable[41],
						configFile.toPath().resolveSibling(Ubiquitous.stringTable[11]).toAbsolutePath()));

		HikariConfig hikariConfig = new HikariConfig();
		hikariConfig.setJdbcUrl(jdbcConnectionString);
		hikariConfig.setMaximumPoolSize(1);
		HikariDataSource ds = new HikariDataSource(hikariConfig);

		try (Connection conn = ds.getConnection()) {
			ResultSet rs = conn.createStatement().executeQuery(Ubiquitous.stringTable[20]);
			rs.close();
			conn.createStatement().execute(Ubiquitous.stringTable[14]);
			conn.createStatement().execute(Ubiquitous.stringTable[24]);
		}

		Map<String, Object> properties = new HashMap<>();
		properties.put(Ubiquitous.stringTable[2], Ubiquitous.stringTable[4]);
		properties.put(Ubiquitous.stringTable[34], ds);
		properties.put(Ubiquitous.stringTable[19], Ubiquitous.stringTable[31]);
		properties.put(Ubiquitous.stringTable[23], Ubiquitous.stringTable[45]);

		EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory(Ubiquitous.stringTable[42],
				properties);

		Flyway flyway = Flyway.configure().dataSource(jdbcConnectionString, null, null)
				.locations(Ubiquitous.stringTable[35]).load();
		flyway.migrate();

		EntityManagerFactoryProducer.setEntityManagerFactory(entityManagerFactory);

		Weld weld = new Weld();
		weld.initialize();

		JpaEventStore eventStore = CDI.current().select(JpaEventStore.class).get();
		AuditLog auditLog = new AuditLog(clock, random, eventStore);
		auditLog.start();

		RollingLogConfigurator rollingLogConfigurator = new RollingLogConfigurator(dataDirectory, configStore);
		rollingLogConfigurator.start();
		configStore.addListener(rollingLogConfigurator);

		LogbackConfigurator logbackConfigurator = new LogbackConfigurator(dataDirectory, configStore);
		logbackConfigurator.start();
		configStore.addListener(logbackConfigurator);

		DefaultAccessPolicy accessPolicy = new DefaultAccessPolicy(random, auditLog, authenticatorFactory,
				radiusClientFactory, responseFactory, new ExpiringSessionStore());
		String radiusPortNumber = System.getProperty(Ubiquitous.stringTable[33], Ubiquitous.stringTable[30]);
		int radiusPort = Integer.parseInt(radiusPortNumber);

		InMemoryRateLimiter rateLimiter = new InMemoryRateLimiter(
				clock);
		configStore.addListener(rateLimiter);

		new UdpRadiusService(new InetSocketAddress(radiusPort), configStore, clock, auditLog, accessPolicy,
				rateLimiter).start();

		if (configStore.getConfig().getSettings().getRadius().isPresent()) {
			String radiusTlsPortNumber = System.getProperty(Ubiquitous.stringTable[5], Ubiquitous.stringTable[6]);
			int radiusTlsPort = Integer.parseInt(radiusTlsPortNumber);

			TlsRadiusService tlsRadiusService = new TlsRadiusService(new InetSocketAddress(radiusTlsPort), configStore, clock, auditLog,
					accessPolicy, rateLimiter);
			tlsRadiusService.start();
			configStore.addListener(tlsRadiusService);
		}

		String ldapPortNumber = System.getProperty(Ubiquitous.stringTable[39], Ubiquitous.stringTable[0]);
		int ldapPort = Integer.parseInt(ldapPortNumber);
		new PlainLdapService(new InetSocketAddress(ldapPort), authenticatorFactory, configStore, accessPolicy).start();

		String ldapsPortNumber = System.getProperty(Ubiquitous.stringTable[18], Ubiquitous.stringTable[40]);
		int ldapsPort = Integer.parseInt(ldapsPortNumber);

		LdapListenerService ldapsService = new LdapListenerService(new InetSocketAddress(ldapsPort), authenticatorFactory, configStore,
				accessPolicy);
		ldapsService.start();

		configStore.addListener(ldapsService);

		DefaultAccessPolicy dispatchAccessPolicy = new DefaultAccessPolicy(random, auditLog, authenticatorFactory,
				radiusClientFactory, responseFactory, new ExpiringSessionStore());

		DispatchFactory dispatchFactory = new DispatchFactory(dispatchAccessPolicy);

		Services services = new Services(appliance, configStore, clock,
				expiryTracker, random, auditLog, responseFactory, authenticatorFactory,
				radiusClientFactory, sessionFactory, dispatchFactory,
				rateLimiter);
		ServiceProducer.setServices(services);

		EmbeddedServer adminServer = CDI.current().select(EmbeddedServer.class).get();

		String adminPortNumber = System.getProperty(Ubiquitous.stringTable[1], Ubiquitous.stringTable[27]);
		int adminPort = Integer.parseInt(adminPortNumber);

		final boolean installFlagExists = Files.exists(Path.of(Ubiquitous.flagFilePath));
		if (!installFlagExists) {
			adminServer.start(ServerMode.HTTPS, adminPort);
			return;
		}

		final boolean initialContentFilesExists = Files.exists(Path.of(Ubiquitous.contentFilePath));
		if (initialContentFilesExists) {
			String initial = Files.readString(Path.of(Ubiquitous.contentFilePath)).trim();

			final boolean isEmpty = "".equals(initial);
			if (isEmpty) {
				adminServer.start(ServerMode.HTTPS, adminPort);
			}
		}

		startWatcher(adminServer, adminPort);
	}

	private static UbiquitousConfig createInitialConfig(TimeProvider clock, ByteSink random) {
		Instant now = clock.now();
		CertificateKeyPair certificateKeyPair = CertificateUtil.createServerCertificate(random, now, Ubiquitous.stringTable[22],
				List.of(Ubiquitous.stringTable[38]));
		AdminPanel adminPanel = new AdminPanel(List.of(certificateKeyPair.certificate()),
				new BinaryValue(new KeyEncoder().encode(certificateKeyPair.privateKey())));
		Settings settings = new Settings(adminPanel, null, null, null, null, null,
				clock.defaultZone().getID());
		return new UbiquitousConfig(settings, null, List.of(), List.of());
	}

	private static String writeHashedSecret(final Path passwordFile) throws IOException {
		RandomStringGenerator generator = new RandomStringGenerator.Builder().withinRange(33, 126)
				.usingRandom(new SecureRandom()::nextInt).build();

		String password = generator.generate(16);

		Files.writeString(passwordFile, Crypt.crypt(password));
		return password;
	}

	private static void startWatcher(final EmbeddedServer adminServer, final int adminPort) {
		ExecutorService es = Executors.newSingleThreadExecutor();

		es.execute(() -> {
			Path full = Path.of(Ubiquitous.stringTable[3]);

			Path fileName = full.getFileName();
			Path dir = full.getParent();

			try {
				WatchService watchService = FileSystems.getDefault().newWatchService();

				dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY);

				WatchKey watchKey;
				while ((watchKey = watchService.take()) != null) {
					for (WatchEvent<?> event : watchKey.pollEvents()) {
						Path filePath = (Path) event.context();
						if (filePath.compareTo(fileName) == 0) {
							filePath = full;
						} else {
							continue;
						}

						String content = Files.readString(filePath).trim();
						final boolean empty = "".equals(content);
						if (empty) {
							if (!adminServer.isStarted()) {
								log.info(Ubiquitous.stringTable[21]);
								try {
									adminServer.start(ServerMode.HTTPS, adminPort);
								} catch (Exception e) {
									log.warn(Ubiquitous.stringTable[36], e);
								}
							}
						}
						final boolean isEmpty = "".equals(content);
						if (isEmpty) {
							if (adminServer.isStarted()) {
								log.info(Ubiquitous.stringTable[16]);
								adminServer.stop();
							}
						}
					}

					boolean valid = watchKey.reset();
					if (!valid) {
						return;
					}
				}
			} catch (IOException | InterruptedException e) {
				log.warn(Ubiquitous.stringTable[9], e);
			}
		});
	}
}
