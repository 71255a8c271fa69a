/*
 * Common base of the two endpoint kinds, RadiusEndpoint and LdapEndpoint, stored as XML through
 * JAXB. It holds the id, name, application configuration, attribute source and user source. The
 * last two are written through wrapper adapters. Subclasses supply their directories, their client
 * and the with-style variants, and equality depends on the id alone.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Set;

/**
 * With NONE, only annotated fields are mapped, so getters add nothing to the XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract sealed class BaseEndpoint permits RadiusEndpoint, LdapEndpoint {

	@XmlElement(name = "id")
	protected final KeyValue identifier;

	@XmlElement(name = "name")
	protected final String name;

	@XmlElement(name = "application")
	protected final ServiceConfig serviceConfig;

	@XmlElement(name = "authentication")
	@XmlJavaTypeAdapter(AttributeSourceAdapter.class)
	protected final AttributeSource attributeSource;

	@XmlElement(name = "challengeStrategy")
	@XmlJavaTypeAdapter(WrapperAdapter.class)
	protected final UserSource userSource;

	/**
	 * Used by JAXB. Every field starts null and is filled from the XML.
	 */
	protected BaseEndpoint() {
		this.identifier = null;
		this.name = null;
		this.serviceConfig = null;
		this.attributeSource = null;
		this.userSource = null;
	}

	/**
	 * An endpoint built in code must have every part; any null argument throws
	 * NullPointerException.
	 */
	protected BaseEndpoint(final KeyValue identifier, final String name, final ServiceConfig serviceConfig,
			final AttributeSource attributeSource, final UserSource userSource) {
		this.identifier = Objects.requireNonNull(identifier);
		this.name = Objects.requireNonNull(name);
		this.serviceConfig = Objects.requireNonNull(serviceConfig);
		this.attributeSource = Objects.requireNonNull(attributeSource);
		this.userSource = Objects.requireNonNull(userSource);
	}

	/**
	 * Throws NullPointerException when no id was read from the XML.
	 */
	public String getId() {
		return identifier.getValue();
	}

	public String getName() {
		return name;
	}

	public ServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public AttributeSource getAttributeSource() {
		return attributeSource;
	}

	public UserSource getUserSource() {
		return userSource;
	}

	public abstract Set<Directory> getAllConstraints();

	public abstract UserSession getClient();

	public abstract BaseEndpoint withName(String name);

	public abstract BaseEndpoint withServiceConfig(ServiceConfig serviceConfig);

	public abstract BaseEndpoint withMembershipSource(UserSource userSource);

	public abstract BaseEndpoint withAttributeSource(AttributeSource attributeSource);

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	/**
	 * Two endpoints with the same id are equal even when their names or settings differ.
	 * NameValidator and UniqueNameValidator rely on this to skip the endpoint being edited.
	 */
	@Override
	public boolean equals(final Object other) {
		return other instanceof final BaseEndpoint that && identifier.equals(that.identifier);
	}

}
