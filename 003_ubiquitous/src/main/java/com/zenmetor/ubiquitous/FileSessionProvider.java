/*
 * Keeps a configuration encrypted with a secret key, with the key and the configuration each
 * stored in a file and held in memory as the current values. The constructor loads the key or
 * makes 32 random bytes and saves them. It then decrypts the configuration file or writes the
 * supplied initial configuration; the key must be ready first because both reading and writing use
 * it. Reads and writes of the key and the configuration synchronize on this instance, and
 * listeners are told of a change only after the lock is released. Every file write goes to a
 * temporary file that is then moved over the target.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.EncryptedConfigReader;
import com.zenmetor.ubiquitous.config.EncryptedConfigWriter;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.ConfigurationListener;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

final class FileSessionProvider implements ConfigurationStore {

	private final Path configFile;
	private final Path secretFile;
	private final ByteSink random;
	/**
	 * Copy-on-write, so setConfig can walk the listeners outside the lock while other threads add
	 * or remove them.
	 */
	private final List<ConfigurationListener> listeners = new CopyOnWriteArrayList<>();
	private byte[] secret;
	private UbiquitousConfig config;

	FileSessionProvider(File configFile, File secretFile, Supplier<UbiquitousConfig> initialConfig, ByteSink random)
			throws IOException, ConfigurationException {
		this.configFile = configFile.toPath();
		this.secretFile = secretFile.toPath();
		this.random = random;
		if (Files.exists(this.secretFile)) {
			secret = Files.readAllBytes(this.secretFile);
		} else {
			secret = new byte[32];
			random.write(secret);
			writeAtomically(this.secretFile, secret);
		}
		if (Files.exists(this.configFile)) {
			try (InputStream in = Files.newInputStream(this.configFile)) {
				config = new EncryptedConfigReader(random, secret).readConfiguration(in);
			}
		} else {
			// write encrypts with the key set just above, and it sets config only after the file
			// is written.
			write(initialConfig.get());
		}
	}

	@Override
	public synchronized UbiquitousConfig getConfig() {
		return config;
	}

	@Override
	public void setConfig(UbiquitousConfig configuration) throws ConfigurationException {
		synchronized (this) {
			write(configuration);
		}
		// Runs after the lock is released. If write threw, no listener is called.
		for (ConfigurationListener listener : listeners) {
			listener.onConfigurationChanged(configuration);
		}
	}

	@Override
	public synchronized byte[] getSecret() {
		return secret.clone();
	}

	@Override
	public synchronized void setSecret(byte[] secret) {
		try {
			// The key file is replaced first. write reads this.secret, so the field must hold the
			// new key before the current configuration is re-encrypted with it.
			writeAtomically(secretFile, secret);
			this.secret = secret.clone();
			write(config);
		} catch (IOException | ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void addListener(ConfigurationListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ConfigurationListener listener) {
		listeners.remove(listener);
	}

	private void write(UbiquitousConfig configuration) throws ConfigurationException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new EncryptedConfigWriter(random, secret).writeConfiguration(configuration, out);
		try {
			writeAtomically(configFile, out.toByteArray());
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
		// Set only after the file write succeeds, so a failed write keeps the previous
		// configuration in memory.
		config = configuration;
	}

	private static void writeAtomically(Path file, byte[] bytes) throws IOException {
		// Created in the target's own directory so the move below stays on one file system, with
		// the target's name as prefix and the default suffix.
		Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), file.getFileName().toString(), null);
		Files.write(temp, bytes);
		Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}
}
