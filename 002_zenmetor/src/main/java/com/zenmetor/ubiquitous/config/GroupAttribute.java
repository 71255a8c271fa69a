/*
 * Pairs an attribute name with a list of group names, bound to XML as an attribute element and a
 * groups wrapper holding one group element per name.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name = "groupAttribute")
@XmlAccessorType(XmlAccessType.NONE)
public class GroupAttribute {

	@XmlElement(name = "attribute")
	private final String attribute;

	@XmlElementWrapper(name = "groups")
	@XmlElements(@XmlElement(name = "group", type = String.class))
	private final List<String> groups;

	private GroupAttribute() {
		this.attribute = null;
		this.groups = null;
	}

	public GroupAttribute(String attribute, List<String> groups) {
		this.attribute = Objects.requireNonNull(attribute);
		// Copies the caller's list so later changes to it don't show here, and List.copyOf also
		// rejects null elements with NullPointerException.
		this.groups = List.copyOf(Objects.requireNonNull(groups));
	}

	public String getAttribute() {
		return attribute;
	}

	public List<String> getGroups() {
		// Returns a read-only view, whichever constructor filled the field, so callers can't
		// change the stored list.
		return Collections.unmodifiableList(groups);
	}
}
