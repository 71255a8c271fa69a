/*
 * Names a domain and links it to one directory. The directory is stored in one of two exclusive
 * fields, so each kind is written under its own reference element. Adapters convert each directory
 * to its XML reference form and back, and getDirectory reads whichever field is set.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "domain")
@XmlAccessorType(XmlAccessType.NONE)
public class DomainConfig {

	@XmlElement(name = "name")
	private final String name;

	@XmlElement(name = "ldapDirectory-ref")
	@XmlJavaTypeAdapter(LdapDirectoryAdapter.class)
	private LdapDirectory ldapDirectory;

	@XmlElement(name = "ldapFallbackDirectory-ref")
	@XmlJavaTypeAdapter(FallbackDirectoryAdapter.class)
	private FallbackDirectory ldapFallbackDirectory;

	/**
	 * Used by JAXB; depending on the XML, either reference field, both or neither may end up
	 * filled.
	 */
	private DomainConfig() {
		this.name = null;
		this.ldapDirectory = null;
	}

	public DomainConfig(final String name, final Directory directory) {
		this.name = Objects.requireNonNull(name);
		this.setDirectory(directory);
	}

	public String getName() {
		return name;
	}

	public Directory getDirectory() {
		// Prefers the LDAP field, so if unmarshalling set both, the fallback is not returned;
		// returns null when neither is set.
		return this.ldapDirectory != null ? this.ldapDirectory : this.ldapFallbackDirectory != null ? this.ldapFallbackDirectory : null;
	}

	private void setDirectory(final Directory directory) {
		Objects.requireNonNull(directory);
		// Setting one field clears the other, so at most one is set. A null argument throws
		// NullPointerException, and any other Directory type throws IllegalStateException with the
		// directory's string form.
		if (directory instanceof final LdapDirectory ldapDirectory) {
			this.ldapDirectory = ldapDirectory;
			this.ldapFallbackDirectory = null;
		} else if (directory instanceof final FallbackDirectory fallbackDirectory) {
			this.ldapDirectory = null;
			this.ldapFallbackDirectory = fallbackDirectory;
		} else {
			throw new IllegalStateException("" + directory);
		}
	}

}
