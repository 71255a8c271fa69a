/*
 * Serves a JSON dashboard summarising the last 30 days of events, computed in the configured time
 * zone. getDashboard builds the day boundaries, asks EventStore for one series entry per day and
 * for the top entries of five event types over the whole window, then wraps everything in an
 * ActivityReport. The class annotations restrict access to authorized callers once connector setup
 * is complete.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.config.ActivityReport;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.service.EventType;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.EventStore;
import com.zenmetor.ubiquitous.service.TimeRange;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@Authorized
@ConnectorSetupComplete
@Path("dashboard")
@ApplicationScoped
public class DashboardResource {
    /**
     * Days covered by both the per-day series and the top lists.
     */
    private final int windowDays = 30;
    /**
     * Upper bound on entries requested for each top list.
     */
    private final int topCount = 10;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response getDashboard() {
        TimeZone tz = clock.timeZone(configStore.current().configuration().timeZone());
        // Truncates the clock to local midnight so each range is one calendar day in the
        // configured zone; plusDays keeps local time, so a DST day can be 23 or 25 hours long.
        ZonedDateTime now = clock.now().atZone(tz.toZoneId()).withHour(0).withMinute(0).withSecond(0).withNano(0);
        ZonedDateTime tomorrow = now.plusDays(1);
        
        // fetch time-series data
        List<TimeRange> ranges = new ArrayList<TimeRange>();
        // Builds the day ranges: i=0 is today's midnight to tomorrow's midnight, and i=29 is the
        // day 29 days back; addFirst leaves them oldest first.
        for (int i = 0; i < windowDays; i++) {
            Instant start = now.minusDays(i).toInstant();
            Instant end = tomorrow.minusDays(i).toInstant();
            ranges.addFirst(new TimeRange(start, end));
        }
        List timeSeries = eventStore.series(ranges);

        // fetch top clients
        TimeRange windowRange = new TimeRange(now.minusDays(windowDays - 1).toInstant(), tomorrow.toInstant());
        List<String> attemptedClients = eventStore.top(windowRange, EventType.ATTEMPT, topCount);
        List<String> allowedClients = eventStore.top(windowRange, EventType.LOGIN, topCount);
        List<String> allowedPassthroughClients = eventStore.top(windowRange, EventType.PASSTHROUGH, topCount);
        List<String> blockedClients = eventStore.top(windowRange, EventType.FAILED, topCount);
        List<String> blockedAddresses = eventStore.top(windowRange, EventType.IP_ADDRESS_BLOCK, topCount);

        // The time zone is passed along with the data.
        ActivityReport activityReport = ActivityReport.from(
            tz,
            timeSeries,
            attemptedClients,
            allowedClients,
            allowedPassthroughClients,
            blockedClients,
            blockedAddresses);
        
        return Response
            .status(Response.Status.OK)
            .entity(activityReport)
            .build();
    }

    @Inject
    Clock clock;
    @Inject
    ConfigStore configStore;
    @Inject
    EventStore eventStore;
}
