/*
 * Lazily created single filter that passes every EventType that gets through validate, and lets
 * validate throw for any non-concrete type.
 */
package com.elronor.events2.filter;

import com.elronor.events2.event.EventType;

import org.apache.log4j.Logger;

/**
 * Singleton that passes ALL EventTypes that pass validation.
 *
 */
public class AllFilter extends AbstractEventFilter {
    private static AllFilter instance = null;
    
    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.filter.AllFilter");
    
    private AllFilter() {    
    }
    
    public static AllFilter getInstance() {
        if (instance == null) {
            instance = new AllFilter();
        }
        return instance;
    }
    
    public boolean doesPass(EventType eventType) {
        // This call is the only way to fail, by throwing for a non-concrete type.
        validate(eventType);
        return true;
    }
}
