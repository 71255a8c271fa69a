/*
 * Runs a RADIUS-over-TLS server whose identity and trusted client certificates come from the
 * configuration store. Mutual TLS is required. The constructor reads the server certificate chain,
 * private key and per-endpoint client certificates, then builds the server. reload rebuilds it
 * only when any of the three changed, swapping it in place and keeping the running/stopped state.
 * start, stop and reload are synchronized on the instance, which guards the mutable server and the
 * remembered credentials. All servers built here share one static executor and dictionary.
 */
package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.TokenStore;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.core.Lifecycle;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.keys.PrivateKeyDecoder;
import com.zenmetor.ubiquitous.keys.CertificateStores;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.aaa4j.radius.server.RadiusServer;
import org.aaa4j.radius.server.servers.TlsRadiusServer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TlsRadiusService implements Lifecycle {
    private static final String[] messages;

    // Decodes the packed message table; must run before the fields below use it.
    static {
        final String[] strings = new String[8];
        final int count = unpack("", 26, 19, strings, 0);
        unpack("", 3, 46, strings, count);
        messages = strings;
    }

    private static final Logger log = LoggerFactory.getLogger(TlsRadiusService.class);
    private static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
    /**
     * Shared by every server this class builds, including ones rebuilt on reload. Because a
     * SynchronousQueue holds no tasks, each task needs a free thread, up to 64. Beyond that, the
     * executor's default policy rejects the task. Threads above the eight core ones end after one
     * idle second. Daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(
        8, 64, 1_000L, TimeUnit.MILLISECONDS,
        new SynchronousQueue<>(), new BasicThreadFactory.Builder().namingPattern(TlsRadiusService.messages[4]).daemon(true).build());
    private final InetSocketAddress address;
    private final ConfigurationStore configProvider;
    private final TimeProvider clock;
    private final EventService eventService;
    private final AuthenticatorFactory authenticatorFactory;
    private final TokenStore tokenStore;

    /**
     * These four fields are replaced together by reload. They are read and written only inside the
     * constructor or synchronized methods.
     */
    private RadiusServer server;
    private List<Certificate> certificates;
    private PrivateKey privateKey;
    private List<Certificate> trustedCertificates;

    public TlsRadiusService(final InetSocketAddress address, final ConfigurationStore configProvider, final TimeProvider clock, final EventService eventService, final AuthenticatorFactory authenticatorFactory, final TokenStore tokenStore) {
        try {
            this.address = address;
            this.configProvider = configProvider;
            this.clock = clock;
            this.eventService = eventService;
            this.authenticatorFactory = authenticatorFactory;
            this.tokenStore = tokenStore;

            final var config = configProvider.getConfig();
            // Absent RADIUS settings make orElseThrow throw NoSuchElementException, which the
            // catch below does not wrap.
            final var credentials = config.getSettings().getRadius().orElseThrow().getTls().getServer();
            final var certificates = credentials.getCertificates().stream().map(x -> (Certificate) x).toList();
            final var privateKey = new PrivateKeyDecoder().decode(credentials.getKey().asString());
            final var clientCertificates = extractCertificates(config);

            this.server = buildServer(certificates, privateKey, clientCertificates);
            this.certificates = certificates;
            this.privateKey = privateKey;
            trustedCertificates = clientCertificates;
        } catch (final GeneralSecurityException | IOException e) {
            throw new RuntimeException(messages[1], e);
        }
    }

    public synchronized void start() throws InterruptedException {
        log.info(messages[3], address.getAddress().getHostAddress(), address.getPort());
        server.start();
    }

    public synchronized void stop() throws InterruptedException {
        log.info(messages[0]);
        server.stop();
    }

    public synchronized void reload(final UbiquitousConfig config) {
        try {
            final var credentials = config.getSettings().getRadius().orElseThrow().getTls().getServer();
            final var certificates = credentials.getCertificates().stream().map(x -> (Certificate) x).toList();
            final var privateKey = new PrivateKeyDecoder().decode(credentials.getKey().asString());
            final var clientCertificates = extractCertificates(config);

            // Lists compare element by element in order, so the same certificates in a different
            // order still count as a change and trigger a rebuild.
            if (certificates.equals(this.certificates) && privateKey.equals(this.privateKey) && clientCertificates.equals(trustedCertificates)) {
                return;
            }

            // a server that is not running is rebuilt with the new credentials and stays stopped;
            // it is built before the old one stops, and the credentials are kept once it is in place
            final var rebuilt = buildServer(certificates, privateKey, clientCertificates);
            // If buildServer throws above, nothing has been touched yet: the old server keeps
            // running with the old credentials.
            final boolean running = server.isRunning();
            if (running) {
                server.stop();
            }
            server = rebuilt;
            if (running) {
                server.start();
            }

            // The credentials are recorded only after the swap and restart succeed. If start is
            // interrupted, the next reload with the same config sees a difference and rebuilds
            // again.
            this.certificates = certificates;
            this.privateKey = privateKey;
            trustedCertificates = clientCertificates;
        } catch (final InterruptedException | GeneralSecurityException | IOException e) {
            throw new RuntimeException(messages[2], e);
        }
    }

    private TlsRadiusServer buildServer(final List<Certificate> certificates, final PrivateKey privateKey, final List<Certificate> clientCertificates) throws GeneralSecurityException, IOException {
        final var chain = certificates.toArray(new Certificate[0]);
        final var messages = TlsRadiusService.messages;
        final var identity = KeyStore.getInstance(messages[6]);
        // Loading with nulls creates an empty in-memory store that can accept entries.
        identity.load(null, null);
        identity.setKeyEntry(messages[5], privateKey, new char[0], chain);
        final var identityManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key was stored with an empty password, and the factory must be opened with the same
        // one or it cannot recover the key.
        identityManager.init(identity, new char[0]);
        // Passing false limits trust to the configured client certificates, so JDK default
        // authorities cannot authenticate clients.
        final var trustManager = createTrustManagerFactory(false, clientCertificates);
        final var ssl = SSLContext.getInstance(messages[7]);
        ssl.init(identityManager.getKeyManagers(), trustManager.getTrustManagers(), new SecureRandom());
        final var parameters = ssl.getDefaultSSLParameters();
        // The handshake fails for any client that presents no certificate chained to the trusted
        // list.
        parameters.setNeedClientAuth(true);
        // Each build gets a fresh handler. The cache supplier lets the server create new
        // LoggingDeduplicationCache instances as it needs them.
        return TlsRadiusServer.newBuilder()
            .bindAddress(address)
            .dictionary(dictionary)
            .deduplicationCacheSupplier(LoggingDeduplicationCache::new)
            .handler(new TlsRadiusHandler(configProvider, clock, eventService, authenticatorFactory, tokenStore))
            .executor(executor)
            .sslContext(ssl)
            .sslParameters(parameters)
            .build();
    }

    private static List<Certificate> extractCertificates(final UbiquitousConfig config) {
        final var certificates = new ArrayList<Certificate>();

        // Endpoints without a TLS transport add nothing, and duplicates are kept. With no TLS
        // endpoints the list is empty, so no client can pass the required client authentication.
        for (final var c : config.getRadiusEndpoints()) {
            final var group = c.getClient().getTransports();
            if (group.getTls().isPresent()) {
                final var options = group.getTls().get().getEntries();
                for (final var opt : options) {
                    certificates.add(opt.getCertificate());
                }
            }
        }

        return certificates;
    }

    private static TrustManagerFactory createTrustManagerFactory(final boolean useDefault, final List<Certificate> clientCerts) throws GeneralSecurityException, IOException {
        final var trusted = new ArrayList<Certificate>();
        // When true, the issuers accepted by the JDK's default trust managers are merged in ahead
        // of the given certificates. This class always passes false.
        if (useDefault) {
            final var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);

            for (final var m : factory.getTrustManagers()) {
                if (m instanceof X509TrustManager) {
                    final var trustManager = (X509TrustManager) m;
                    trusted.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
                }
            }
        }
        trusted.addAll(clientCerts);

        final var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(CertificateStores.create(trusted));
        return trustManagerFactory;
    }

    // Splits a packed string into length-prefixed segments and decodes each one into the table.
    private static int unpack(final String packed, final int firstLength, final int key, final String[] into, int count) {
        // Same length-prefixed layout as in LoggingDeduplicationCache: each segment's length is
        // the character just before it, except the first, which comes from firstLength.
        int length = firstLength;
        int offset = -1;
        while (true) {
            offset++;
            into[count++] = decode(packed.substring(offset, offset + length), key);
            offset += length;
            if (offset >= packed.length()) {
                return count;
            }
            length = packed.charAt(offset);
        }
    }

    private static String decode(final String encoded, final int key) {
        final int[] masks = {70, 56, 27, 2, 17, 14, 48};
        final char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            // Each character is XORed with the call's key combined with a mask chosen by index mod
            // 7. The do-while requires at least one character.
            chars[index] ^= key ^ masks[index % 7];
        } while (++index < chars.length);
        return new String(chars).intern();
    }
}
