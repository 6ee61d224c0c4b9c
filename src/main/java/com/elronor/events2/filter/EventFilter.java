package com.elronor.events2.filter;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

/**
 * Filters incoming Events so that only Events that pass the filter continue
 * on for further processing.
 * <p>
 * <code>EventFilter</code>s are <em>not</em> required to be thread safe.
 *
 */
public interface EventFilter {
    
    /**
     * Answers whether or not the specified EventType passes the filter.
     * 
     * @param eventType the EventType to test
     * @return <code>true</code> if the specified EventType passes the filter.
     * @throws IllegalArgumentException if the specified EventType is not concrete
     */
    public boolean doesPass(EventType eventType);
    
    /**
     * Answers whether or not the specified Event passes the filter.
     * 
     * @param event the Event to test
     * @return <code>true</code> if the specified Event passes the filter.
     */
    public boolean doesPass(Event event);
    
}
