/*
 * Records endpoint events and answers per-type counts and per-user tallies over time ranges.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.List;

public interface EventService {
	void record(Endpoint endpoint);
	
	List<WindowStats> countByType(List<TimeRange> ranges);
	
	List<Tally> findEvents(TimeRange range, EventKind kind, int count);
}
