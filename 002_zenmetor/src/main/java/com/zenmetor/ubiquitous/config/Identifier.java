/*
 * Non-null string wrapper with value equality, so identifiers compare and hash by exact,
 * case-sensitive string content.
 */
package com.zenmetor.ubiquitous.config;

import java.util.Objects;

public final class Identifier {

	private final String value;

	/**
	 * Null is rejected with NullPointerException.
	 */
	public Identifier(final String value) {
		this.value = Objects.requireNonNull(value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof final Identifier that && value.equals(that.value);
	}

}
