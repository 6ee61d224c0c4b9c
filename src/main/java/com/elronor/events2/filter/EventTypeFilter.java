/*
 * Keeps one cached filter per EventType and passes a concrete type when EventType.isOneOf accepts
 * it against the stored type. getInstance returns the cached filter for a type or creates and
 * stores one on the first request, and resetFilters drops the whole cache.
 */
package com.elronor.events2.filter;

import com.elronor.events2.event.EventType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A filter that passes concrete EventTypes that are one of the EventType
 * specified at construction.
 *
 */
public class EventTypeFilter extends AbstractEventFilter {

    private EventType eventType;
    /**
     * Maps each EventType to its filter; repeated getInstance calls with the same type return the
     * same object until resetFilters.
     */
    private static Map filters;
    
    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.filter.EventTypeFilter");
    
    static {
        resetFilters();
    }
    
    private EventTypeFilter(EventType eventType) {
        if (eventType == null) {
            String msg = "Tried to construct an EventTypeFilter with a null EventType";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        this.eventType = eventType;
    }

    /**
     * Gets the EventTypeFilter for the specified EventType. 
     * 
     * @param eventType the EventType to test
     * @return the EventTypeFilter for the specified EventType.
     */
    public static EventTypeFilter getInstance(EventType eventType) {
        if (eventType == null) {
            String msg = "Tried to get an instance of an "
                + "EventTypeFilter with a null EventType";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        EventTypeFilter filter = (EventTypeFilter)filters.get(eventType);
        if (filter == null) {
            filter = new EventTypeFilter(eventType);
            filters.put(eventType, filter);
        }
        return filter;
    }
    
    /**
     * Filters handed out earlier stay usable, but later calls build new instances, so identity
     * comparisons with old filters no longer hold.
     */
    public static void resetFilters() {
        filters = new HashMap();
    }

    public boolean doesPass(EventType eventType) {
        validate(eventType);
        // The tested type is the receiver and the stored type is the argument.
        return eventType.isOneOf(this.eventType);
    }
    
    public String toString() {
        return getName() + "(" + eventType + ")";
    }

}
