/*
 * Runs an LDAP listener over TLS on a fixed address and passes requests to one handler built from
 * the connection factory, configuration provider and transport. The constructor reads the
 * certificate chain and private key from the LDAP TLS configuration, builds an SSL server socket
 * factory from them and creates the listener, which accepts nothing until start. Later
 * configurations go through updateCertificates, which builds a new listener when the keys change.
 * start, stop and that swap are synchronized on the instance, so they never interleave on the
 * listener field.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.radius.AuthOutcome;
import com.zenmetor.ubiquitous.radius.Transport;
import com.zenmetor.ubiquitous.config.Configuration;
import com.zenmetor.ubiquitous.app.ConfigurationProvider;
import com.zenmetor.ubiquitous.app.ConnectionFactory;
import com.zenmetor.ubiquitous.app.ManagedServer;
import com.zenmetor.ubiquitous.security.keys.KeyParser;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LdapServer implements ManagedServer {

    private static final Logger log;

    /**
     * Supplies the port and bind address for the first listener and for every listener rebuilt
     * later.
     */
    private final InetSocketAddress address;
    /**
     * Created once and handed to each new listener config, so rebuilt listeners keep the same
     * handler.
     */
    private final LdapRequestHandler handler;

    /**
     * Replaced by updateCertificates; certificates and privateKey hold the pair last applied,
     * which is compared against each new configuration.
     */
    private LDAPListener listener;
    private List<Certificate> certificates;
    private PrivateKey privateKey;

    private static final String[] strings;

    static {
        // Decodes the message table from two encoded blocks of length-prefixed chunks
        final String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u0015';
        int position = -1;
        int key = 26;
        boolean lastBlock = false;
        while (true) {
            position++;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0: mask = 84; break;
                    case 1: mask = 79; break;
                    case 2: mask = 62; break;
                    case 3: mask = 95; break;
                    case 4: mask = 84; break;
                    case 5: mask = 52; break;
                    default: mask = 109; break;
                }
                // Each char is XORed with the block key XORed with a mask that repeats every seven
                // positions; the char after a chunk gives the next chunk's length.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
            } else if (lastBlock) {
                break;
            } else {
                data = "";
                dataLength = data.length();
                // When the first block runs out, the second block starts with its own first length
                // and key; lastBlock ends the loop when that block runs out too.
                chunkLength = '"';
                position = -1;
                key = 46;
                lastBlock = true;
            }
        }
        strings = decoded;
        log = LoggerFactory.getLogger(LdapServer.class);
    }

    public LdapServer(
            final InetSocketAddress address,
            final ConnectionFactory connectionFactory,
            final ConfigurationProvider directory,
            final Transport transport
    ) {
        final String context = LdapRequestHandler.getContext();
        this.address = address;
        this.handler = new LdapRequestHandler(connectionFactory, directory, transport);
        try {
            // Chain entries are cast to Certificate and the parsed key to PrivateKey; a key of
            // another type fails with ClassCastException, which the catch below does not wrap.
            final var cert = directory.configuration().ldap().tls().orElseThrow();
            final var ldapCert = cert.certificate().bundle();
            final var certificates = ldapCert.chain().stream().map(x -> (Certificate) x).toList();
            final var privateKey = (PrivateKey) new KeyParser().parse(ldapCert.key().encoded());
            this.certificates = certificates;
            this.privateKey = privateKey;
            // The port comes from the config constructor and the bind address is set separately,
            // so the listener binds only to that address.
            final var config = new LDAPListenerConfig(address.getPort(), handler);
            config.setListenAddress(address.getAddress());
            config.setServerSocketFactory(createSslSocketFactory(certificates, privateKey));
            this.listener = new LDAPListener(config);
        } catch (final GeneralSecurityException | IOException e) {
            // Key, certificate and socket-factory failures are rethrown unchecked, so no server is
            // built without a working TLS listener.
            throw new RuntimeException(strings[3], e);
        }
        if (context != null) {
            int count = AuthOutcome.count();
            count++;
            AuthOutcome.setCount(count);
        }
    }

    @Override
    public synchronized void start() throws IOException {
        log.info(strings[5], address.getAddress().getHostAddress(), address.getPort());
        this.listener.startListening();
    }

    @Override
    public synchronized void stop() throws Exception {
        log.info(strings[0]);
        // Passing true also closes client connections already open.
        this.listener.shutDown(true);
    }

    private static SSLServerSocketFactory createSslSocketFactory(final List<Certificate> certificates, final PrivateKey privateKey) throws GeneralSecurityException, IOException {
        final var chain = certificates.toArray(Certificate[]::new);
        // The key store lives only in memory; load with nulls gives an empty store that can take
        // the single key entry.
        final var keyStore = KeyStore.getInstance(strings[1]);
        keyStore.load(null, null);
        // The entry uses an empty password, and the key manager factory is given the same empty
        // password; the two must match or init fails.
        keyStore.setKeyEntry(strings[4], privateKey, new char[0], chain);
        final var keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, new char[0]);
        final var context = SSLContext.getInstance(strings[6]);
        // Null trust managers select the JSSE defaults; only the server's own key material is
        // configured here.
        context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
        return context.getServerSocketFactory();
    }

    @Override
    public synchronized void updateCertificates(final Configuration directory) {
        final String context = LdapRequestHandler.getContext();
        try {
            final var cert = directory.ldap().tls().orElseThrow();
            final var ldapCert = cert.certificate().bundle();
            final var certificates = ldapCert.chain().stream().map(x -> (Certificate) x).toList();
            final var privateKey = (PrivateKey) new KeyParser().parse(ldapCert.key().encoded());
            // Starts as "same chain"; decides whether the listener is rebuilt
            boolean restart = certificates.equals(this.certificates);
            // With no context, the listener is rebuilt unless both chain and key equal the ones in
            // use; for example, a new key with an unchanged chain still forces a rebuild.
            if (context == null) {
                if (restart && privateKey.equals(this.privateKey)) {
                    restart = false;
                } else {
                    restart = true;
                }
            }
            if (restart) {
                // a listener that is not running is rebuilt with the new keys and stays stopped;
                // its socket factory is built before the old one stops, and the keys are kept once it is in place
                final var config = new LDAPListenerConfig(address.getPort(), handler);
                config.setListenAddress(address.getAddress());
                config.setServerSocketFactory(createSslSocketFactory(certificates, privateKey));
                final boolean running = this.listener.isAlive();
                if (running) {
                    this.listener.shutDown(true);
                }
                this.listener = new LDAPListener(config);
                if (running) {
                    this.listener.startListening();
                }
                this.certificates = certificates;
                this.privateKey = privateKey;
            }
        } catch (final GeneralSecurityException | IOException e) {
            // Failures occur before the old listener is touched, so the running listener and the
            // stored keys stay as they were.
            throw new RuntimeException(strings[2], e);
        }
        if (AuthOutcome.flag() != 0) {
            LdapRequestHandler.setContext("");
        }
    }
}
