package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.TlsConfig;
import com.zenmetor.ubiquitous.config.UdpConfig;
import com.zenmetor.ubiquitous.keyloader.CertificateStores;
import com.zenmetor.ubiquitous.keyloader.PemKeyReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.aaa4j.radius.client.IntervalRetransmissionStrategy;
import org.aaa4j.radius.client.RadiusClient;
import org.aaa4j.radius.client.RetransmissionStrategy;
import org.aaa4j.radius.client.clients.TlsRadiusClient;
import org.aaa4j.radius.client.clients.UdpRadiusClient;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;

public class DefaultRadiusClientFactory implements RadiusClientFactory {

    private static final byte[] secret;

    private static final Dictionary dictionary;

    private static final Duration timeout;

    private static final RetransmissionStrategy retransmission;

    private static final String[] strings;

    static {
        // Decodes the encoded string table chunk by chunk
        String[] values = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 52;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            values[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 60;
            lastBlock = true;
        }
        strings = values;
        secret = strings[3].getBytes(StandardCharsets.UTF_8);
        dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
        timeout = Duration.ofSeconds(5);
        retransmission = new IntervalRetransmissionStrategy(3, Duration.ofSeconds(5));
    }

    public DefaultRadiusClientFactory() {
    }

    @Override
    public RadiusClient createClient(ClientConfig config) {
        switch (config.getNode()) {
            case TlsConfig tls -> {
                try {
                    Certificate[] certs = tls.getIdentity().getCertificates().toArray(new Certificate[0]);
                    byte[] keyBytes = tls.getIdentity().getKey().getContents();
                    PrivateKey key = (PrivateKey) (new PemKeyReader().read(keyBytes));
                    KeyStore keyStore = KeyStore.getInstance(strings[1]);
                    keyStore.load(null, null);
                    keyStore.setKeyEntry(strings[0], key, new char[0], certs);
                    KeyManagerFactory keyFactory = KeyManagerFactory
                            .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyFactory.init(keyStore, new char[0]);
                    TrustManagerFactory trustFactory = buildTrustFactory(tls.getTrust().isUseSystemTrust(),
                            tls.getTrust().getCertificates());
                    SSLContext sslContext = SSLContext.getInstance(strings[2]);
                    sslContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
                    SSLParameters sslParams = sslContext.getDefaultSSLParameters();
                    return TlsRadiusClient.newBuilder()
                            .secret(DefaultRadiusClientFactory.secret)
                            .address(new InetSocketAddress(config.getHost(), config.getPort()))
                            .dictionary(dictionary)
                            .timeout(timeout)
                            .sslContext(sslContext)
                            .sslParameters(sslParams)
                            .build();
                } catch (GeneralSecurityException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
            case UdpConfig udp -> {
                return UdpRadiusClient.newBuilder()
                        .secret(config.getSecret().getValue())
                        .address(new InetSocketAddress(config.getHost(), config.getPort()))
                        .dictionary(dictionary)
                        .retransmissionStrategy(retransmission)
                        .build();
            }
        }
    }

    private static TrustManagerFactory buildTrustFactory(boolean usePublic, List<X509Certificate> provided)
            throws GeneralSecurityException, IOException {
        List<Certificate> certs = new ArrayList<>();
        if (usePublic) {
            TrustManagerFactory defaultFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultFactory.init((KeyStore) null);
            for (TrustManager trustManager : defaultFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    X509Certificate[] issuers = x509TrustManager.getAcceptedIssuers();
                    certs.addAll(Arrays.asList(issuers));
                }
            }
        }
        certs.addAll(provided);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(CertificateStores.toKeyStore(certs));
        return factory;
    }
}
