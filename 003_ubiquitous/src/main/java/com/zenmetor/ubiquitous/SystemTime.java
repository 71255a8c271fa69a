/*
 * Reads the current instant, the default time zone and every available time zone straight from the
 * JVM, keeping no state of its own.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.ldap.TimeProvider;

import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * A simple wrapper over the system clock time and time zones.
 */
final class SystemTime implements TimeProvider {

	@Override
	public Instant now() {
		return Instant.now();
	}

	@Override
	public TimeZone defaultZone() {
		return TimeZone.getDefault();
	}

	public Set<TimeZone> availableZones() {
		// Builds one TimeZone for each ID the JVM lists, then gathers them into a set.
		return Arrays.stream(TimeZone.getAvailableIDs())
				.map(TimeZone::getTimeZone)
				.collect(Collectors.toSet());
	}
}
