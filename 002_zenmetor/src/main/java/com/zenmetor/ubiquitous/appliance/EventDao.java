/*
 * Event persistence: generic entity writes, per-type counts and per-user tallies over a time
 * window, lookup by id, and deletion before a cutoff.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.e.Event;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

public interface EventDao {
	void persist(Object entity);
	
	void remove(Object entity);
	
	void update(Object entity);
	
	List<EventCount> findCounts(Instant start, Instant end);
	
	List<UserCount> findEvents(Event.Type type, Instant start, Instant end, int limit);
	
	Optional<Event> findEventById(int id);
	
	void deleteOlderThan(Instant expiry);
}
