/*
 * Holds the settings for calls to the service: application ID and API key, both required by the
 * public constructor, plus an optional request timeout and RADIUS IP-address attribute name. JAXB
 * binds the fields, and the key passes through ApiKeyAdapter.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

public class ServiceConfig {

	@XmlElement(name="applicationId")
	private final String applicationId;
	@XmlElement(name="applicationApiKey")
	@XmlJavaTypeAdapter(ApiKeyAdapter.class)
	private final BinaryValue apiKey;
	/**
	 * Uses a boxed Integer so that null can mean no timeout was configured; callers must check for
	 * null before unboxing.
	 */
	@XmlElement(name="requestTimeout")
	private final Integer requestTimeout;

	@XmlElement(name="radiusIpAddressAttributeName")
	private final String radiusIpAddressAttributeName;

	// Used by JAXB
	@SuppressWarnings("unused")
	private ServiceConfig() {
		this.applicationId = null;
		this.apiKey = null;
		this.requestTimeout = null;
		this.radiusIpAddressAttributeName = null;
	}

	public ServiceConfig(String applicationId, BinaryValue apiKey, Integer requestTimeout, String radiusIpAddressAttributeName) {
		this.applicationId = Objects.requireNonNull(applicationId);
		this.apiKey = Objects.requireNonNull(apiKey);
		// Only the application ID and the key are checked; the timeout and the attribute name may
		// be null.
		this.requestTimeout = requestTimeout;
		this.radiusIpAddressAttributeName = radiusIpAddressAttributeName;
	}

	public String getApplicationId() { return this.applicationId; }
	public BinaryValue getApiKey() { return this.apiKey; }
	public Integer getRequestTimeout() { return this.requestTimeout; }
	public String getRadiusIpAddressAttributeName() { return this.radiusIpAddressAttributeName; }
}
