/*
 * Rate-limit settings read from XML: an attribute name, a maximum attempt count, window and
 * lockout lengths in seconds, a flag for unauthenticated sign-in and an address allow list. The
 * numeric fields are boxed, so absent elements stay null rather than zero, and the getters return
 * them as they are.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

@XmlAccessorType(XmlAccessType.NONE)
public final class RateLimitConfig {

	@XmlElement(name = "attributeName")
	private final String attributeName;

	@XmlElement(name = "maxAttempts")
	private final Integer maxAttempts;

	@XmlElement(name = "windowSeconds")
	private final Integer windowSeconds;

	@XmlElement(name = "lockoutSeconds")
	private final Integer lockoutSeconds;

	@XmlElement(name = "unauthenticatedSigninAllowed")
	private final boolean unauthenticatedSigninAllowed;

	/**
	 * Written as an allowList wrapper with one address element per entry.
	 */
	@XmlElementWrapper(name = "allowList")
	@XmlElement(name = "address")
	private final List<String> allowList;

	/**
	 * Used by JAXB. allowList stays null if its wrapper element is absent, so getAllowList can
	 * then return null.
	 */
	private RateLimitConfig() {
		this.attributeName = null;
		this.maxAttempts = null;
		this.windowSeconds = null;
		this.lockoutSeconds = null;
		this.unauthenticatedSigninAllowed = false;
		this.allowList = null;
	}

	public RateLimitConfig(final String attributeName, final Integer maxAttempts, final Integer windowSeconds,
			final Integer lockoutSeconds, final boolean unauthenticatedSigninAllowed, final List<String> allowList) {
		this.attributeName = attributeName;
		this.maxAttempts = maxAttempts;
		this.windowSeconds = windowSeconds;
		this.lockoutSeconds = lockoutSeconds;
		this.unauthenticatedSigninAllowed = unauthenticatedSigninAllowed;
		// List.copyOf makes the list immutable and throws on a null list or a null entry, unlike
		// the String and Integer arguments, which go unchecked.
		this.allowList = List.copyOf(allowList);
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Integer maxAttempts() {
		return maxAttempts;
	}

	public Integer windowSeconds() {
		return windowSeconds;
	}

	public Integer lockoutSeconds() {
		return lockoutSeconds;
	}

	public boolean isUnauthenticatedSigninAllowed() {
		return unauthenticatedSigninAllowed;
	}

	public List<String> getAllowList() {
		return allowList;
	}

}
