/*
 * Root ldap element holding an optional tls section as TlsConfiguration2, and it shares the ldap
 * root name with LdapDirectoryConfiguration. The package-private no-argument constructor leaves
 * tls null for JAXB.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapSecurityConfiguration {
	
	@XmlElement(name = "tls")
	private final TlsConfiguration2 tls;
	
	LdapSecurityConfiguration() {
		this.tls = null;
	}
	
	public LdapSecurityConfiguration(TlsConfiguration2 tls) {
		this.tls = tls;
	}
	
	public TlsConfiguration2 getTls() {
		return tls;
	}
}
