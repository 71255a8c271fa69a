package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;

public interface TimeZoneProvider {

    Instant now();

    TimeZone defaultZone();

    Set<TimeZone> availableZones();

    default TimeZone zoneById(String zoneId) {
        return availableZones().stream()
                .filter(z -> z.getID().equals(zoneId))
                .findFirst()
                .orElse(defaultZone());
    }
}
