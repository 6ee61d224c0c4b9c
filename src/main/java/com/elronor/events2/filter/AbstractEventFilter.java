package com.elronor.events2.filter;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import org.apache.log4j.Logger;

/**
 * Simplifies implementation of EventFilter.
 *
 */
public abstract class AbstractEventFilter implements EventFilter {
    
    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.filter.AbstractEventFilter");
    
    /**
     * Rejects a null Event here; the subclass's doesPass(EventType) then checks that the type is
     * concrete.
     */
    public boolean doesPass(Event event) {
        validate(event);
        return doesPass(event.getEventType());
    }
    
    public String toString() {
        return getName();
    }    
    
    /**
     * Returns a clean name for this filter.
     */
    protected String getName() {
        // For example, "com.elronor.events2.filter.AndFilter" becomes "AndFilter". A class
        // with no package keeps its full name, because lastIndexOf returns -1.
        String s = getClass().getName();
        return s.substring(s.lastIndexOf('.') + 1);
    }

    /**
     * Validates the specified EventType, throwing an
     * IllegalArgumentException if it is not concrete.
     */
    protected void validate(EventType eventType) {
        // Subclasses call this first so that even an AllFilter rejects non-concrete types.
        if (!EventType.isConcreteType(eventType)) {
            String msg = getName() + " tried to test non-concrete EventType: "
                + eventType;
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Validates the specified Event, throwing an IllegalArgumentException if it
     * is <code>null</code>.
     */
    protected void validate(Event event) {
        if (event == null) {
            String msg = getName() + " tried to test null Event";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }

}
