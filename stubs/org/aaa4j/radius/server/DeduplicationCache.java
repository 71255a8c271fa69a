// Stand-in for the aaa4j RADIUS server API (org.aaa4j.radius.server), which no registry serves at the version the code calls.
package org.aaa4j.radius.server;

import java.net.InetSocketAddress;

public interface DeduplicationCache {
    Result handleRequest(InetSocketAddress address, byte[] requestPacket);

    void handleResponse(InetSocketAddress address, byte[] requestPacket, byte[] responsePacket);

    void unhandleRequest(InetSocketAddress address, byte[] requestPacket);

    void clear();

    final class Result {
        public enum State { NEW_REQUEST, IN_PROGRESS_REQUEST, CACHED_RESPONSE }

        private final State state;
        private final byte[] responsePacket;

        public Result(final State state, final byte[] responsePacket) {
            this.state = state;
            this.responsePacket = responsePacket;
        }

        public State getState() {
            return state;
        }

        public byte[] getResponsePacket() {
            return responsePacket;
        }
    }
}
