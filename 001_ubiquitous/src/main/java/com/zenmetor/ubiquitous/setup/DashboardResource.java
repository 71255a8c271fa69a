/*
 * Builds the dashboard's activity summary for the last 30 calendar days in the configured time
 * zone. It makes one counting query over 30 daily ranges and five event queries over the whole
 * span, one per event kind, each capped at ten results. ActivitySummary.from then combines these
 * with the time zone.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.ActivitySummary;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.appliance.EventKind;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.appliance.TimeRange;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;

@Authorized
@ConnectorSetupComplete
@Path(value = "dashboard")
@ApplicationScoped
public class DashboardResource {

    /**
     * windowDays sets both the number of daily buckets and the span of the event searches;
     * maxPerType is the limit passed to each findEvents call.
     */
    private final int windowDays = 30;
    private final int maxPerType = 10;

    @Inject TimeProvider clock;
    @Inject ConfigurationStore configurationStore;
    @Inject EventService eventRepository;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/")
    public Response getDashboard() {
        final var config = configurationStore.getConfig();
        final var timezone = clock.zoneById(config.getSettings().getTimeZoneId());
        // Midnight of the current day in the configured zone, so day boundaries follow local time
        // rather than UTC.
        final var today = clock.now()
            .atZone(timezone.toZoneId())
            .withHour(0)
            .withMinute(0)
            .withSecond(0)
            .withNano(0);
        final var tomorrow = today.plusDays(1);

        // One range per day, oldest first
        List<TimeRange> windows = new ArrayList<>();
        // d=0 gives [today, tomorrow) and d=29 gives the day 29 days back. Because addFirst
        // prepends, the list runs oldest first and ends with today.
        for (int d = 0; d < windowDays; d++) {
            var start = today.minusDays(d).toInstant();
            var end = tomorrow.minusDays(d).toInstant();
            windows.addFirst(new TimeRange(start, end));
        }

        final var dailyCounts = eventRepository.countByType(windows);
        // Starts at today minus 29 days and ends at tomorrow, so it covers exactly the 30 buckets
        // above.
        final var monthlyRange = new TimeRange(today.minusDays(windowDays - 1).toInstant(), tomorrow.toInstant());

        // Each kind is queried separately, so up to five times maxPerType events (50) can be
        // returned.
        final var attemptEvents = eventRepository.findEvents(monthlyRange, EventKind.ATTEMPT, maxPerType);
        final var loginEvents = eventRepository.findEvents(monthlyRange, EventKind.LOGIN, maxPerType);
        final var passThroughEvents = eventRepository.findEvents(monthlyRange, EventKind.PASSTHROUGH, maxPerType);
        final var failedEvents = eventRepository.findEvents(monthlyRange, EventKind.FAILED, maxPerType);
        final var ipAddressBlockEvents = eventRepository.findEvents(monthlyRange, EventKind.IP_ADDRESS_BLOCK, maxPerType);

        return Response.status(Status.OK)
            .entity(ActivitySummary.from(timezone, dailyCounts, attemptEvents, loginEvents, passThroughEvents, failedEvents, ipAddressBlockEvents))
            .build();

    }

}
