/*
 * Record pairing an Event.Type with a boxed Long id, which may be null.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.event.Event;

public record EventMarker(Event.Type type, Long id) {

}
