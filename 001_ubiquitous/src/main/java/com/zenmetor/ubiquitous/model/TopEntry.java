/*
 * Pairs a value with its count, copied from a Tally record by `from`. Two entries are equal when
 * both the value and the count match.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.appliance.Tally;

public class TopEntry {
	public String value;
	public long count;

	public TopEntry() {
	}

	public TopEntry(String value, long count) {
		this.value = value;
		this.count = count;
	}

	public static TopEntry from(Tally topEntryRecord) {
		var topEntry = new TopEntry();

		topEntry.value = topEntryRecord.value();
		topEntry.count = topEntryRecord.count();

		return topEntry;
	}

	/**
	 * A null value on this instance throws NullPointerException, while a null or non-TopEntry
	 * argument returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TopEntry)) {
			return false;
		}

		var other = (TopEntry) obj;
		return this.value.equals(other.value)
				&& this.count == other.count;
	}
}
