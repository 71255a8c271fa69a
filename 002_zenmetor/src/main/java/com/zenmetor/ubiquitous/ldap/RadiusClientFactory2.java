/*
 * Builds aaa4j RADIUS clients from a ClientConfig, choosing TLS or UDP by the transport's runtime
 * type. For TLS it puts the identity's certificate chain and decoded private key into an in-memory
 * keystore, builds trust from system roots and/or configured certificates, and wraps both in an
 * SSLContext. For UDP it uses the configured shared secret with a fixed retransmission strategy.
 * The static initializer builds a four-entry string table that supplies the keystore type, the
 * SSLContext protocol, the key alias and the TLS shared secret, along with a dictionary, timeout
 * and retransmission strategy shared by all clients.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.TlsTransport;
import com.zenmetor.ubiquitous.config.UdpTransport;
import com.zenmetor.ubiquitous.keys.CertificateStores;
import com.zenmetor.ubiquitous.keys.PrivateKeyDecoder;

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

public class RadiusClientFactory2 implements RadiusClientFactory {

  private static final String[] strings;
  
  private static final byte[] secret;

  private static final Dictionary dictionary;

  private static final Duration timeout;

  private static final RetransmissionStrategy retransmissionStrategy;

  static {
    // Decodes the string table: each segment is prefixed by its length, and a second block
    // with its own mask follows the first one.
    final String[] decoded = new String[4];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int segmentLength = 3;
    int offset = -1;
    int mask = 125;
    boolean secondBlock = false;

    // Each pass decodes the segment starting at offset and stores it. The character just after a
    // segment gives the next segment's length, and the offset++ at the top of the loop steps past
    // that length character. decoded has four slots, so a fifth segment would throw
    // ArrayIndexOutOfBoundsException.
    while (true) {
      offset++;
      final char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
      int index = 0;
      do {
        final int key;
        // The key depends on the character's position within its segment modulo 7 and is combined
        // with the current block's mask.
        switch (index % 7) {
          case 0: key = 66; break;
          case 1: key = 116; break;
          case 2: key = 40; break;
          case 3: key = 73; break;
          case 4: key = 101; break;
          case 5: key = 97; break;
          default: key = 55; break;
        }
        chars[index] = (char) (chars[index] ^ (mask ^ key));
        index++;
      } while (index < chars.length);

      decoded[count++] = new String(chars).intern();

      offset += segmentLength;
      if (offset < dataLength) {
        segmentLength = data.charAt(offset);
        continue;
      }
      // The loop ends only after the second block is used up; finishing the first block resets
      // offset, length and mask for the second.
      if (secondBlock) {
        break;
      }
      data = "";
      dataLength = data.length();
      segmentLength = 6;
      offset = -1;
      mask = 39;
      secondBlock = true;
    }

    strings = decoded;
    // The TLS client's shared secret is the UTF-8 encoding of the fourth table entry, not the
    // configured secret that UDP uses.
    secret = strings[3].getBytes(StandardCharsets.UTF_8);
    // Combines the standard and FreeRADIUS attribute dictionaries so both attribute sets can be
    // encoded and decoded.
    dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
    timeout = Duration.ofSeconds(5);
    // Used only by UDP clients; it is built with a count of 3 and a 5-second duration. TLS clients
    // get the plain 5-second timeout instead.
    retransmissionStrategy = new IntervalRetransmissionStrategy(3, Duration.ofSeconds(5));
  }
  
  @Override
  public RadiusClient createClient(final ClientConfig config) {
    final RadiusClient client;

    switch (config.getTransport()) {
      case final TlsTransport c -> {
        try {
          final Certificate[] certificates = c.getIdentity().getCertificates().toArray(new Certificate[0]);
          final PrivateKeyDecoder decoder = new PrivateKeyDecoder();
          // Only the bytes from copyBytes are passed to the decoder, so the stored key object is
          // not handed over.
          final PrivateKey key = decoder.decode(c.getIdentity().getPrivateKey().copyBytes());

          final KeyStore store = KeyStore.getInstance(strings[0]);
          // Loading with null stream and password creates an empty keystore that holds only the
          // entry added next.
          store.load(null, null);
          // The empty key password must match the one given to keyManager.init, or key retrieval
          // fails.
          store.setKeyEntry(strings[2], key, new char[0], certificates);

          final KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
          keyManager.init(store, new char[0]);

          final TrustManagerFactory trustFactory = buildTrustManagerFactory(c.getTrust().includeSystemRoots(),
              c.getTrust().getCertificates());

          final SSLContext sslContext = SSLContext.getInstance(strings[1]);
          sslContext.init(keyManager.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());

          // Uses the context's default protocols and cipher suites without narrowing them.
          final SSLParameters params = sslContext.getDefaultSSLParameters();

          client = TlsRadiusClient.newBuilder()
              .secret(secret)
              .address(new InetSocketAddress(config.getHost(), config.getPort()))
              .dictionary(dictionary)
              .timeout(timeout)
              .sslContext(sslContext)
              .sslParameters(params)
              .build();
        }
        catch (final GeneralSecurityException | IOException e) {
          // Checked key, certificate and I/O failures surface as an unchecked RuntimeException, so
          // createClient has no throws clause.
          throw new RuntimeException(e);
        }
      }
      case final UdpTransport c ->
          {
            // The UDP client gets a fresh copy of the configured secret and relies on the
            // retransmission strategy rather than a timeout.
            client = UdpRadiusClient.newBuilder()
                .secret(config.getSecret().copyBytes())
                .address(new InetSocketAddress(config.getHost(), config.getPort()))
                .dictionary(dictionary)
                .retransmissionStrategy(retransmissionStrategy)
                .build();
          }
    }

    return client;
  }

  /**
   * Collects trusted certificates into one keystore. Passing a null KeyStore to the system factory
   * loads the JDK's default trust store, whose accepted issuers are copied first. The configured
   * certificates are then added, and the combined list goes to CertificateStores.toKeyStore to
   * initialize the returned factory. With includeSystemRoots false, only the configured
   * certificates are added to the list.
   */
  private static TrustManagerFactory buildTrustManagerFactory(
      final boolean includeSystemRoots,
      final List<X509Certificate> customCertificates) throws GeneralSecurityException, IOException {

    final List<X509Certificate> trusted = new ArrayList<>();

    if (includeSystemRoots) {
      final TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      system.init((KeyStore) null);

      for (final TrustManager tm : system.getTrustManagers()) {
        if (tm instanceof final X509TrustManager x509) {
          trusted.addAll(Arrays.asList(x509.getAcceptedIssuers()));
        }
      }
    }

    trusted.addAll(customCertificates);

    final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    final KeyStore trustStore = CertificateStores.toKeyStore(trusted);
    factory.init(trustStore);

    return factory;
  }
}
