/*
 * Jackson-bound flag saying whether number matching is enabled; it stays false when the property
 * is absent.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NumberMatchingSettings {

	@JsonProperty
	public boolean numberMatchingEnabled;

}
