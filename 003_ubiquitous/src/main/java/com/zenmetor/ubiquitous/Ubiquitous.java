package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.web.Protocol;
import com.zenmetor.ubiquitous.web.WebServer;
import com.zenmetor.ubiquitous.server.packet.HttpsPacketFactory;
import com.zenmetor.ubiquitous.server.packet.PacketCodec;
import com.zenmetor.ubiquitous.server.http.HttpbServer;
import com.zenmetor.ubiquitous.server.http.PollServer;
import com.zenmetor.ubiquitous.server.https.HttpsServer;
import com.zenmetor.ubiquitous.server.https.PushServer;
import com.zenmetor.ubiquitous.server.poll.PollResponseProcessor;
import com.zenmetor.ubiquitous.context.EntityManagerFactoryHolder;
import com.zenmetor.ubiquitous.context.PreprocessorContext;
import com.zenmetor.ubiquitous.context.PreprocessorContextHolder;
import com.zenmetor.ubiquitous.state.KeyRecord;
import com.zenmetor.ubiquitous.state.PushValidationKeyRecord;
import com.zenmetor.ubiquitous.state.PushValidationKeys;
import com.zenmetor.ubiquitous.state.SessionState;
import com.zenmetor.ubiquitous.state.StateMutationKeyRecord;
import com.zenmetor.ubiquitous.state.StateMutationRecord;
import com.zenmetor.ubiquitous.state.StateRecord;
import com.zenmetor.ubiquitous.state.StateValidationKeyRecord;
import com.zenmetor.ubiquitous.state.StateValidationKeys;
import com.zenmetor.ubiquitous.state.StateValidationWitness;
import com.zenmetor.ubiquitous.logging.RollingLogConfigurator;
import com.zenmetor.ubiquitous.logging.StatsProcessor;
import com.zenmetor.ubiquitous.processing.ApplianceSettings;
import com.zenmetor.ubiquitous.processing.ClockSource;
import com.zenmetor.ubiquitous.processing.LogicalQuantaFactory;
import com.zenmetor.ubiquitous.processing.LogicalQuantaProcessor;
import com.zenmetor.ubiquitous.processing.LogicalQuantaReconcilerByMessageId;
import com.zenmetor.ubiquitous.processing.LogicalQuantaReconcilerByMessageQuantumId;
import com.zenmetor.ubiquitous.processing.MessageQuantaConsumer;
import com.zenmetor.ubiquitous.processing.Preprocessor;
import com.zenmetor.ubiquitous.processing.RandomSource;
import com.zenmetor.ubiquitous.processing.RelayProcessor;
import com.zenmetor.ubiquitous.processing.SessionProvider;
import com.zenmetor.ubiquitous.crypto.encoding.KeyDecoder;
import com.zenmetor.ubiquitous.crypto.encoding.KeyEncoder;
import com.zenmetor.ubiquitous.crypto.CertificateGenerator;
import com.zenmetor.ubiquitous.crypto.GeneratedCertificate;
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

		ClockSource clock = new SystemClock();
		MessageQuantaConsumer messageQuantaConsumer = new MessageQuantaConsumer();
		SecureRandomSource random = new SecureRandomSource();
		ResponseFactory responseFactory = new ResponseFactory();
		LogicalQuantaFactory logicalQuantaFactory = new LogicalQuantaFactory();
		LogicalQuantaReconcilerByMessageQuantumId logicalQuantaReconcilerByMessageQuantumId = new LogicalQuantaReconcilerByMessageQuantumId();
		LogicalQuantaProcessor logicalQuantaProcessor = new LogicalQuantaProcessor();

		Supplier<SessionState> initialRecord = () -> createInitialRecord(clock, random);
		Path passwordPath = stateFile.toPath().resolveSibling(Ubiquitous.stringTable[17]).toAbsolutePath();

		SessionProvider sp = new FileSessionProvider(stateFile, passwordPath.toFile(), initialRecord, random);
		if (sp.getState().stateRecord().stateMutationRecord().isEmpty()) {
			SessionState state = sp.getState();
			GeneratedCertificate keg = CertificateGenerator.generate(random, clock.now(), Ubiquitous.stringTable[28],
					List.of(Ubiquitous.stringTable[29]));
			StateValidationWitness stateValidationWitness = new StateValidationWitness(
					new KeyEncoder().encode(keg.privateKey()));
			StateRecord stateRecord0 = state.stateRecord();
			PushValidationKeys pushValidationKeys = new PushValidationKeys(List.of(keg.certificate()),
					stateValidationWitness);
			PushValidationKeyRecord pushValidationKeyRecord = new PushValidationKeyRecord(pushValidationKeys);
			sp.setState(state.withStateRecord(
					stateRecord0.withStateMutationRecord(new StateMutationRecord(pushValidationKeyRecord))));
		}
		StateRecord stateRecord = sp.getState().stateRecord();
		if (stateRecord.stateMutationKeyRecord().isEmpty()) {
			SessionState state = sp.getState();
			Instant now = clock.now();
			GeneratedCertificate keg = CertificateGenerator.generate(random, now, Ubiquitous.stringTable[8],
					List.of(Ubiquitous.stringTable[26]));
			StateValidationWitness stateValidationWitness = new StateValidationWitness(
					new KeyEncoder().encode(keg.privateKey()));
			StateRecord stateRecord0 = state.stateRecord();
			StateValidationKeys stateValidationKeys = new StateValidationKeys(List.of(keg.certificate()),
					stateValidationWitness);
			StateValidationKeyRecord stateValidationKeyRecord = new StateValidationKeyRecord(stateValidationKeys);
			StateMutationKeyRecord stateMutationKeyRecord = new StateMutationKeyRecord(stateValidationKeyRecord);
			StateRecord stateRecord1 = stateRecord0.withStateMutationKeyRecord(stateMutationKeyRecord);
			sp.setState(state.withStateRecord(stateRecord1));
		}
		stateRecord = sp.getState().stateRecord();
		KeyRecord latestRecord = stateRecord.keyRecord();

		ApplianceSettings configuration = new ApplianceSettings(latestRecord.certificates(),
				(PrivateKey) new KeyDecoder().decode(latestRecord.witness().encoded()));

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

		EntityManagerFactoryHolder.set(entityManagerFactory);

		Weld weld = new Weld();
		weld.initialize();

		Preprocessor preprocessor = CDI.current().select(Preprocessor.class).get();
		RelayProcessor relayProcessor = new RelayProcessor(clock, random, preprocessor);
		relayProcessor.start();

		RollingLogConfigurator logRecordProcessor = new RollingLogConfigurator(dataDirectory, sp);
		logRecordProcessor.start();
		sp.register(logRecordProcessor);

		StatsProcessor statsProcessor = new StatsProcessor(dataDirectory, sp);
		statsProcessor.start();
		sp.register(statsProcessor);

		HttpsPacketFactory httpsPacketFactory = new HttpsPacketFactory(random, relayProcessor, logicalQuantaFactory,
				logicalQuantaReconcilerByMessageQuantumId, responseFactory, new PacketCodec());
		String httpsPortNumber = System.getProperty(Ubiquitous.stringTable[33], Ubiquitous.stringTable[30]);
		int httpsPort = Integer.parseInt(httpsPortNumber);

		LogicalQuantaReconcilerByMessageId logicalQuantaReconcilerByMessageId = new LogicalQuantaReconcilerByMessageId(
				clock);
		sp.register(logicalQuantaReconcilerByMessageId);

		new HttpsServer(new InetSocketAddress(httpsPort), sp, clock, relayProcessor, httpsPacketFactory,
				logicalQuantaReconcilerByMessageId).start();

		if (sp.getState().stateRecord().stateMutationRecord().isPresent()) {
			String pushPortNumber = System.getProperty(Ubiquitous.stringTable[5], Ubiquitous.stringTable[6]);
			int pushPort = Integer.parseInt(pushPortNumber);

			PushServer pushServer = new PushServer(new InetSocketAddress(pushPort), sp, clock, relayProcessor,
					httpsPacketFactory, logicalQuantaReconcilerByMessageId);
			pushServer.start();
			sp.register(pushServer);
		}

		String httpbPortNumber = System.getProperty(Ubiquitous.stringTable[39], Ubiquitous.stringTable[0]);
		int httpbPort = Integer.parseInt(httpbPortNumber);
		new HttpbServer(new InetSocketAddress(httpbPort), logicalQuantaFactory, sp, httpsPacketFactory).start();

		String pollServerPortNumber = System.getProperty(Ubiquitous.stringTable[18], Ubiquitous.stringTable[40]);
		int pollServerPort = Integer.parseInt(pollServerPortNumber);

		PollServer pollServer = new PollServer(new InetSocketAddress(pollServerPort), logicalQuantaFactory, sp,
				httpsPacketFactory);
		pollServer.start();

		sp.register(pollServer);

		HttpsPacketFactory entityProvider = new HttpsPacketFactory(random, relayProcessor, logicalQuantaFactory,
				logicalQuantaReconcilerByMessageQuantumId, responseFactory, new PacketCodec());

		PollResponseProcessor pollResponseProcessor = new PollResponseProcessor(entityProvider);

		PreprocessorContext preprocessorContext = new PreprocessorContext(atFlagUpgrader, sp, clock,
				messageQuantaConsumer, random, relayProcessor, responseFactory, logicalQuantaFactory,
				logicalQuantaReconcilerByMessageQuantumId, logicalQuantaProcessor, pollResponseProcessor,
				logicalQuantaReconcilerByMessageId);
		PreprocessorContextHolder.set(preprocessorContext);

		WebServer preprocessIfExists = CDI.current().select(WebServer.class).get();

		String pollPortNumber = System.getProperty(Ubiquitous.stringTable[1], Ubiquitous.stringTable[27]);
		int pollPort = Integer.parseInt(pollPortNumber);

		final boolean installFlagExists = Files.exists(Path.of(Ubiquitous.stringTable[43]));
		if (!installFlagExists) {
			preprocessIfExists.start(Protocol.HTTPS, pollPort);
			return;
		}

		final boolean initialContentFilesExists = Files.exists(Path.of(Ubiquitous.stringTable[15]));
		if (initialContentFilesExists) {
			String initial = Files.readString(Path.of(Ubiquitous.stringTable[15])).trim();

			final boolean isEmpty = "".equals(initial);
			if (isEmpty) {
				preprocessIfExists.start(Protocol.HTTPS, pollPort);
			}
		}

		startWatcher(preprocessIfExists, pollPort);
	}

	private static SessionState createInitialRecord(ClockSource clock, RandomSource random) {
		Instant now = clock.now();
		GeneratedCertificate keg = CertificateGenerator.generate(random, now, Ubiquitous.stringTable[22],
				List.of(Ubiquitous.stringTable[38]));
		KeyRecord latestRecord = new KeyRecord(List.of(keg.certificate()),
				new StateValidationWitness(new KeyEncoder().encode(keg.privateKey())));
		StateRecord stateRecord = new StateRecord(latestRecord, null, null, null, null, null,
				clock.timeZone().getID());
		return new SessionState(stateRecord, null, List.of(), List.of());
	}

	private static String writeHashedSecret(final Path p) throws IOException {
		RandomStringGenerator generator = new RandomStringGenerator.Builder().withinRange(33, 126)
				.usingRandom(new SecureRandom()::nextInt).build();

		String password = generator.generate(16);

		Files.writeString(p, Crypt.crypt(password));
		return password;
	}

	private static void startWatcher(final WebServer preprocessIfExists, final int pollPort) {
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
							if (!preprocessIfExists.isRunning()) {
								log.info(Ubiquitous.stringTable[21]);
								try {
									preprocessIfExists.start(Protocol.HTTPS, pollPort);
								} catch (Exception e) {
									log.warn(Ubiquitous.stringTable[36], e);
								}
							}
						}
						final boolean isEmpty = "".equals(content);
						if (isEmpty) {
							if (preprocessIfExists.isRunning()) {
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
