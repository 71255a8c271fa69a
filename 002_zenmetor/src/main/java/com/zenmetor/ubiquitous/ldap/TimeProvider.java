/*
 * Supplies the current instant, a default time zone and the set of available zones.
 */
package com.zenmetor.ubiquitous.ldap;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;

public interface TimeProvider {

    Instant now();

    TimeZone defaultZone();

    Set<TimeZone> availableZones();

    default TimeZone zoneById(String zoneId) {
        // Linear search by exact ID. No match, including a null ID, gives defaultZone, so an
        // unknown ID silently maps to the default.
        return availableZones().stream()
                .filter(z -> z.getID().equals(zoneId))
                .findFirst()
                .orElse(defaultZone());
    }
}
