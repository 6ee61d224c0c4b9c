package com.elronor.events2.filter;

import com.elronor.events2.event.EventType;

import org.apache.log4j.Logger;

/**
 * Inverts another filter: an event type passes exactly when the wrapped filter rejects it.
 */
public class NotFilter extends AbstractEventFilter {

	private EventFilter eventFilter;

	private static final Logger logger = Logger.getLogger(NotFilter.class.getName());
	
	private NotFilter (EventFilter eventFilter) {
		this.eventFilter = eventFilter;
	}
	
	/**
	 * A null filter is refused here, so doesPass, equals and hashCode never need a null check.
	 * Each call returns a new instance.
	 */
	public static NotFilter getInstance(EventFilter eventFilter) {
		if (eventFilter == null) {
			String msg = "Tried to get an instance of a NotFilter with a null EventFilter";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		return new NotFilter(eventFilter);
	}

	public EventFilter getEventFilter() {
		return eventFilter;
	}
	
	/**
	 * @param eventType
	 * @return Whether or not the {@link EventType} eventType passes the filter
	 */
	public boolean doesPass(EventType eventType) {

		validate(eventType);

		// return the opposite of what passing this event type
		// to the filter returns
		return !eventFilter.doesPass(eventType);
	}

  public boolean equals(Object obj) {
  	if (obj == null) {
			return false;
		}
        
		if (this == obj) {
			return true;
		}
        
		if (!getClass().equals(obj.getClass())) {
			return false;
		}
        
		// Two instances are equal if their 
		// event filters are equal
		return eventFilter.equals(((NotFilter)obj).eventFilter);
  }
    
	/**
	 * @return The hash code of the underlying event filter, negated
	 */
  public int hashCode() {
  	// Equal NotFilters wrap equal filters, so their negated hashes also match, as equals requires.
  	return -eventFilter.hashCode();
  }
  
  public String toString() {
    return getName() + "(" + eventFilter + ")";
	}
}
