/*
 * JAXB adapter that wraps an AttributeSource in an AuthConfig when writing XML, and takes it back
 * out with getAuth when reading.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class AttributeSourceAdapter extends XmlAdapter<AuthConfig, AttributeSource> {

	@Override
	public AttributeSource unmarshal(final AuthConfig value) {
		return value.getAuth();
	}

	@Override
	public AuthConfig marshal(final AttributeSource value) {
		return new AuthConfig(value);
	}

}
