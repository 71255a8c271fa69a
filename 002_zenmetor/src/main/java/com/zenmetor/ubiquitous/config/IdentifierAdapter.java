/*
 * JAXB adapter that converts between XML text and Identifier; unmarshalling a null string throws
 * because Identifier rejects null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class IdentifierAdapter extends XmlAdapter<String, Identifier> {

	@Override
	public Identifier unmarshal(final String value) {
		return new Identifier(value);
	}

	@Override
	public String marshal(final Identifier identifier) {
		return identifier.getValue();
	}

}
