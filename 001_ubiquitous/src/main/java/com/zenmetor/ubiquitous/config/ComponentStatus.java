/*
 * Base for the health status types, each serialized with a nominal flag; it also keeps one static
 * int array that every instance and subclass shares.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ComponentStatus {
	@JsonProperty
	public boolean nominal;

	private static int[] counters;
	static {
		if(ComponentStatus.getCounters() == null) {
			ComponentStatus.setCounters(new int[5]);
		}
	}

	@JsonCreator
	public ComponentStatus(@JsonProperty("nominal") boolean nominal) {
		this.nominal = nominal;
	}

	public static void setCounters(int[] counters) {
		ComponentStatus.counters = counters;
	}

	public static int[] getCounters() {
		return counters;
	}
}
