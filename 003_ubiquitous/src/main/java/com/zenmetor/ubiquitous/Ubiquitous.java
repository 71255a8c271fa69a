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
import java.security.PrivateKey;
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

		File stateFile = Paths.get(args[0]).toFile();
		String s = System.getProperty(Ubiquitous.stringTable[13], null);
		Path dataDirectory;
		if (s == null) {
			dataDirectory = stateFile.toPath().resolveSibling(Ubiquitous.stringTable[37]).toAbsolutePath();
		} else {
			dataDirectory = Path.of(s).toAbsolutePath();
		}
		Files.createDirectories(dataDirectory);

		TimeProvider clock = new SystemTime();
		ExpiryTracker messageQuantaConsumer = new ExpiryTracker();
		SecureRandomSource random = new SecureRandomSource();
		ResponseFactory responseFactory = new ResponseFactory();
		DefaultAuthenticatorFactory logicalQuantaFactory = new DefaultAuthenticatorFactory();
		RadiusClientFactory2 logicalQuantaReconcilerByMessageQuantumId = new RadiusClientFactory2();
		DefaultSessionFactory logicalQuantaProcessor = new DefaultSessionFactory();

		Supplier<UbiquitousConfig> initialRecord = () -> createInitialRecord(clock, random);
		Path passwordPath = stateFile.toPath().resolveSibling(Ubiquitous.stringTable[17]).toAbsolutePath();

		ConfigurationStore sp = new FileSessionProvider(stateFile, passwordPath.toFile(), initialRecord, random);
		if (sp.getConfig().getSettings().getRadius().isEmpty()) {
			UbiquitousConfig state = sp.getConfig();
			CertificateKeyPair keg = CertificateUtil.createServerCertificate(random, clock.now(), Ubiquitous.stringTable[28],
					List.of(Ubiquitous.stringTable[29]));
			BinaryValue stateValidationWitness = new BinaryValue(
					new KeyEncoder().encode(keg.privateKey()));
			Settings stateRecord0 = state.getSettings();
			ServerConfiguration pushValidationKeys = new ServerConfiguration(List.of(keg.certificate()),
					stateValidationWitness);
			TlsConfiguration pushValidationKeyRecord = new TlsConfiguration(pushValidationKeys);
			sp.setConfig(state.withSettings(
					stateRecord0.withRadius(new RadiusConfiguration(pushValidationKeyRecord))));
		}
		Settings stateRecord = sp.getConfig().getSettings();
		if (stateRecord.getLdap().isEmpty()) {
			UbiquitousConfig state = sp.getConfig();
			Instant now = clock.now();
			CertificateKeyPair keg = CertificateUtil.createServerCertificate(random, now, Ubiquitous.stringTable[8],
					List.of(Ubiquitous.stringTable[26]));
			BinaryValue stateValidationWitness = new BinaryValue(
					new KeyEncoder().encode(keg.privateKey()));
			Settings stateRecord0 = state.getSettings();
			ServerConfiguration2 stateValidationKeys = new ServerConfiguration2(List.of(keg.certificate()),
					stateValidationWitness);
			TlsConfiguration2 stateValidationKeyRecord = new TlsConfiguration2(stateValidationKeys);
			LdapSecurityConfiguration stateMutationKeyRecord = new LdapSecurityConfiguration(stateValidationKeyRecord);
			Settings stateRecord1 = stateRecord0.withLdap(stateMutationKeyRecord);
			sp.setConfig(state.withSettings(stateRecord1));
		}
		stateRecord = sp.getConfig().getSettings();
		AdminPanel latestRecord = stateRecord.getAdminPanel();

		CertificateChain configuration = new CertificateChain(latestRecord.getCertificates(),
				(PrivateKey) new PrivateKeyDecoder().decode(latestRecord.getKey().asString()));

		Path p = Path.of(Ubiquitous.stringTable[44]);
		AbstractFileWatcher atFlagUpgrader;
		if (Files.exists(p)) {
			atFlagUpgrader = new ControlFlagsWatcherPlaceholder(dataDirectory, configuration);
		} else {
			p = stateFile.toPath().resolveSibling(Ubiquitous.stringTable[12]).toAbsolutePath();
			if (Files.notExists(p)) {
				String password = writeHashedSecret(p);
				Ubiquitous.log.info(Ubiquitous.stringTable[10], password);
			}
			atFlagUpgrader = new CryptPasswordChecker(dataDirectory, configuration, p);
		}

		String jdbcConnectionString = System.getProperty(Ubiquitous.stringTable[7],
				String.format(Ubiquitous.stringTable[41],
						stateFile.toPath().resolveSibling(Ubiquitous.stringTable[11]).toAbsolutePath()));

		HikariConfig hakiriConfiguration = new HikariConfig();
		hakiriConfiguration.setJdbcUrl(jdbcConnectionString);
		hakiriConfiguration.setMaximumPoolSize(1);
		HikariDataSource ds = new HikariDataSource(hakiriConfiguration);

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

		JpaEventStore preprocessor = CDI.current().select(JpaEventStore.class).get();
		AuditLog relayProcessor = new AuditLog(clock, random, preprocessor);
		relayProcessor.start();

		RollingLogConfigurator logRecordProcessor = new RollingLogConfigurator(dataDirectory, sp);
		logRecordProcessor.start();
		sp.addListener(logRecordProcessor);

		LogbackConfigurator statsProcessor = new LogbackConfigurator(dataDirectory, sp);
		statsProcessor.start();
		sp.addListener(statsProcessor);

		DefaultAccessPolicy httpsPacketFactory = new DefaultAccessPolicy(random, relayProcessor, logicalQuantaFactory,
				logicalQuantaReconcilerByMessageQuantumId, responseFactory, new ExpiringSessionStore());
		String httpsPortNumber = System.getProperty(Ubiquitous.stringTable[33], Ubiquitous.stringTable[30]);
		int httpsPort = Integer.parseInt(httpsPortNumber);

		InMemoryRateLimiter logicalQuantaReconcilerByMessageId = new InMemoryRateLimiter(
				clock);
		sp.addListener(logicalQuantaReconcilerByMessageId);

		new UdpRadiusService(new InetSocketAddress(httpsPort), sp, clock, relayProcessor, httpsPacketFactory,
				logicalQuantaReconcilerByMessageId).start();

		if (sp.getConfig().getSettings().getRadius().isPresent()) {
			String pushPortNumber = System.getProperty(Ubiquitous.stringTable[5], Ubiquitous.stringTable[6]);
			int pushPort = Integer.parseInt(pushPortNumber);

			TlsRadiusService pushServer = new TlsRadiusService(new InetSocketAddress(pushPort), sp, clock, relayProcessor,
					httpsPacketFactory, logicalQuantaReconcilerByMessageId);
			pushServer.start();
			sp.addListener(pushServer);
		}

		String httpbPortNumber = System.getProperty(Ubiquitous.stringTable[39], Ubiquitous.stringTable[0]);
		int httpbPort = Integer.parseInt(httpbPortNumber);
		new PlainLdapService(new InetSocketAddress(httpbPort), logicalQuantaFactory, sp, httpsPacketFactory).start();

		String pollServerPortNumber = System.getProperty(Ubiquitous.stringTable[18], Ubiquitous.stringTable[40]);
		int pollServerPort = Integer.parseInt(pollServerPortNumber);

		LdapListenerService pollServer = new LdapListenerService(new InetSocketAddress(pollServerPort), logicalQuantaFactory, sp,
				httpsPacketFactory);
		pollServer.start();

		sp.addListener(pollServer);

		DefaultAccessPolicy entityProvider = new DefaultAccessPolicy(random, relayProcessor, logicalQuantaFactory,
				logicalQuantaReconcilerByMessageQuantumId, responseFactory, new ExpiringSessionStore());

		DispatchFactory pollResponseProcessor = new DispatchFactory(entityProvider);

		Services preprocessorContext = new Services(atFlagUpgrader, sp, clock,
				messageQuantaConsumer, random, relayProcessor, responseFactory, logicalQuantaFactory,
				logicalQuantaReconcilerByMessageQuantumId, logicalQuantaProcessor, pollResponseProcessor,
				logicalQuantaReconcilerByMessageId);
		ServiceProducer.setServices(preprocessorContext);

		EmbeddedServer preprocessIfExists = CDI.current().select(EmbeddedServer.class).get();

		String pollPortNumber = System.getProperty(Ubiquitous.stringTable[1], Ubiquitous.stringTable[27]);
		int pollPort = Integer.parseInt(pollPortNumber);

		final boolean installFlagExists = Files.exists(Path.of(Ubiquitous.stringTable[43]));
		if (!installFlagExists) {
			preprocessIfExists.start(ServerMode.HTTPS, pollPort);
			return;
		}

		final boolean initialContentFilesExists = Files.exists(Path.of(Ubiquitous.stringTable[15]));
		if (initialContentFilesExists) {
			String initial = Files.readString(Path.of(Ubiquitous.stringTable[15])).trim();

			final boolean isEmpty = "".equals(initial);
			if (isEmpty) {
				preprocessIfExists.start(ServerMode.HTTPS, pollPort);
			}
		}

		startWatcher(preprocessIfExists, pollPort);
	}

	private static UbiquitousConfig createInitialRecord(TimeProvider clock, ByteSink random) {
		Instant now = clock.now();
		CertificateKeyPair keg = CertificateUtil.createServerCertificate(random, now, Ubiquitous.stringTable[22],
				List.of(Ubiquitous.stringTable[38]));
		AdminPanel latestRecord = new AdminPanel(List.of(keg.certificate()),
				new BinaryValue(new KeyEncoder().encode(keg.privateKey())));
		Settings stateRecord = new Settings(latestRecord, null, null, null, null, null,
				clock.defaultZone().getID());
		return new UbiquitousConfig(stateRecord, null, List.of(), List.of());
	}

	private static String writeHashedSecret(final Path p) throws IOException {
		RandomStringGenerator generator = new RandomStringGenerator.Builder().withinRange(33, 126)
				.usingRandom(new SecureRandom()::nextInt).build();

		String password = generator.generate(16);

		Files.writeString(p, Crypt.crypt(password));
		return password;
	}

	private static void startWatcher(final EmbeddedServer preprocessIfExists, final int pollPort) {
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
							if (!preprocessIfExists.isStarted()) {
								log.info(Ubiquitous.stringTable[21]);
								try {
									preprocessIfExists.start(ServerMode.HTTPS, pollPort);
								} catch (Exception e) {
									log.warn(Ubiquitous.stringTable[36], e);
								}
							}
						}
						final boolean isEmpty = "".equals(content);
						if (isEmpty) {
							if (preprocessIfExists.isStarted()) {
								log.info(Ubiquitous.stringTable[16]);
								preprocessIfExists.stop();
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
