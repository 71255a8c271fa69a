// Stand-in for the aaa4j RADIUS server API (org.aaa4j.radius.server), which no registry serves at the version the code calls.
package org.aaa4j.radius.server;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TimedDeduplicationCache implements DeduplicationCache {
    private record Key(InetSocketAddress address, ByteBuffer header) {
        Key(final InetSocketAddress address, final byte[] requestPacket) {
            this(address, ByteBuffer.wrap(Arrays.copyOf(requestPacket, 20)));
        }
    }

    private record Entry(long expiresAt, byte[] responsePacket) {
    }

    private final long lifetime;
    private final Map<Key, Entry> entries = new ConcurrentHashMap<>();

    public TimedDeduplicationCache(final Duration duration) {
        lifetime = duration.toNanos();
    }

    @Override
    public Result handleRequest(final InetSocketAddress address, final byte[] requestPacket) {
        final long now = System.nanoTime();
        entries.values().removeIf(entry -> entry.expiresAt() - now < 0);
        final Entry previous = entries.putIfAbsent(new Key(address, requestPacket), new Entry(now + lifetime, null));
        if (previous == null) {
            return new Result(Result.State.NEW_REQUEST, null);
        }
        if (previous.responsePacket() == null) {
            return new Result(Result.State.IN_PROGRESS_REQUEST, null);
        }
        return new Result(Result.State.CACHED_RESPONSE, previous.responsePacket());
    }

    @Override
    public void handleResponse(final InetSocketAddress address, final byte[] requestPacket, final byte[] responsePacket) {
        entries.put(new Key(address, requestPacket), new Entry(System.nanoTime() + lifetime, responsePacket));
    }

    @Override
    public void unhandleRequest(final InetSocketAddress address, final byte[] requestPacket) {
        entries.remove(new Key(address, requestPacket));
    }

    @Override
    public void clear() {
        entries.clear();
    }
}
