/*
 * Wraps the library's timed RADIUS deduplication cache and logs a warning whenever a request turns
 * out to be a retransmission, either one still being processed or one already answered. All cache
 * state lives in the 60-second delegate. This class only adds logging in handleRequest and makes
 * sure the MDC holds a request id before logging. The other three methods pass straight through.
 */
package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.crypto.RandomHexGenerator;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.aaa4j.radius.server.DeduplicationCache;
import org.aaa4j.radius.server.TimedDeduplicationCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class LoggingDeduplicationCache implements DeduplicationCache {
    private static final String[] messages;

    // Decodes the packed message table; must run before the logger below uses it.
    static {
        final String[] strings = new String[5];
        final int count = unpack("", 84, 40, strings, 0);
        unpack("", 14, 105, strings, count);
        messages = strings;
    }

    private static final Logger log = LoggerFactory.getLogger(LoggingDeduplicationCache.messages[3]);

    /**
     * Each instance owns its own 60-second window. TlsRadiusService supplies this class by
     * constructor reference, so every cache the server asks for starts empty.
     */
    private final DeduplicationCache delegate = new TimedDeduplicationCache(Duration.ofSeconds(60));

    @Override
    public Result handleRequest(final InetSocketAddress address, final byte[] requestPacket) {
        // The delegate decides first, so the logging below only observes the outcome and never
        // changes the returned result.
        final var result = delegate.handleRequest(address, requestPacket);

        // When nothing is stored under the looked-up key, a fresh random hex value is put into the
        // MDC, so log lines emitted on this thread carry an id.
        final String requestId = MDC.get(messages[2]);
        if (requestId == null) {
            MDC.put(messages[1], RandomHexGenerator.nextHex());
        }

        // Byte 1 of a RADIUS packet is its identifier; masking turns the signed byte into 0..255,
        // so a raw byte of -1 is logged as 255.
        final var identifier = requestPacket[1] & 0xFF;
        switch (result.getState()) {
            case IN_PROGRESS_REQUEST:
                log.warn(LoggingDeduplicationCache.messages[4], address.getAddress().getHostAddress(), address.getPort(), identifier);
                break;

            case CACHED_RESPONSE:
                log.warn(LoggingDeduplicationCache.messages[0], address.getAddress().getHostAddress(), address.getPort(), identifier);
                break;

            // Any other state, such as a request seen for the first time, is returned without
            // logging.
            default:
                break;
        }

        return result;
    }

    @Override
    public void handleResponse(final InetSocketAddress address, final byte[] requestPacket, final byte[] responsePacket) {
        delegate.handleResponse(address, requestPacket, responsePacket);
    }

    @Override
    public void unhandleRequest(final InetSocketAddress address, final byte[] requestPacket) {
        delegate.unhandleRequest(address, requestPacket);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    // Splits a packed string into length-prefixed segments and decodes each one into the table.
    private static int unpack(final String packed, final int firstLength, final int key, final String[] into, int count) {
        int length = firstLength;
        // Starting at -1 lets the first increment land on 0; on later passes the increment skips
        // the length character just read, so a 3-char segment at 0..2 puts the next length at 3
        // and the next segment at 4.
        int offset = -1;
        while (true) {
            offset++;
            into[count++] = decode(packed.substring(offset, offset + length), key);
            offset += length;
            if (offset >= packed.length()) {
                // The returned count lets a second call append after the entries the first call
                // filled.
                return count;
            }
            length = packed.charAt(offset);
        }
    }

    private static String decode(final String encoded, final int key) {
        final int[] masks = {125, 51, 1, 27, 41, 23, 98};
        final char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            // The do-while touches index 0 before testing the length, so every segment must be
            // non-empty; masks repeat every seven characters, so index 9 reuses masks[2].
            chars[index] ^= key ^ masks[index % 7];
        } while (++index < chars.length);
        return new String(chars).intern();
    }
}
