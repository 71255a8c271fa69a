package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.e.Event;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Service for querying and managing informational event data.
 */
public interface EventRepository {
    /**
     * Update or insert a single event instance.
     * 
     * @param Event a database entity instance
     */
    void save(Object Event);

    /**
     * Delete an event.
     * 
     * @param event the event
     */
    void delete(Object event);

    /**
     * Refresh any entity fields.
     * 
     * @param ms the entity
     */
    void refresh(Object ms);

    /**
     * Find event markers by fixed time window.
     * 
     * @param from  the oldest boundary
     * @param until the newest boundary
     * @return the event markers
     */
    List<EventMarker> findSummaries(Instant from, Instant until);

    /**
     * Find named counters for an event type within a time window.
     * 
     * @param scope A fixed scope type
     * @param from  the oldest boundary
     * @param until the newest boundary
     * @param limit absolute maximum number of items
     * @return the named counters
     */
    List<NamedCounter> findTopTypes(Event.Type scope, Instant from, Instant until, int limit);

    /**
     * Find an event at a result offset.
     * 
     * @param offset the database offset
     * @return the event instance (if found)
     */
    Optional<Event> findEvent(int offset);

    /**
     * Delete all events in the database before a given time and date.
     * 
     * @param date  anchor point
     */
    void deleteBefore(Instant date);
}
