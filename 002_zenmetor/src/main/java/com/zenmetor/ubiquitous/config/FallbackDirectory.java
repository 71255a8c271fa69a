/*
 * Directory that names a primary and a backup LDAP directory, stored in XML as idref references
 * through LdapDirectoryAdapter rather than as nested copies. Its dependencies are those two
 * directories.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@XmlRootElement(name = "ldapFallbackDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class FallbackDirectory extends Directory {

	@XmlElement(name = "primary")
	@XmlJavaTypeAdapter(LdapDirectoryAdapter.class)
	private final LdapDirectory primary;

	@XmlElement(name = "backup")
	@XmlJavaTypeAdapter(LdapDirectoryAdapter.class)
	private final LdapDirectory backup;

	/**
	 * Used by JAXB, which then fills both fields from the primary and backup elements.
	 */
	private FallbackDirectory() {
		this.primary = null;
		this.backup = null;
	}

	/**
	 * Both directories are required; null throws NullPointerException.
	 */
	public FallbackDirectory(final String id, final String name, final LdapDirectory primary, final LdapDirectory backup) {
		super(new Identifier(id), name);
		this.primary = Objects.requireNonNull(primary);
		this.backup = Objects.requireNonNull(backup);
	}

	public LdapDirectory getPrimary() {
		return primary;
	}

	public LdapDirectory getBackup() {
		return backup;
	}

	@Override
	public Set<Directory> getDependencies() {
		// Collected into a HashSet, so a primary equal to the backup yields one entry.
		return new HashSet<>(List.of(primary, backup));
	}

}
