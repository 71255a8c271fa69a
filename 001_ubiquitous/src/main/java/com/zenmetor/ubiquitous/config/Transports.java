/*
 * Groups the optional UDP and TLS transports; in RadiusServer2, a null field produces no domain
 * config for that transport.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import jakarta.validation.Valid;

@JsonInclude(Include.ALWAYS)
public class Transports implements ApiModel {

	@Valid
	public UdpTransport udp;

	@Valid
	public TlsTransport tls;

}
