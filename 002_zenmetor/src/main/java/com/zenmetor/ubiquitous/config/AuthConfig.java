/*
 * Wraps one attribute source, whose concrete class JAXB chooses from the child element name: none,
 * ldap or radius.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

class AuthConfig {

	/**
	 * On unmarshalling the element name selects the class, and on marshalling the runtime class
	 * selects the element name.
	 */
	@XmlElements({
			@XmlElement(name = "none", type = NoneAuth.class),
			@XmlElement(name = "ldap", type = LdapDirectoryConfiguration.class),
			@XmlElement(name = "radius", type = RadiusDirectoryConfiguration.class) })
	private AttributeSource auth;

	/**
	 * Used by JAXB; auth stays null until unmarshalling fills it.
	 */
	private AuthConfig() {
		this(null);
	}

	public AuthConfig(final AttributeSource auth) {
		this.auth = auth;
	}

	public AttributeSource getAuth() {
		return auth;
	}

}
