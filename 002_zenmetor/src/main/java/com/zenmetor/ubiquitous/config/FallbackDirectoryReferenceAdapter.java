/*
 * JAXB adapter that maps a FallbackDirectoryRef2 to a RadiusFallbackDirectoryRef, whose idref
 * attribute points at it by XML ID. unmarshal returns the resolved object, and null marshals to
 * null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class FallbackDirectoryReferenceAdapter extends XmlAdapter<RadiusFallbackDirectoryRef, FallbackDirectoryRef2> {

	@Override
	public FallbackDirectoryRef2 unmarshal(final RadiusFallbackDirectoryRef value) {
		return value.fallbackDirectory;
	}

	@Override
	public RadiusFallbackDirectoryRef marshal(final FallbackDirectoryRef2 value) {
		return value == null ? null : new RadiusFallbackDirectoryRef(value);
	}

}
