/*
 * JAXB adapter that wraps a BindMethod in a BindConfiguration when writing XML, and takes it back
 * out with getBind when reading.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class BindMethodAdapter extends XmlAdapter<BindConfiguration, BindMethod> {

	@Override
	public BindMethod unmarshal(final BindConfiguration value) {
		return value.getBind();
	}

	@Override
	public BindConfiguration marshal(final BindMethod value) {
		return new BindConfiguration(value);
	}

}
