package com.elronor.events2.filter;

import com.elronor.events2.event.EventType;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class OrFilter extends AggregateFilter {
	
	private static final Logger logger = Logger.getLogger(OrFilter.class.getName());
	
	private OrFilter () {
		super();
	}
	
	/**
	 * Each call returns a new, separate aggregate.
	 */
	public static OrFilter getInstance() {
		return new OrFilter();
	}
	
	/**
	 * @param eventType
	 * @return Whether or not the eventType passes ANY of the eventFilters
	 */
	public boolean doesPass(EventType eventType) {
		
		validate(eventType);
		
		// Check each event filter
		for (Iterator i = getEventFilterIterator(); i.hasNext(); ) {
			EventFilter filter = (EventFilter)i.next();
			
			// If ANY of the filters are passed, return true
			if (filter.doesPass(eventType)) {
				return true;
			} 
		}

		// no event filter ever returned true
		return false;

	}
}
