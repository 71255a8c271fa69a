/*
 * Holds the API host and key for the logintc element, which UbiquitousConfig treats as optional.
 * An adapter converts the key between its XML text and BinaryValue.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "logintc")
@XmlAccessorType(XmlAccessType.NONE)
public class LoginTcConfig {

	@XmlElement(name = "apiHost")
	private final String apiHost;

	@XmlElement(name = "apiKey")
	@XmlJavaTypeAdapter(ApiKeyAdapter.class)
	private final BinaryValue apiKey;

	/**
	 * For JAXB only; the public constructor, by contrast, rejects a null host or key with
	 * NullPointerException.
	 */
	private LoginTcConfig() {
		this.apiHost = null;
		this.apiKey = null;
	}

	public LoginTcConfig(final String apiHost, final BinaryValue apiKey) {
		this.apiHost = Objects.requireNonNull(apiHost);
		this.apiKey = Objects.requireNonNull(apiKey);
	}

	public String getApiHost() {
		return apiHost;
	}

	public BinaryValue getApiKey() {
		return apiKey;
	}

}
