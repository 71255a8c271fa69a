package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.DefaultRadiusOptions;
import com.zenmetor.ubiquitous.ldap.TokenStore;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.crypto.RandomHexGenerator;

import java.net.InetSocketAddress;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.server.servers.UdpRadiusServer;
import org.slf4j.MDC;

final class UdpRadiusHandler extends RadiusAccessHandler implements UdpRadiusServer.Handler {

    private static final String[] strings;

    static {
        // Decodes the packed string table
        final String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '1';
        int position = -1;
        int key = 53;
        boolean lastPart = false;
        while (true) {
            position++;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 34;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u000e';
            position = -1;
            key = 12;
            lastPart = true;
        }
        strings = decoded;
    }

    UdpRadiusHandler(final ConfigurationStore configProvider, final TimeProvider clock, final EventService eventService, final AuthenticatorFactory accessPolicy, final TokenStore blockList) {
        super(configProvider, clock, eventService, accessPolicy, blockList);
    }

    @Override
    public byte[] handleClient(final InetSocketAddress sourceAddress) {
        try {
            MDC.put(strings[2], RandomHexGenerator.nextHex());
            final RadiusEndpoint maybeEndpoint = this.findClientConfig(sourceAddress.getAddress(), configProvider.getConfig());
            if(maybeEndpoint == null) {
                log.warn(strings[1], sourceAddress.getAddress().getHostAddress());
                return null;
            }
            final DefaultRadiusOptions maybeUdpTransport = maybeEndpoint.getClient().getTransports().getUdp().orElse(null);
            if(maybeUdpTransport == null) {
                log.warn(strings[0], sourceAddress.getAddress().getHostAddress());
                return null;
            }
            return maybeEndpoint.getClient().getSecret().copyBytes();
        }
        finally {
            MDC.clear();
        }
    }

    @Override
    public Packet handlePacket(final InetSocketAddress sourceAddress, final Packet request) {
        try {
            MDC.put(strings[2], RandomHexGenerator.nextHex());
            final RadiusEndpoint maybeEndpoint = this.findClientConfig(sourceAddress.getAddress(), configProvider.getConfig());
            if(maybeEndpoint == null) {
                log.warn(strings[0], sourceAddress.getAddress().getHostAddress());
                return null;
            }
            final DefaultRadiusOptions maybeUdpTransport = maybeEndpoint.getClient().getTransports().getUdp().orElse(null);
            if(maybeUdpTransport == null) {
                log.warn(strings[0], sourceAddress.getAddress().getHostAddress());
                return null;
            }
            return this.authenticate(sourceAddress, request, maybeEndpoint);
        }
        finally {
            MDC.clear();
        }
    }

    @Override
    public void handleException(final Throwable throwable) {
        try {
            final String requestId = MDC.get(strings[3]);
            // Exceptions raised before a request id was established get a fresh one here
            if(requestId == null) {
                MDC.put(strings[2], RandomHexGenerator.nextHex());
            }
            log.error(strings[4], throwable);
        }
        finally {
            MDC.clear();
        }
    }
}
