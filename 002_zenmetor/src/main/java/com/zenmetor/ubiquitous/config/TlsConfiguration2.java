/*
 * Tls element holding a single server section as ServerConfiguration2, with its own explicit
 * schema type name. LdapSecurityConfiguration nests it, and the no-argument constructor leaves
 * server null for JAXB.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "LdapConfigurationTlsConfiguration")
@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class TlsConfiguration2 {
	
	@XmlElement(name = "server")
	private final ServerConfiguration2 server;
	
	TlsConfiguration2() {
		this.server = null;
	}
	
	public TlsConfiguration2(ServerConfiguration2 server) {
		this.server = server;
	}
	
	public ServerConfiguration2 getServer() {
		return server;
	}
}
