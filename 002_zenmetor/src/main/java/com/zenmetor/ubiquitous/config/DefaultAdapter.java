/*
 * ApiKeyAdapter variant that stores values as plain text: marshal marks them unprotected, and
 * unmarshal wraps the stored text unchanged.
 */
package com.zenmetor.ubiquitous.config;

public final class DefaultAdapter extends ApiKeyAdapter {

	@Override
	public BinaryValue unmarshal(final ProtectedValue value) {
		return new BinaryValue(value.getValue());
	}

	@Override
	public ProtectedValue marshal(final BinaryValue value) {
		return value == null ? null : new ProtectedValue(value.asString(), false);
	}

}
