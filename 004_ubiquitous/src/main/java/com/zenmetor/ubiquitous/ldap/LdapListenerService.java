package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.LdapSecurityConfiguration;
import com.zenmetor.ubiquitous.config.ServerConfiguration2;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.core.Lifecycle;
import com.zenmetor.ubiquitous.keys.PrivateKeyDecoder;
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

public final class LdapListenerService implements Lifecycle {

    private static final Logger log;
    private final InetSocketAddress address;
    private final LdapRequestHandler handler;

    private LDAPListener listener;
    private List<Certificate> certificates;
    private PrivateKey privateKey;

    private static final String[] messages;

    // String constants are stored masked and unpacked when the class is loaded
    static {
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u0003';
        int offset = -1;
        int key = 10;
        boolean lastBlock = false;
        while (true) {
            offset++;
            decoded[count++] = unmask(packed.substring(offset, offset + chunkLength), key);
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
            } else if (lastBlock) {
                break;
            } else {
                packed = "";
                packedLength = packed.length();
                chunkLength = '\u0003';
                offset = -1;
                key = 127;
                lastBlock = true;
            }
        }
        messages = decoded;
        log = LoggerFactory.getLogger(LdapListenerService.class);
    }

    private static String unmask(String masked, int key) {
        char[] chars = masked.toCharArray();
        int index = 0;
        do {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 74;
                    break;
                case 1:
                    salt = 19;
                    break;
                case 2:
                    salt = 25;
                    break;
                case 3:
                    salt = 119;
                    break;
                case 4:
                    salt = 55;
                    break;
                case 5:
                    salt = 84;
                    break;
                default:
                    salt = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public LdapListenerService(InetSocketAddress address, ReporterFactory clientFactory,
                               ConfigurationStore configProvider, AuthenticatorFactory accessPolicy) {
        this.address = address;
        this.handler = new LdapRequestHandler(clientFactory, configProvider, accessPolicy);
        try {
            // セキュリティキーを取得し、メモリ上に保存する
            LdapSecurityConfiguration ldapSecurity = configProvider.getConfig().getSettings().getLdap().orElseThrow();
            ServerConfiguration2 bundle = ldapSecurity.getTls().getServer();
            List<Certificate> certificates = bundle.getCertificates().stream().map(x -> (Certificate) x).toList();
            PrivateKey privateKey = new PrivateKeyDecoder().decode(bundle.getKey().asString());
            this.certificates = certificates;
            this.privateKey = privateKey;
            // リスナーを初期化
            LDAPListenerConfig config = new LDAPListenerConfig(address.getPort(), handler);
            config.setListenAddress(address.getAddress());
            config.setServerSocketFactory(buildSocketFactory(certificates, privateKey));
            this.listener = new LDAPListener(config);
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(messages[2], e);
        }
    }

    @Override
    public synchronized void start() throws IOException {
        log.info(messages[4], address.getAddress().getHostAddress(), address.getPort());
        listener.startListening();
    }

    @Override
    public synchronized void stop() throws Exception {
        log.info(messages[1]);
        listener.shutDown(true);
    }

    private static SSLServerSocketFactory buildSocketFactory(
            List<Certificate> certificates, PrivateKey privateKey)
            throws GeneralSecurityException, IOException {
        Certificate[] chain = certificates.toArray(new Certificate[0]);
        KeyStore keyStore = KeyStore.getInstance(messages[0]);
        keyStore.load(null, null);
        keyStore.setKeyEntry(messages[3], privateKey, new char[0], chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        SSLContext sslContext = SSLContext.getInstance(messages[5]);
        sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
        return sslContext.getServerSocketFactory();
    }

    @Override
    public synchronized void reload(UbiquitousConfig config) {
        try {
            LdapSecurityConfiguration ldapSecurity = config.getSettings().getLdap().orElseThrow();
            ServerConfiguration2 bundle = ldapSecurity.getTls().getServer();
            List<Certificate> incomingCertificates = bundle.getCertificates().stream().map(x -> (Certificate) x).toList();
            PrivateKey incomingPrivateKey = new PrivateKeyDecoder().decode(bundle.getKey().asString());
            if (incomingCertificates.equals(this.certificates) &&
                    incomingPrivateKey.equals(this.privateKey)) {
                return;
            }
            // A listener that is not running is rebuilt with the new keys and stays stopped;
            // its socket factory is built before the old one stops, and the keys are kept once it is in place
            LDAPListenerConfig listenerConfig = new LDAPListenerConfig(address.getPort(), handler);
            listenerConfig.setListenAddress(address.getAddress());
            listenerConfig.setServerSocketFactory(buildSocketFactory(incomingCertificates, incomingPrivateKey));
            final boolean running = listener.isAlive();
            if (running) {
                listener.shutDown(true);
            }
            this.listener = new LDAPListener(listenerConfig);
            if (running) {
                this.listener.startListening();
            }
            this.certificates = incomingCertificates;
            this.privateKey = incomingPrivateKey;
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(messages[6], e);
        }
    }
}
