/*
 * Definition of a single LDAP directory: its type, connection settings and search settings,
 * written as ldapDirectory. It is a leaf, so getDependencies is empty, unlike FallbackDirectory,
 * which points at two of these.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;
import java.util.Set;

@XmlRootElement(name = "ldapDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class LdapDirectory extends Directory {

	@XmlElement(name = "type")
	private final DirectoryType type;

	@XmlElement(name = "connection")
	private final HostConfiguration hostConfiguration;

	@XmlElement(name = "search")
	private final SearchConfiguration searchConfiguration;

	/**
	 * Used by JAXB, which fills the fields from the type, connection and search elements.
	 */
	private LdapDirectory() {
		this.type = null;
		this.hostConfiguration = null;
		this.searchConfiguration = null;
	}

	/**
	 * All three settings are required. The id is wrapped in an Identifier, which also rejects
	 * null.
	 */
	public LdapDirectory(final String id, final String name, final DirectoryType type, final HostConfiguration hostConfiguration,
			final SearchConfiguration searchConfiguration) {
		super(new Identifier(id), name);
		this.type = Objects.requireNonNull(type);
		this.hostConfiguration = Objects.requireNonNull(hostConfiguration);
		this.searchConfiguration = Objects.requireNonNull(searchConfiguration);
	}

	public DirectoryType getType() {
		return type;
	}

	public HostConfiguration getHostConfiguration() {
		return hostConfiguration;
	}

	public SearchConfiguration getSearchConfiguration() {
		return searchConfiguration;
	}

	@Override
	public Set<Directory> getDependencies() {
		// Immutable empty set, because this directory depends on no other.
		return Set.of();
	}

}
