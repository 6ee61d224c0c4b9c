/*
 * Keeps a registry of named filters keyed by id, so a filter can be declared once and referred to
 * elsewhere by name; evaluation forwards to whichever filter is currently bound to that id. The
 * map is shared by all instances and lasts until resetFilters replaces it.
 */
package com.elronor.events2.filter;

import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.EventType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReferencedFilter extends AbstractEventFilter {
	
	private String id;
	private EventFilter eventFilter;
	private static Map filters;
	
	private static final Logger logger = Logger.getLogger(ReferencedFilter.class.getName());
	
	// Initialize this class by resetting the map of filters
	static {
		resetFilters();
	}
	
	// Constructor is private
	private ReferencedFilter(String id, EventFilter eventFilter) {
		this.id = id;
		this.eventFilter = eventFilter;
	}
	
	public static ReferencedFilter getInstance(String id, EventFilter eventFilter) {
		if (StringUtil.isNullEmptyOrBlank(id) || eventFilter == null) {
			String error = "Tried to get an instance of a ReferencedFilter with invalid " +
			               "id (" + id + ") or filter (" + eventFilter + ")";
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
		
		// Registering an id that already exists rebinds the same object instead of creating a new
		// one, so anything already holding that reference sees the new filter.
		ReferencedFilter instance = getInstance(id);
		if (instance != null) {
			instance.eventFilter = eventFilter;
		}
		else {
			instance = new ReferencedFilter(id, eventFilter);
			filters.put(id, instance);
		}
		
		return instance;
	}
	
	public static ReferencedFilter getInstance(String id) {
		return (ReferencedFilter)filters.get(id);
	}
	
	/**
	 * Instances created earlier keep working, but getInstance(id) returns null for them until they
	 * are registered again.
	 */
	public static void resetFilters() {
		filters = new HashMap();
	}
	
	public String getId() {
		return id;
	}
	
	public EventFilter getEventFilter() {
		return eventFilter;
	}
	
	public boolean doesPass(EventType eventType) {
		return eventFilter.doesPass(eventType);
	}
	
	public String toString() {
    return getName() + "(" + id + ", " + eventFilter.toString() + ")";
	}
}
