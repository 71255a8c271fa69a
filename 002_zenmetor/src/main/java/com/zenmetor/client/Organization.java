/*
 * Immutable organization holding one name. It is read from and written to JSON under the key
 * "name", through the constructor parameter and the annotated getter.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Organization {

	@JsonProperty
	private final String name;

	@JsonCreator
	public Organization(
			@JsonProperty("name") String name) {
		this.name = name;
	}

	@JsonGetter("name")
	public String getName() {
		return name;
	}

}
