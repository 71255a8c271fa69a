// Stand-in for the aaa4j RADIUS server API (org.aaa4j.radius.server), which no registry serves at the version the code calls.
package org.aaa4j.radius.server.servers;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.PacketCodec;
import org.aaa4j.radius.server.DeduplicationCache;
import org.aaa4j.radius.server.RadiusServer;

/** RADIUS over TLS: each connection carries RADIUS packets back to back, framed by their own length field. */
public final class TlsRadiusServer implements RadiusServer {
    public interface Handler {
        /** Whether to go on with a connection from this client. */
        boolean handleClient(InetSocketAddress clientAddress);

        void handleClientDisconnect(InetSocketAddress clientAddress);

        /** The shared secret for the packets of this TLS session, or null to close it. */
        byte[] handleTlsSession(InetSocketAddress clientAddress, SSLSession tlsSession);

        /** The answer, or null to send none. */
        Packet handlePacket(InetSocketAddress clientAddress, SSLSession tlsSession, Packet requestPacket);

        void handleException(Throwable throwable);
    }

    private static final int HEADER_LENGTH = 20;
    private static final int MAX_PACKET_LENGTH = 4096;

    private final InetSocketAddress bindAddress;
    private final PacketCodec packetCodec;
    private final Supplier<DeduplicationCache> deduplicationCacheSupplier;
    private final Handler handler;
    private final Executor executor;
    private final SSLContext sslContext;
    private final SSLParameters sslParameters;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private SSLServerSocket serverSocket;
    private Thread acceptor;

    private TlsRadiusServer(final Builder builder) {
        bindAddress = builder.bindAddress;
        packetCodec = new PacketCodec(builder.dictionary);
        deduplicationCacheSupplier = builder.deduplicationCacheSupplier;
        handler = builder.handler;
        executor = builder.executor;
        sslContext = builder.sslContext;
        sslParameters = builder.sslParameters;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public synchronized void start() {
        final SSLServerSocket serverSocket;
        try {
            serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            serverSocket.setSSLParameters(sslParameters);
            serverSocket.bind(bindAddress);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        this.serverSocket = serverSocket;
        acceptor = Thread.ofPlatform().start(() -> accept(serverSocket));
    }

    @Override
    public synchronized void stop() throws InterruptedException {
        close(serverSocket);
        connections.forEach(this::close);
        acceptor.join();
    }

    @Override
    public synchronized boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    private void accept(final SSLServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            final SSLSocket socket;
            try {
                socket = (SSLSocket) serverSocket.accept();
            } catch (final IOException e) {
                if (!serverSocket.isClosed()) {
                    handler.handleException(e);
                }
                continue;
            }
            try {
                executor.execute(() -> serve(socket));
            } catch (final RejectedExecutionException e) {
                handler.handleException(e);
                close(socket);
            }
        }
    }

    private void serve(final SSLSocket socket) {
        final InetSocketAddress client = (InetSocketAddress) socket.getRemoteSocketAddress();
        try (socket) {
            if (!handler.handleClient(client)) {
                return;
            }
            connections.add(socket);
            try {
                socket.startHandshake();
                final SSLSession session = socket.getSession();
                final byte[] secret = handler.handleTlsSession(client, session);
                if (secret != null) {
                    receive(socket, client, session, secret);
                }
            } finally {
                connections.remove(socket);
                handler.handleClientDisconnect(client);
            }
        } catch (final EOFException | SocketException e) {
            // the client closed the connection, or stop() did
        } catch (final Exception e) {
            handler.handleException(e);
        }
    }

    private void receive(final SSLSocket socket, final InetSocketAddress client, final SSLSession session, final byte[] secret) throws IOException {
        final DeduplicationCache cache = deduplicationCacheSupplier.get();
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        final OutputStream out = socket.getOutputStream();
        while (true) {
            final byte[] header = new byte[4];
            in.readFully(header);
            final int length = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
            if (length < HEADER_LENGTH || length > MAX_PACKET_LENGTH) {
                throw new IOException("Invalid RADIUS packet length " + length + " from " + client);
            }
            final byte[] request = Arrays.copyOf(header, length);
            in.readFully(request, header.length, length - header.length);
            try {
                executor.execute(() -> answer(cache, client, session, secret, request, out));
            } catch (final RejectedExecutionException e) {
                handler.handleException(e);
            }
        }
    }

    private void answer(final DeduplicationCache cache, final InetSocketAddress client, final SSLSession session, final byte[] secret, final byte[] request, final OutputStream out) {
        try {
            final byte[] response = UdpRadiusServer.respond(packetCodec, cache, client, request, secret, packet -> handler.handlePacket(client, session, packet));
            if (response != null) {
                synchronized (out) {
                    out.write(response);
                    out.flush();
                }
            }
        } catch (final Exception e) {
            handler.handleException(e);
        }
    }

    private void close(final Closeable socket) {
        try {
            socket.close();
        } catch (final IOException e) {
            handler.handleException(e);
        }
    }

    public static final class Builder {
        private InetSocketAddress bindAddress;
        private Dictionary dictionary;
        private Supplier<DeduplicationCache> deduplicationCacheSupplier;
        private Handler handler;
        private Executor executor;
        private SSLContext sslContext;
        private SSLParameters sslParameters;

        public Builder bindAddress(final InetSocketAddress bindAddress) {
            this.bindAddress = bindAddress;
            return this;
        }

        public Builder dictionary(final Dictionary dictionary) {
            this.dictionary = dictionary;
            return this;
        }

        public Builder deduplicationCacheSupplier(final Supplier<DeduplicationCache> deduplicationCacheSupplier) {
            this.deduplicationCacheSupplier = deduplicationCacheSupplier;
            return this;
        }

        public Builder handler(final Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder executor(final Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder sslContext(final SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        public Builder sslParameters(final SSLParameters sslParameters) {
            this.sslParameters = sslParameters;
            return this;
        }

        public TlsRadiusServer build() {
            return new TlsRadiusServer(this);
        }
    }
}
