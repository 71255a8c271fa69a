package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.radius.Transport;
import com.zenmetor.ubiquitous.model.AuthContext;
import com.zenmetor.ubiquitous.model.CertificateChain;
import com.zenmetor.ubiquitous.model.CertificateEntry;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.AuditLog;
import com.zenmetor.ubiquitous.service.AuthFlow;
import com.zenmetor.ubiquitous.util.RequestIds;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.server.servers.TlsRadiusServer;
import org.slf4j.MDC;

final class TlsHandler extends RadiusAccessHandler implements TlsRadiusServer.Handler {
    private static final byte[] tlsResponse;
    private static final String[] strings;

    // Decodes the string table: two encoded blocks, each a run of length-prefixed segments.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char segmentLength = '!';
        int key = 24;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 119;
                        break;
                    case 4:
                        mask = 63;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < length) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            length = "".length();
            segmentLength = '\u000e';
            key = 19;
            lastBlock = true;
            pos = -1;
        }
        strings = decoded;
        tlsResponse = strings[11].getBytes(StandardCharsets.UTF_8);
    }

    TlsHandler(ConfigStore configStore, Clock clock, AuditLog auditLog, Transport transport, AuthFlow authFlow) {
        super(configStore, clock, auditLog, transport, authFlow);
    }

    @Override
    public boolean handleClient(InetSocketAddress address) {
        try {
            MDC.put(strings[6], RequestIds.next());
            InetAddress addr = address.getAddress();
            AuthContext ac = findClientForAddress(addr, configStore.getClients());
            CertificateChain chain = null;
            if (ac != null) {
                chain = ac.getSettings().getTransports().getTls().orElse(null);
            } else {
                log.warn(strings[7], addr.getHostAddress());
                return false;
    		}
            if (chain != null) {
                log.info(strings[0], address.getAddress().getHostAddress(), address.getPort());
            } else {
                log.warn(strings[7], addr.getHostAddress());
                return false;
            }
        } finally {
            MDC.clear();
        }
        return true;
    }

    @Override
    public void handleClientDisconnect(InetSocketAddress address) {
        try {
            MDC.put(strings[6], RequestIds.next());
            log.info(strings[9], address.getAddress().getHostAddress(), address.getPort());
        } finally {
            MDC.clear();
        }
    }

    @Override
    public byte[] handleTlsSession(InetSocketAddress address, SSLSession s) {
        try {
            MDC.put(strings[6], RequestIds.next());
            InetAddress addr = address.getAddress();
            AuthContext ac = findClientForAddress(addr, configStore.getClients());
            CertificateChain chain = null;
            if (ac != null) {
                chain = ac.getSettings().getTransports().getTls().orElse(null);
            } else {
                log.warn(strings[5], addr.getHostAddress());
                return null;
            }
            
            if (chain != null) {
    			X509Certificate cert = null;
    			Certificate[] pcerts = s.getPeerCertificates();
    			if (pcerts.length >= 1) {
    				cert = (X509Certificate)s.getPeerCertificates()[0];
    			}
    
    			X509Certificate c = findMatchingCertificate(chain, s);
    
                if (c != null) {
                    log.info(strings[8], address.getAddress().getHostAddress(), address.getPort(), describeCertificate(c));
                } else {
                	log.warn(strings[3], address.getAddress().getHostAddress(), address.getPort(), describeCertificate(cert));
                	return null;
                }
            } else {
                log.warn(strings[7], addr.getHostAddress());
                return null;
            }
            return tlsResponse;
        } catch (SSLPeerUnverifiedException ex) {
            throw new RuntimeException(ex);
        } finally {
            MDC.clear();
        }
    }

    @Override
    public Packet handlePacket(InetSocketAddress address, SSLSession s, Packet pp) {
    	try {
            MDC.put(strings[6], RequestIds.next());
            InetAddress addr = address.getAddress();
            AuthContext ac = findClientForAddress(addr, configStore.getClients());
            if (ac == null) {
                log.warn(strings[7], addr.getHostAddress());
                return null;
    		}

            return handleRequest(address, pp, ac);
        } finally {
            MDC.clear();
        }
    }

    @Override
    public void handleException(Throwable x) {
        try {
            String mdcValue = MDC.get(strings[10]);
            if (mdcValue == null) {
            	MDC.put(strings[6], RequestIds.next());
            }
            log.error(strings[1], x);
        } finally {
        	MDC.clear();
        }
    }

    private X509Certificate findMatchingCertificate(CertificateChain chain, SSLSession s) {
        try {
        	if (s == null) {
        		return null;
        	}
        	
			Certificate[] pcerts = s.getPeerCertificates();
			if (pcerts.length == 0) {
				return null;
			}
			X509Certificate cert = (X509Certificate)s.getPeerCertificates()[0];
		    	
            List<CertificateEntry> certList = chain.getEntries();
            for (CertificateEntry entry : certList) {
            	X509Certificate c = entry.getCertificate();
            	if (!c.getPublicKey().equals(cert.getPublicKey())) {
            		continue;
            	}
            	
            	c = entry.getCertificate();
            	
                return c;
            }

            return null;
        } catch (SSLPeerUnverifiedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private String describeCertificate(X509Certificate cert) {
    	if (cert == null) {
    		return strings[4];
    	}
    	
		return String.format(strings[2], cert.getSubjectX500Principal().toString(), cert.getIssuerX500Principal().toString(), HexFormat.of().formatHex(cert.getSerialNumber().toByteArray()));
    }
}
