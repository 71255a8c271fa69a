package com.zenmetor.ubiquitous.ldap;

import java.util.List;

/**
 * Service for querying and managing report metric data.
 */
public interface ReportRepository {
    /**
     * Save data in the database.
     * 
     * @param key resource key
     */
    void submit(ResourceKey key);

    /**
     * Retrieve aggregation data from the database.
     * 
     * @param windows a list of windows
     */
    List<WindowStats> query(List<TimeWindow> windows);

    /**
     * Find each record matching a category from a fixed time window.
     * 
     * @param window   time window
     * @param category category
     * @param max      absolute maximum number of items
     * @return a page
     */
    List<KeyedTimestamp> search(TimeWindow window, EventCategory category, int max);
}
