/*
 * Pairs an event type with its count and adds getter-style accessors.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.e.Event;

public record EventCount(Event.Type type, Long count) {
	public Event.Type getType() { return type; }
	public Long getCount() { return count; }
}
