/*
 * Runs an embedded Jetty server that serves plain HTTP or HTTPS on a given port, with static
 * classpath resources through a DefaultServlet and a RESTEasy dispatcher bootstrapped with
 * ApiApplication. For HTTPS, start takes the current certificate from the injected
 * ApplianceSetupStatus, loads it into an in-memory keystore, and offers HTTP/2 and HTTP/1.1 over
 * TLS via ALPN. An HTTPS instance registers itself so that later certificates can arrive through
 * reload, and stop unregisters it. All public methods synchronize on the instance, and the started
 * flag rejects a second start or a stop before start.
 */
package com.zenmetor.ubiquitous.server;

import com.zenmetor.ubiquitous.a.c.ApiApplication;
import com.zenmetor.ubiquitous.appliance.ApplianceSetupStatus;
import com.zenmetor.ubiquitous.appliance.EmbeddedServer;
import com.zenmetor.ubiquitous.appliance.CertificateUpdate;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Objects;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee11.servlet.DefaultServlet;
import org.eclipse.jetty.ee11.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

@ApplicationScoped
public class JettyServer implements EmbeddedServer {

  @Inject
  private ApplianceSetupStatus serverRegistry;

  private Server server;
	private boolean started = false;
	/**
	 * Remembered so that stop unregisters only instances started as HTTPS.
	 */
	private ServerProtocol protocol;
	/**
	 * Set only by an HTTPS start, and kept so that reload can swap key material in the running
	 * connector; reload needs an HTTPS start first.
	 */
	private SslContextFactory sslContextFactory;
	/**
	 * Holds 18 entries filled once at class initialization; the methods refer to them by index.
	 */
	private static final String[] STRINGS;

	// Unpacks the encoded string table used throughout this class.
	static {
		final String[] strings = new String[18];
		// The first call fills from slot 0 and returns the next free slot, where the second call
		// continues.
		int count = unpack(strings, 0, "", 5, 12);
		unpack(strings, count, "", '"', 100);
		STRINGS = strings;
	}

	// Each segment is preceded by its length, except the first, whose length is passed in.
	private static int unpack(final String[] target, int count, final String data, int length, final int key) {
		// Index starts at -1 so the increment at the loop top lands on 0. After a segment of
		// length 3 at 0..2, the char at 3 gives the next length L, and the next segment is read
		// from 4 to 4+L.
		int index = -1;
		while (true) {
			index++;
			target[count++] = decode(data.substring(index, index + length), key);
			index += length;
			if (index >= data.length()) {
				return count;
			}
			length = data.charAt(index);
		}
	}

	/**
	 * XORs each char with key ^ mask, where the mask cycles through seven constants by position
	 * mod 7, and interns the result.
	 */
	private static String decode(final String part, final int key) {
		final char[] chars = part.toCharArray();
		int index = 0;
		do {
			final int mask;
			switch (index % 7) {
			case 0:
				mask = 40;
				break;
			case 1:
				mask = 10;
				break;
			case 2:
				mask = 103;
				break;
			case 3:
				mask = 14;
				break;
			case 4:
				mask = 118;
				break;
			case 5:
				mask = 67;
				break;
			default:
				mask = 47;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	@Override
	public synchronized void start(final ServerProtocol protocol, final int port) throws Exception {
		if (!started) {
			this.server = new Server();
		} else {
			throw new IllegalStateException(STRINGS[12]);
		}
		this.protocol = protocol;
		switch (protocol) {
		case HTTP:
			final ServerConnector connector = new ServerConnector(server);
			connector.setHost(STRINGS[6]);
			connector.setPort(port);
			server.addConnector(connector);
			break;
		case HTTPS:
			sslContextFactory = new SslContextFactory.Server();

			// With no certificate update available, an HTTPS start fails here before any connector
			// is added.
			final CertificateUpdate update = serverRegistry.findCertificateUpdate().orElseThrow(() -> {
			    return new IllegalStateException(STRINGS[16]);
			  });
			configureKeyStore(sslContextFactory, update);

			final HttpConfiguration config = new HttpConfiguration();
			config.setSecureScheme(HttpScheme.HTTPS.asString());
			final SecureRequestCustomizer secureRequestCustomizer = new SecureRequestCustomizer();
			// Turning off the SNI requirement and the host check lets clients connect by IP
			// address or by a name the certificate does not match.
			secureRequestCustomizer.setSniRequired(false);
			secureRequestCustomizer.setSniHostCheck(false);
			config.addCustomizer(secureRequestCustomizer);

			final HttpConnectionFactory httpFactory = new HttpConnectionFactory(config);
			final HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory(config);
			final ALPNServerConnectionFactory alpnFactory = new ALPNServerConnectionFactory();
			// Clients that negotiate no protocol through ALPN fall back to HTTP/1.1.
			alpnFactory.setDefaultProtocol(httpFactory.getProtocol());

			// TLS hands off to ALPN, which picks h2 or HTTP/1.1 from the factories that follow in
			// the connector.
			final SslConnectionFactory sslFactory = new SslConnectionFactory((SslContextFactory.Server) sslContextFactory, alpnFactory.getProtocol());
			final ServerConnector sslConnector = new ServerConnector(server, sslFactory, alpnFactory, http2Factory, httpFactory);
			sslConnector.setHost(STRINGS[11]);
			sslConnector.setPort(port);
			server.addConnector(sslConnector);
			serverRegistry.addServer(this);
			break;
		}
		final ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("");
		final ServletHolder defaultServlet = context.addServlet(DefaultServlet.class, "");
		// requireNonNull makes start throw if the classpath resource is missing.
		defaultServlet.setInitParameter(STRINGS[14], Objects.requireNonNull(JettyServer.class.getClassLoader().getResource(STRINGS[3])).toExternalForm());
		context.setInitParameter(STRINGS[2], STRINGS[0]);

		final ErrorPageErrorHandler errorPageErrorHandler = new ErrorPageErrorHandler();
		errorPageErrorHandler.addErrorPage(404, "");
		context.setErrorHandler(errorPageErrorHandler);

		final HttpServletDispatcher servletDispatcher = new HttpServletDispatcher();
		final ServletHolder servletHolder = new ServletHolder(servletDispatcher);
		servletHolder.setInitParameter(STRINGS[13], STRINGS[7]);
		servletHolder.setInitParameter(STRINGS[1], ApiApplication.class.getName());
		servletHolder.setInitParameter(STRINGS[17], STRINGS[8]);
		context.addServlet(servletHolder, STRINGS[5]);
		server.setHandler(context);
		server.start();
		// Set only after server.start succeeds, so a failed start leaves the flag false and start
		// can be called again.
		this.started = true;
	}

  /**
   * Builds an empty in-memory keystore, stores the private key with an empty password and its
   * certificate chain, and uses the same store as the trust store. Any checked failure is wrapped
   * in a RuntimeException. Both start and reload call it.
   */
  private static void configureKeyStore(SslContextFactory sslContextFactory, CertificateUpdate update) {
    try {
      final KeyStore keyStore = KeyStore.getInstance(STRINGS[15]);
      keyStore.load(null);
      keyStore.setKeyEntry(STRINGS[4], update.getPrivateKey(), new char[0], update.getCertificates().toArray(new Certificate[0]));
      sslContextFactory.setKeyStore(keyStore);
      sslContextFactory.setKeyStorePassword("");
      sslContextFactory.setTrustStore(keyStore);
      sslContextFactory.setTrustStorePassword("");
      sslContextFactory.setCertAlias(STRINGS[9]);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

	@Override
	public synchronized int getPort() {
		// Each start adds one connector, so index 0 is it, and getLocalPort gives the port
		// actually bound, which matters when port 0 was requested.
		return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public synchronized void stop() {
		if (!started) {
		  throw new IllegalStateException(STRINGS[10]);
		}
		try {
		  server.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (protocol == ServerProtocol.HTTPS) {
		  serverRegistry.removeServer(this);
		}
		// Clearing the flag lets a later start build a fresh Server.
		started = false;
	}

	@Override
	public synchronized boolean isStarted() {
		return started;
	}

  @Override
  public synchronized void reload(final CertificateUpdate update) {
    try {
      // Jetty runs the consumer and then rebuilds the SSL context, so new handshakes use the new
      // certificate without restarting the server.
      sslContextFactory.reload(factory -> {
        configureKeyStore(factory, update);
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
