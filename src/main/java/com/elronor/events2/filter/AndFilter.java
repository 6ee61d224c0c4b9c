/*
 * Filter that passes an EventType only when every filter added to it passes that type. Each
 * getInstance call returns a new, empty instance.
 */
package com.elronor.events2.filter;

import com.elronor.events2.event.EventType;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class AndFilter extends AggregateFilter {
    
    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.filter.AndFilter");
    
    private AndFilter() {
    }
    
    public static AndFilter getInstance() {
        return new AndFilter();
    }
    
    public boolean doesPass(EventType eventType) {
        validate(eventType);
        for (Iterator i = getEventFilterIterator(); i.hasNext();) {
            EventFilter filter = (EventFilter)i.next();
            if (!filter.doesPass(eventType)) {
                // Stops at the first filter that fails. With no filters added, every concrete type
                // passes.
                return false;
            }
        }
        return true; // passed ALL the filters
    }

}
