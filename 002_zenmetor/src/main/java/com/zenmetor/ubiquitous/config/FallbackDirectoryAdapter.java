/*
 * JAXB adapter that swaps a FallbackDirectory for a FallbackDirectoryRef when writing and returns
 * the ref's fallbackDirectory field when reading; null marshals to null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class FallbackDirectoryAdapter extends XmlAdapter<FallbackDirectoryRef, FallbackDirectory> {

	@Override
	public FallbackDirectory unmarshal(final FallbackDirectoryRef value) {
		return value.fallbackDirectory;
	}

	@Override
	public FallbackDirectoryRef marshal(final FallbackDirectory value) {
		return value == null ? null : new FallbackDirectoryRef(value);
	}

}
