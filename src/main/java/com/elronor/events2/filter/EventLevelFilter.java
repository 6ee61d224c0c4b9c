package com.elronor.events2.filter;

import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A filter that passes any concrete EventType with an EventLevel greater
 * than or equal to the EventLevel specified at construction.
 *
 */
public class EventLevelFilter extends AbstractEventFilter {

    private EventLevel eventLevel; // the minimum level that passes this filter
    /**
     * One cached instance per level, shared by all callers until resetFilters replaces the map.
     */
    private static Map filters;
    
    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.filter.EventLevelFilter");
    
    static {
        // Creates the cache map, which must exist before the first getInstance call.
        resetFilters();
    }
    
    private EventLevelFilter(EventLevel eventLevel) {
        this.eventLevel = eventLevel;
    }
    

    /**
     * Gets the EventLevelFilter for the specified EventLevel.
     * 
     * @param eventLevel the EventLevel to test
     * @return the EventLevelFilter for the specified EventLevel.
     */
    public static EventLevelFilter getInstance(EventLevel eventLevel) {
        if (eventLevel == null) {
            String msg = "Tried to get an instance of an "
                + "EventLevelFilter with a null EventLevel";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        // Repeated requests for one level return the same instance, so identity-based comparisons
        // between them hold.
        EventLevelFilter filter = (EventLevelFilter)filters.get(eventLevel);
        if (filter == null) {
            filter = new EventLevelFilter(eventLevel);
            filters.put(eventLevel, filter);
        }
        return filter;
    }
    
    /**
     * Discards all cached EventLevelFilter instances.
     */
    public static void resetFilters() {
        // Instances handed out earlier stay usable but are no longer the ones getInstance returns.
        filters = new HashMap();
    }

    public boolean doesPass(EventType eventType) {
        validate(eventType);
        // For example, a HIGH filter passes WARNING and ERROR types and rejects LOW ones.
        return eventType.getLevel().isAtOrAbove(eventLevel);
    }
    
    public String toString() {
        return getName() + "(" + eventLevel + ")";
    }

}
