/*
 * Runs an embedded Jetty server that serves static classpath content and a RESTEasy JAX-RS
 * application, either over plain HTTP or over TLS with HTTP/2 and HTTP/1.1 chosen by ALPN. start
 * first builds the connector for the chosen mode, then the servlet context, and then starts Jetty.
 * stop shuts Jetty down. In HTTPS mode the instance registers with the injected Appliance as a
 * certificate listener, so a new chain is loaded into the live SSL context without a restart.
 * Every public method synchronizes on the instance, and the started flag makes start and stop take
 * turns.
 */
package com.zenmetor.ubiquitous.admin;

import com.zenmetor.ubiquitous.a.c.ApiApplication;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.CertificateChain;
import com.zenmetor.ubiquitous.ldap.CertificateListener;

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
public class EmbeddedServer implements CertificateListener {

    @Inject
    private Appliance appliance;

    /**
     * Stays null until the first start, and is replaced on each later start.
     */
    private Server server;
    private boolean started = false;
    /**
     * Kept so that stop knows whether a listener was registered and must be removed.
     */
    private ServerMode mode;
    /**
     * Set only in HTTPS mode, and used by onCertificateChange to reload the TLS material.
     */
    private SslContextFactory sslFactory;

    /**
     * Builds an in-memory keystore that holds the chain's private key and certificates under one
     * alias, with empty passwords. The same store also serves as the trust store, and any checked
     * failure is rethrown unchecked.
     */
    private static void configureKeyStore(final SslContextFactory factory, final CertificateChain certificateChain) {
        try {
            final KeyStore keyStore = KeyStore.getInstance(strings[15]);
            // Loading with null sets up an empty store, and setKeyEntry would throw on a keystore
            // that was never loaded.
            keyStore.load(null);
            keyStore.setKeyEntry(strings[2], certificateChain.getPrivateKey(), new char[] {}, certificateChain.getCertificates().toArray(new Certificate[] {}));
            factory.setKeyStore(keyStore);
            factory.setKeyStorePassword("");

            factory.setTrustStore(keyStore);
            factory.setTrustStorePassword("");

            factory.setCertAlias(strings[16]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fails if the server is already running. started becomes true only after Jetty starts, so if
     * Jetty's start throws, start can be called again.
     */
    public synchronized void start(final ServerMode mode, int port) throws Exception {
        if (this.started) {
            throw new IllegalStateException(strings[8]);
        }
        this.server = new Server();
        this.mode = mode;
        switch (mode) {
            case HTTP:
                final ServerConnector httpConnector = new ServerConnector(server);
                httpConnector.setHost(strings[3]);
                httpConnector.setPort(port);
                server.addConnector(httpConnector);
                break;
            case HTTPS:
                this.sslFactory = new SslContextFactory.Server();
                // HTTPS needs a certificate chain. Without one this throws before any connector or
                // listener is set up.
                final CertificateChain certificateChain = appliance.getCertificateChain().orElseThrow(() -> {
                    return new IllegalStateException(strings[10]);
                });
                EmbeddedServer.configureKeyStore(sslFactory, certificateChain);
                final HttpConfiguration httpConfiguration = new HttpConfiguration();
                httpConfiguration.setSecureScheme(HttpScheme.HTTPS.asString());
                final SecureRequestCustomizer secureRequestCustomizer = new SecureRequestCustomizer();
                // With SNI neither required nor checked against the host, clients that connect by
                // IP or by a name the certificate lacks are still served.
                secureRequestCustomizer.setSniRequired(false);
                secureRequestCustomizer.setSniHostCheck(false);
                httpConfiguration.addCustomizer(secureRequestCustomizer);

                final HttpConnectionFactory http1 = new HttpConnectionFactory(httpConfiguration);
                final HTTP2ServerConnectionFactory http2 = new HTTP2ServerConnectionFactory(httpConfiguration);
                final ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
                // A client that doesn't negotiate ALPN falls back to HTTP/1.1.
                alpn.setDefaultProtocol(http1.getProtocol());

                final SslConnectionFactory ssl = new SslConnectionFactory((SslContextFactory.Server) sslFactory, alpn.getProtocol());
                // Order matters: TLS comes first and hands off to ALPN, which then picks HTTP/2 or
                // HTTP/1.1.
                final ServerConnector httpsConnector = new ServerConnector(server, ssl, alpn, http2, http1);
                httpsConnector.setHost(strings[7]);
                httpsConnector.setPort(port);
                server.addConnector(httpsConnector);
                // Registers only in HTTPS mode, where sslFactory exists for onCertificateChange to
                // use.
                appliance.addListener(this);
                break;

            // Any other mode adds no connector, so Jetty starts with no listening port.
            default:
                break;
        }

        final ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("");

        // requireNonNull fails fast with a NullPointerException when the classpath resource is
        // missing, before Jetty starts.
        final ServletHolder staticHolder = handler.addServlet(DefaultServlet.class, "");
        staticHolder.setInitParameter(strings[4], Objects.requireNonNull(EmbeddedServer.class
                .getClassLoader()
                .getResource(strings[13]))
                .toExternalForm());
        handler.setInitParameter(strings[14], strings[11]);
        final ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        // Sends 404 responses to the error page handler instead of Jetty's default error output.
        errorHandler.addErrorPage(404, "");
        handler.setErrorHandler(errorHandler);

        // The RESTEasy dispatcher is given ApiApplication as its JAX-RS application class and is
        // mapped under its own path in the same context.
        final HttpServletDispatcher dispatcher = new HttpServletDispatcher();
        final ServletHolder dispatcherHolder = new ServletHolder(dispatcher);
        dispatcherHolder.setInitParameter(strings[17], strings[0]);
        dispatcherHolder.setInitParameter(strings[9], ApiApplication.class.getName());
        dispatcherHolder.setInitParameter(strings[1], strings[6]);
        handler.addServlet(dispatcherHolder, strings[5]);

        server.setHandler(handler);
        server.start();

        this.started = true;
    }

    /**
     * Needs a prior start in HTTP or HTTPS mode, because otherwise there is no server or
     * connector. This is useful after starting on port 0 to learn the port that was bound.
     */
    public synchronized int getLocalPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * If Jetty's stop throws, started stays true and the listener stays registered.
     */
    public synchronized void stop() {
        if (!this.started) {
            throw new IllegalStateException(strings[12]);
        }
        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (mode == ServerMode.HTTPS) {
            appliance.removeListener(this);
        }

        this.started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Called by the Appliance while the HTTPS server is running. reload rebuilds the SSL context
     * from the new chain, so new connections use it and the server keeps running.
     */
    public synchronized void onCertificateChange(final CertificateChain certificateChain) {
        try {
            sslFactory.reload(factory -> {
                EmbeddedServer.configureKeyStore(factory, certificateChain);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Filled once by the static initializer below, and indexed by every method for hosts, paths,
     * aliases and parameter names.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table: length-prefixed segments, XOR-masked per character.
    static {
        final String[] decoded = new String[18];
        String encoded = "";
        int i = 0, n = encoded.length(), m = 4, k = -1, key = 124;
        boolean lastPart = false;
        while (true) {
            final char[] cc = encoded.substring(++k, k + m).toCharArray();
            int j = 0;
            do {
                cc[j] ^= (char) (key ^ switch (j % 7) {
                    case 0 -> 14;
                    case 1 -> 75;
                    case 2 -> 112;
                    case 3 -> 56;
                    case 4 -> 119;
                    case 5 -> 58;
                    default -> 110;
                });
            } while (++j < cc.length);

            decoded[i++] = new String(cc).intern();
            // After each segment, the character at the cursor gives the next segment's length.
            // When the first text runs out, the loop moves to the second text with another key and
            // stops once that one ends.
            if ((k += m) < n) {
                m = encoded.charAt(k);
                continue;
            }
            if (lastPart) {
                break;
            }

            encoded = "";
            n = encoded.length();
            m = 20;
            k = -1;
            key = 62;
            lastPart = true;
        }
        strings = decoded;
    }

}
