/*
 * Carries one Jackson-mapped flag telling whether number matching is on.
 */
package com.zenmetor.a;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NumberMatchingSettings {
	@JsonProperty
	public boolean numberMatchingEnabled;
}
