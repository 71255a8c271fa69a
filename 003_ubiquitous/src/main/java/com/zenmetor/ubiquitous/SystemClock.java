/*
 * Gives ClockSource the JVM's current instant and default time zone, and can list every zone the
 * runtime knows.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.service.ClockSource;

import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

final class SystemClock implements ClockSource {
	@Override
	public Instant now() {
		return Instant.now();
	}
	
	@Override
	public TimeZone defaultTimeZone() {
		return TimeZone.getDefault();
	}

	public Set<TimeZone> allTimeZones() {
		// Each available ID maps to one TimeZone, and the resulting Set has no order.
		return Arrays.stream(TimeZone.getAvailableIDs()).map(TimeZone::getTimeZone).collect(Collectors.toSet());
	}
}
