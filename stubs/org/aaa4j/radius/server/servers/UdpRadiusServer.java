// Stand-in for the aaa4j RADIUS server API (org.aaa4j.radius.server), which no registry serves at the version the code calls.
package org.aaa4j.radius.server.servers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.PacketCodec;
import org.aaa4j.radius.core.packet.PacketCodecException;
import org.aaa4j.radius.server.DeduplicationCache;
import org.aaa4j.radius.server.RadiusServer;

public final class UdpRadiusServer implements RadiusServer {
    public interface Handler {
        /** The client's shared secret, or null to drop its datagrams. */
        byte[] handleClient(InetSocketAddress clientAddress);

        /** The answer, or null to send none. */
        Packet handlePacket(InetSocketAddress clientAddress, Packet requestPacket);

        void handleException(Throwable throwable);
    }

    private static final int MAX_PACKET_LENGTH = 4096;

    private final InetSocketAddress bindAddress;
    private final PacketCodec packetCodec;
    private final Supplier<DeduplicationCache> deduplicationCacheSupplier;
    private final Handler handler;
    private final Executor executor;
    private DatagramSocket socket;
    private Thread receiver;

    private UdpRadiusServer(final Builder builder) {
        bindAddress = builder.bindAddress;
        packetCodec = new PacketCodec(builder.dictionary);
        deduplicationCacheSupplier = builder.deduplicationCacheSupplier;
        handler = builder.handler;
        executor = builder.executor;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public synchronized void start() {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(bindAddress);
        } catch (final SocketException e) {
            throw new UncheckedIOException(e);
        }
        final DeduplicationCache cache = deduplicationCacheSupplier.get();
        this.socket = socket;
        receiver = Thread.ofPlatform().start(() -> receive(socket, cache));
    }

    @Override
    public synchronized void stop() throws InterruptedException {
        socket.close();
        receiver.join();
    }

    @Override
    public synchronized boolean isRunning() {
        return socket != null && !socket.isClosed();
    }

    private void receive(final DatagramSocket socket, final DeduplicationCache cache) {
        final byte[] buffer = new byte[MAX_PACKET_LENGTH];
        while (!socket.isClosed()) {
            final DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (final IOException e) {
                if (!socket.isClosed()) {
                    handler.handleException(e);
                }
                continue;
            }
            final byte[] request = Arrays.copyOfRange(datagram.getData(), datagram.getOffset(), datagram.getOffset() + datagram.getLength());
            final InetSocketAddress client = (InetSocketAddress) datagram.getSocketAddress();
            try {
                executor.execute(() -> answer(socket, cache, client, request));
            } catch (final RejectedExecutionException e) {
                handler.handleException(e);
            }
        }
    }

    private void answer(final DatagramSocket socket, final DeduplicationCache cache, final InetSocketAddress client, final byte[] request) {
        try {
            final byte[] secret = handler.handleClient(client);
            if (secret == null) {
                return;
            }
            final byte[] response = respond(packetCodec, cache, client, request, secret, packet -> handler.handlePacket(client, packet));
            if (response != null) {
                socket.send(new DatagramPacket(response, response.length, client));
            }
        } catch (final Exception e) {
            handler.handleException(e);
        }
    }

    /** Decodes a request, answers a duplicate from the cache (or not at all while it is in progress), else asks the handler and caches its encoded answer. */
    static byte[] respond(final PacketCodec packetCodec, final DeduplicationCache cache, final InetSocketAddress client, final byte[] request, final byte[] secret, final UnaryOperator<Packet> handler) throws PacketCodecException {
        final Packet packet = packetCodec.decodeRequest(request, secret);
        final DeduplicationCache.Result result = cache.handleRequest(client, request);
        switch (result.getState()) {
            case IN_PROGRESS_REQUEST:
                return null;
            case CACHED_RESPONSE:
                return result.getResponsePacket();
            default:
                break;
        }
        try {
            final Packet answer = handler.apply(packet);
            if (answer == null) {
                cache.unhandleRequest(client, request);
                return null;
            }
            final Packet.ReceivedFields fields = packet.getReceivedFields();
            final byte[] response = packetCodec.encodeResponse(answer, secret, fields.getIdentifier(), fields.getAuthenticator());
            cache.handleResponse(client, request, response);
            return response;
        } catch (final RuntimeException | PacketCodecException e) {
            cache.unhandleRequest(client, request);
            throw e;
        }
    }

    public static final class Builder {
        private InetSocketAddress bindAddress;
        private Dictionary dictionary;
        private Supplier<DeduplicationCache> deduplicationCacheSupplier;
        private Handler handler;
        private Executor executor;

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

        public UdpRadiusServer build() {
            return new UdpRadiusServer(this);
        }
    }
}
