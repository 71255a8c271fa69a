/*
 * Holds the single bind method for a configuration, with JAXB choosing its concrete type by
 * element name: "anonymous" gives AnonymousPrincipal and "credentials" gives SimpleCredentials.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class BindConfiguration {	
	
	@XmlElements({
		@XmlElement(name = "anonymous", type = AnonymousPrincipal.class),
		@XmlElement(name = "credentials", type = SimpleCredentials.class)
	})
	private final BindMethod bind;
	
	private BindConfiguration() {
		this(null);
	}
	
	public BindConfiguration(BindMethod bind) {
		this.bind = bind;
	}
	
	public BindMethod getBind() {
		return bind;
	}
}
