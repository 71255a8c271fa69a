/*
 * Serves RADIUS over UDP by resolving each sender's address to a configured client context and
 * accepting it only when that context has UDP settings. handleClient returns the client's shared
 * secret bytes, handlePacket hands the packet to the inherited handleRequest, and handleException
 * logs failures. Each entry point sets a fresh request id in the MDC and clears the MDC on exit.
 * Log formats and MDC keys come from the strings table, which is built once when the class loads.
 */
package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.radius.Transport;
import com.zenmetor.ubiquitous.model.AuthContext;
import com.zenmetor.ubiquitous.model.UdpSettings;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.AuditLog;
import com.zenmetor.ubiquitous.service.AuthFlow;
import com.zenmetor.ubiquitous.util.RequestIds;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.server.servers.UdpRadiusServer;
import org.slf4j.MDC;

final class UdpHandler extends RadiusAccessHandler implements UdpRadiusServer.Handler {
    /**
     * Filled once by the static initializer; indexes 0 to 4 are used below as MDC keys and log
     * formats.
     */
    private static final String[] strings;
    
    // Decodes the string table: two encoded blocks, each a run of length-prefixed segments.
    static {
        // The capacity of 5 must cover every segment of both blocks, or the count++ store
        // overflows.
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char segmentLength = '#';
        int key = 41;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            // pos sits on a segment's length char, so this increment skips it; the first segment
            // starts from -1 and so begins at 0.
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 2;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    case 4:
                        mask = 55;
                        break;
                    case 5:
                        mask = 99;
                        break;
                    default:
                        mask = 123;
                        break;
                }
                // The mask cycles with period 7 over the position in the segment. For example, at
                // index 9, 9 % 7 = 2 selects mask 2, so with key 41 the char is XORed with 41 ^ 2
                // = 43.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            // Another length char follows a segment only while data remains in the block.
            if (pos < length) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Moves to the second block with its own first segment length and key; setting
            // lastBlock makes the next end of data stop the loop.
            encoded = "";
            length = "".length();
            segmentLength = '1';
            key = 70;
            lastBlock = true;
            pos = -1;
        }
        strings = decoded;
    }
    
    UdpHandler(ConfigStore configStore, Clock clock, AuditLog auditLog, Transport transport, AuthFlow authFlow) {
        super(configStore, clock, auditLog, transport, authFlow);
    }

    @Override
    public byte[] handleClient(InetSocketAddress address) {
        try {
            MDC.put(strings[1], RequestIds.next());
            InetAddress addr = address.getAddress();
            AuthContext ac = findClientForAddress(addr, configStore.getClients());
            UdpSettings client = null;
            if (ac != null) {
                // A known client without UDP settings is rejected like an unknown one.
                client = ac.getSettings().getTransports().getUdp().orElse(null);
            } else {
                log.warn(strings[4], addr.getHostAddress());
                return null;
    		}
            if (client == null) {
                log.warn(strings[3], addr.getHostAddress());
                return null;
            }
            // A non-null secret accepts the client; each null return above rejects it.
            return ac.getSettings().getSecret().toBytes();
        } finally {
            MDC.clear();
        }
    }

    @Override
    public Packet handlePacket(InetSocketAddress address, Packet pp) {
        try {
            MDC.put(strings[2], RequestIds.next());
            InetAddress addr = address.getAddress();
            AuthContext ac = findClientForAddress(addr, configStore.getClients());
            UdpSettings client = null;
            if (ac != null) {
                client = ac.getSettings().getTransports().getUdp().orElse(null);
            } else {
                log.warn(strings[3], addr.getHostAddress());
                return null;
    		}
            if (client == null) {
                log.warn(strings[3], addr.getHostAddress());
                return null;
            }
            
            // The client is looked up again here instead of being carried over from handleClient,
            // because the handler keeps no per-client state.
            return handleRequest(address, pp, ac);
        } finally {
            MDC.clear();
        }
    }

    @Override
    public void handleException(Throwable x) {
        try {
            // Reuses a request id already set under this key and draws a new one only when none is
            // present.
            String mdcValue = MDC.get(strings[2]);
            if (mdcValue == null) {
            	MDC.put(strings[2], RequestIds.next());
            }
            log.error(strings[0], x);
        } finally {
        	// Clears the MDC even if logging throws.
        	MDC.clear();
        }
    }
}
