package com.elronor.events2.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An aggregate where each EventFilter in the aggregate is tested.
 *
 */
public abstract class AggregateFilter extends AbstractEventFilter {
    
    /**
     * Members are kept in insertion order and without duplicates, as judged by each filter's
     * equals.
     */
    private List filters;
    
    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.filter.AggregateFilter");
    
    protected AggregateFilter() {
        filters = new ArrayList();
    }
    
    /**
     * Adds the specified EventFilter to this AggregateFilter, returning
     * <code>true</code> if successful.
     * 
     * @param eventFilter the EventFilter to be added
     * @return <code>true</code> if the specified EventFilter was successfully
     *         added, <code>false</code> otherwise
     */
    public boolean addEventFilter(EventFilter eventFilter) {
        if (eventFilter == null) {
            String msg = "Tried to add null EventFilter to an " + getName();
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // A duplicate returns false without being added, so repeated child elements collapse to
        // one member.
        if (filters.contains(eventFilter)) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Adding " + eventFilter + " to " + getName());
        }
        return filters.add(eventFilter);
    }
    
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Only aggregates of the same concrete class compare equal, and their members must match
        // in order. An AndFilter never equals an OrFilter with the same members.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        return filters.equals(((AggregateFilter)obj).filters);
    }
    
    /**
     * The hash changes whenever a filter is added. Finish building an aggregate before putting it
     * in a hashed collection.
     */
    public int hashCode() {
        return filters.hashCode();
    }
    
    public String toString() {
        return getName() + filters.toString();
    }
    
    /**
     * Returns the backing list itself. Changes made through it alter this filter's members,
     * equality and hash.
     */
    public List getEventFilters() {
        return filters;
    }
    
    public Iterator getEventFilterIterator() {
        return filters.iterator();
    }
    
}
