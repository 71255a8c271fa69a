/*
 * Wraps one ServerTransport for JAXB. When reading, the element name udp or tls selects the class;
 * when writing, the runtime class selects the element name.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class TransportHolder {

    @XmlElements({@XmlElement(name = "udp", type = UdpTransport.class), @XmlElement(name = "tls", type = TlsTransport.class),})
    private final ServerTransport transport;

    @SuppressWarnings("unused") // used by jaxb
    private TransportHolder() {
        this(null);
    }

    TransportHolder(ServerTransport transport) {
        this.transport = transport;
    }

    public ServerTransport getTransport() {
        return transport;
    }

}
