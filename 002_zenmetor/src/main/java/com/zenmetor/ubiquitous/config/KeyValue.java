/*
 * Name and value pair, written as an element whose name attribute holds the name and whose text
 * holds the value, for example name a with text b.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.Objects;

@XmlAccessorType(XmlAccessType.NONE)
public final class KeyValue {

	@XmlAttribute(name = "name")
	private final String name;

	@XmlValue
	private final String value;

	/**
	 * Used by JAXB; both fields stay null until unmarshalling fills them.
	 */
	private KeyValue() {
		this.name = null;
		this.value = null;
	}

	public KeyValue(final String name, final String value) {
		this.name = Objects.requireNonNull(name);
		this.value = Objects.requireNonNull(value);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * hashCode and equals both use the name and the value, so the pair can serve as a set element
	 * or map key.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof final KeyValue that && name.equals(that.name) && value.equals(that.value);
	}

}
