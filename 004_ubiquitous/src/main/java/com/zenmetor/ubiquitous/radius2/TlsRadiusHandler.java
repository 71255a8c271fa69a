package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.ClientCertificates;
import com.zenmetor.ubiquitous.config.ClientCertificate;
import com.zenmetor.ubiquitous.ldap.TokenStore;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.crypto.RandomHexGenerator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.server.servers.TlsRadiusServer;
import org.slf4j.MDC;

final class TlsRadiusHandler extends RadiusAccessHandler implements TlsRadiusServer.Handler {

    private static final String[] strings;

    private final static byte[] responseBody;

    static {
        // Decodes the packed string table
        final String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 74;
        boolean lastPart = false;
        while (true) {
            position++;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 26;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 61;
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
            chunkLength = 'P';
            position = -1;
            key = 53;
            lastPart = true;
        }
        strings = decoded;
        responseBody = strings[1].getBytes(StandardCharsets.UTF_8);
    }

    TlsRadiusHandler(final ConfigurationStore configProvider, final TimeProvider clock, final EventService eventService, final AuthenticatorFactory accessPolicy, final TokenStore blockList) {
        super(configProvider, clock, eventService, accessPolicy, blockList);
    }

    @Override
    public boolean handleClient(final InetSocketAddress sourceAddress) {
        try {
            MDC.put(strings[2], RandomHexGenerator.nextHex());
            final InetAddress inetAddress = sourceAddress.getAddress();
            final RadiusEndpoint maybeEndpoint = this.findClientConfig(inetAddress, configProvider.getConfig());
            if(maybeEndpoint == null) {
                log.warn(strings[11], inetAddress.getHostAddress());
                return false;
            }
            final ClientCertificates maybeCertGroup = maybeEndpoint.getClient().getTransports().getTls().orElse(null);
            // If there is a configured certificate group to verify against...
            if(maybeCertGroup != null) {
                // ...accept the client; its certificate is checked in handleTlsSession
                log.info(strings[5], sourceAddress.getAddress().getHostAddress(), sourceAddress.getPort());
                return true;
            }
            log.warn(strings[11], inetAddress.getHostAddress());
            return false;
        }
        finally {
            MDC.clear();
        }
    }

    @Override
    public void handleClientDisconnect(final InetSocketAddress sourceAddress) {
        try {
            MDC.put(strings[2], RandomHexGenerator.nextHex());
            log.info(strings[4], sourceAddress.getAddress().getHostAddress(), sourceAddress.getPort());
        }
        finally {
            MDC.clear();
        }
    }

    @Override
    public byte[] handleTlsSession(final InetSocketAddress sourceAddress, final SSLSession tlsSession) {
        try {
            MDC.put(strings[0], RandomHexGenerator.nextHex());
            final InetAddress inetAddress = sourceAddress.getAddress();
            final RadiusEndpoint maybeEndpoint = this.findClientConfig(inetAddress, configProvider.getConfig());
            if(maybeEndpoint == null) {
                log.warn(strings[6], inetAddress.getHostAddress());
                return null;
            }
            final ClientCertificates maybeCertGroup = maybeEndpoint.getClient().getTransports().getTls().orElse(null);
            if(maybeCertGroup == null) {
                log.warn(strings[11], inetAddress.getHostAddress());
                return null;
            }
            // The client's leaf certificate, used for logging; whether it is allowed is decided by
            // `findMatchingCertificate`
            final X509Certificate x509Certificate = tlsSession.getPeerCertificates().length < 1 ? null : (X509Certificate)tlsSession.getPeerCertificates()[0];
            final X509Certificate certificate = this.findMatchingCertificate(maybeCertGroup, tlsSession);
            if(certificate == null) {
                log.warn(strings[10], sourceAddress.getAddress().getHostAddress(), sourceAddress.getPort(), describeCertificate(x509Certificate));
                return null;
            }
            // The presented certificate matched an allowed one; log the allowed certificate
            log.info(strings[3], sourceAddress.getAddress().getHostAddress(), sourceAddress.getPort(), describeCertificate(certificate));
            return responseBody;
        }
        catch(final SSLPeerUnverifiedException e) {
            throw new RuntimeException(e);
        }
        finally {
            MDC.clear();
        }
    }

    @Override
    public Packet handlePacket(final InetSocketAddress sourceAddress, final SSLSession tlsSession, final Packet request) {
        try {
            MDC.put(strings[2], RandomHexGenerator.nextHex());
            final InetAddress inetAddress = sourceAddress.getAddress();
            final RadiusEndpoint maybeEndpoint = this.findClientConfig(inetAddress, configProvider.getConfig());
            if(maybeEndpoint == null) {
                log.warn(strings[11], inetAddress.getHostAddress());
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
            final String requestId = MDC.get(strings[2]);
            // Exceptions raised before a request id was established get a fresh one here
            if(requestId == null) {
                MDC.put(strings[2], RandomHexGenerator.nextHex());
            }
            log.error(strings[7], throwable);
        }
        finally {
            MDC.clear();
        }
    }

    private X509Certificate findMatchingCertificate(final ClientCertificates certificateGroup, final SSLSession tlsSession) {
        try {
            if(tlsSession == null) {
                return null;
            }
            final Certificate[] certificateChain = tlsSession.getPeerCertificates();
            if(certificateChain.length == 0) {
                return null;
            }
            final X509Certificate presentedCertificate = (X509Certificate)tlsSession.getPeerCertificates()[0];
            // Match the presented certificate's public key against each allowed certificate
            for (ClientCertificate allowedCertificate : certificateGroup.getEntries()) {
                if(allowedCertificate.getCertificate().getPublicKey().equals(presentedCertificate.getPublicKey())) {
                    return allowedCertificate.getCertificate();
                }
            }
            // No allowed certificate has the presented public key
            return null;
        }
        catch(final SSLPeerUnverifiedException e) {
            throw new RuntimeException(e);
        }
    }

    private String describeCertificate(final X509Certificate cert) {
        if(cert == null) {
            return strings[8];
        }
        return String.format(strings[9], cert.getSubjectX500Principal().toString(), cert.getIssuerX500Principal().toString(), HexFormat.of().formatHex(cert.getSerialNumber().toByteArray()));
    }

}
