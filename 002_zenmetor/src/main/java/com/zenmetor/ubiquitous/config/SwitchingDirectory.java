/*
 * Binds an LDAP switching directory to XML as a list of domain mappings under a domains wrapper,
 * and reports as dependencies the set of directories those domains point to.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@XmlRootElement(name = "ldapSwitchingDirectory")
@XmlAccessorType(XmlAccessType.NONE)
public final class SwitchingDirectory extends Directory {

	@XmlElementWrapper(name = "domains")
	@XmlElement(name = "domain")
	private final List<DomainConfig> mappings;

	/**
	 * No-argument constructor for JAXB, which fills the annotated field by reflection.
	 */
	private SwitchingDirectory() {
		this.mappings = null;
	}

	public SwitchingDirectory(final String id, final String name, final List<DomainConfig> mappings) {
		super(new Identifier(id), name);
		// List.copyOf rejects a null list or a null element and keeps an unmodifiable copy.
		this.mappings = List.copyOf(mappings);
	}

	public List<DomainConfig> getMappings() {
		return mappings;
	}

	@Override
	public Set<Directory> getDependencies() {
		// Collected into a set, so domains sharing one directory give a single dependency, as
		// judged by Directory's equals.
		return mappings.stream().map(DomainConfig::getDirectory).collect(Collectors.toSet());
	}

}
