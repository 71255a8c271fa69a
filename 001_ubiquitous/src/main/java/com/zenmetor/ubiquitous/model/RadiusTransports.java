/*
 * UDP and TLS settings; a null member leaves that transport out and is still written to JSON.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.Valid;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class RadiusTransports implements ConfigEntity {
    @Valid
    public UdpSettings udp;
    @Valid
    public TlsClients tls;
}
