/*
 * Fallback directory whose primary and backup are ClientConfig entries. It is written as
 * radiusFallbackDirectory and links to them by reference through ClientConfigReferenceAdapter. Its
 * dependencies are the two entries.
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

@XmlRootElement(name = "radiusFallbackDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class FallbackDirectoryRef2 extends Directory {

	@XmlElement(name = "primary")
	@XmlJavaTypeAdapter(ClientConfigReferenceAdapter.class)
	private final ClientConfig primary;

	@XmlElement(name = "backup")
	@XmlJavaTypeAdapter(ClientConfigReferenceAdapter.class)
	private final ClientConfig backup;

	/**
	 * Used by JAXB, which then fills both fields from the primary and backup elements.
	 */
	private FallbackDirectoryRef2() {
		this.primary = null;
		this.backup = null;
	}

	/**
	 * Both entries are required; null throws NullPointerException.
	 */
	public FallbackDirectoryRef2(final String id, final String name, final ClientConfig primary, final ClientConfig backup) {
		super(new Identifier(id), name);
		this.primary = Objects.requireNonNull(primary);
		this.backup = Objects.requireNonNull(backup);
	}

	public ClientConfig getPrimary() {
		return primary;
	}

	public ClientConfig getBackup() {
		return backup;
	}

	@Override
	public Set<Directory> getDependencies() {
		// Collected into a HashSet, so a primary equal to the backup yields one element.
		return new HashSet<>(List.of(primary, backup));
	}

}
