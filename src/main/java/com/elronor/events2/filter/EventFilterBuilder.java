package com.elronor.events2.filter;

import com.elronor.events2.EventConfigurationBuilder;
import com.elronor.events2.EventConfigurationException;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds any number of EventFilters for a subsystem from an XML configuration resource.
 *
 */
public class EventFilterBuilder extends EventConfigurationBuilder {

    private Element eventFiltersElement;
    /**
     * Ids whose referenced filter has finished building. Later references to them reuse the
     * earlier result instead of rebuilding.
     */
    private Set builtReferencedFilterIds = new HashSet();
    
    /**
     * Keeps track of the id of reference filters in the filter currently being
     * built to detect circular references
     */
    private List referencedFilterIdChain = new ArrayList();
    
    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.filter.EventFilterBuilder");
    
    public EventFilterBuilder(Document document) {
        super(document);
    }

    /**
     * Builds the filter stored under an EventFilter element with this id. The id must be marked as
     * in progress before children are built, so a nested reference back to it is caught as
     * circular.
     */
    public EventFilter buildReferencedFilter(String id)
            throws EventConfigurationException {
        if (isReferencedFilterBuilt(id)) {
            return ReferencedFilter.getInstance(id);
        }

        beginReferencedFilterBuild(id);
        if (logger.isDebugEnabled()) {
            logger.debug("Building referenced filter with id \"" + id + "\"");
        }

        Element refElement = getEventFilterElement(id);
        EventFilter filter = buildEventFilter(getFirstChild(refElement));

        // This runs only on success. If building throws, the id stays in the in-progress chain.
        endReferencedFilterBuild(id);
        return ReferencedFilter.getInstance(id, filter);
    }
    
    // The constructSomeGeneric() methods are invoked reflectively so do not
    // delete them or change their signatures.
    
    public EventFilter constructEventFilterRef(Element element)
            throws EventConfigurationException {
        return buildReferencedFilter(getRequiredAttribute(element, "ref"));
    }
    
    public EventFilter constructAllFilter(Element element) {
        return AllFilter.getInstance();
    }
    
    public EventFilter constructNoneFilter(Element element) {
        return NoneFilter.getInstance();
    }

    public EventFilter constructEventTypeFilter(Element element)
            throws EventConfigurationException {
        return getEventTypeFilter(getRequiredAttribute(element, "type"));
    }
    
    public EventFilter constructEventLevelFilter(Element element)
            throws EventConfigurationException {
        return getEventLevelFilter(getRequiredAttribute(element, "level"));
    }
    
    public EventFilter constructNotFilter(Element element)
            throws EventConfigurationException {
        // Wraps the single filter built from the element returned by getFirstChild.
        return NotFilter.getInstance(buildEventFilter(getFirstChild(element)));
    }

    public EventFilter constructOrFilter(Element element)
            throws EventConfigurationException {
        return (buildAggregateFilter(OrFilter.getInstance(), element));
    }

    public EventFilter constructAndFilter(Element element)
            throws EventConfigurationException {
        return (buildAggregateFilter(AndFilter.getInstance(), element));
    }
    
    /**
     * Every child element becomes a member. Children that build to an equal filter, such as two
     * identical EventType elements sharing a cached instance, are kept once.
     */
    private EventFilter buildAggregateFilter(AggregateFilter filter,
        Element element) throws EventConfigurationException {
        
        for (Iterator i = element.elementIterator(); i.hasNext();) {
            filter.addEventFilter(buildEventFilter((Element)i.next()));
        }
        return filter;
    }

    /**
     * Builds an event filter from the specified element. It will work with any
     * recognized event filter element, not just those element that are
     * children of the root element. However, it is recommended that
     * buildReferencedFilter(String) be used instead, to detect circular
     * references. This method is intended for internal use only.
     * 
     * @param element the element that corresponds to an event filter
     * @return the event filter for the specified event filter element
     * @throws EventConfigurationException if the specified element does not
     *             correspond to an event filter, or an exception occurs during
     *             construction of the event filter
     * @see #buildReferencedFilter(String)
     */
    private EventFilter buildEventFilter(Element element)
            throws EventConfigurationException {
        
        String error = "Unable to build event filter for element "
            + element.getName();
        
        try {
            // use reflection to directly call the appropriate constructor method
            String methodName = "construct" + element.getName();
            Method method = getClass().getMethod(methodName,
                new Class[] { Element.class });
            return (EventFilter) method.invoke(this, new Object[] { element });
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside a construct method are unwrapped. Configuration exceptions,
            // Errors and unchecked exceptions propagate as they are; only other checked causes are
            // wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof EventConfigurationException) {
                throw (EventConfigurationException)cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                logger.error(error, cause);
                throw new EventConfigurationException(error, cause);
            }
        } catch (Exception e) {
            // This catches an element name with no matching construct method
            // (NoSuchMethodException) and reports it as a configuration error.
            logger.error(error, e);
            throw new EventConfigurationException(error, e);
        }
    }

    private boolean isReferencedFilterBuilt(String id) {
        return builtReferencedFilterIds.contains(id);
    }

    /**
     * Performs circular reference detection.
     * 
     * @param id the ID of the referenced filter about to be built
     * @throws EventConfigurationException if a circular reference exists
     */
    private void beginReferencedFilterBuild(String id)
            throws EventConfigurationException {
        // detect circular references
        boolean circular = referencedFilterIdChain.contains(id);
        // The id is added before throwing so the message shows the whole loop, for example [a, b,
        // a].
        referencedFilterIdChain.add(id);
        if (circular) {
            String msg =
                "Circular event filter reference: " + referencedFilterIdChain.toString();
            logger.error(msg);
            throw new EventConfigurationException(msg);
        }
    }
    
    private void endReferencedFilterBuild(String id) {
        builtReferencedFilterIds.add(id);
        // Since an id is only added after the contains check fails, it appears once in the chain
        // and one removal clears it.
        referencedFilterIdChain.remove(id);
    }
    
    private Element getEventFiltersElement() throws EventConfigurationException {
        // The EventFilters element is looked up once and cached for the rest of this builder's
        // life.
        if (eventFiltersElement == null) {
            eventFiltersElement = getRequiredRootElementChild("EventFilters");
        }
        return eventFiltersElement;
    }

    private Element getEventFilterElement(String id)
            throws EventConfigurationException {
        // For example, id "inbound" gives EventFilter[@id="inbound"]. Only direct EventFilter
        // children of EventFilters are searched, and a duplicate id yields the first match.
        String xPath = "EventFilter[@id=\"" + id + "\"]";
        Element eventFilterElement = (Element) getEventFiltersElement().selectSingleNode(xPath);
        if (eventFilterElement == null) {
            String msg =
                "No EventFilter element with id=\"" + id + "\" found in document";
            logger.error(msg);
            throw new EventConfigurationException(msg);
        }
        return eventFilterElement;
    }

    private EventFilter getEventTypeFilter(String name)
            throws EventConfigurationException {
        EventType eventType = EventType.getType(name);
        if (eventType == null) {
            String msg =
                "\"" + name + "\" is not a valid event type name";
            logger.error(msg);
            throw new EventConfigurationException(msg);
        }
        return EventTypeFilter.getInstance(eventType);
    }
    
    private EventFilter getEventLevelFilter(String name)
            throws EventConfigurationException {
        EventLevel eventLevel = EventLevel.getLevel(name);
        if (eventLevel == null) {
            String msg =
                "\"" + name + "\" is not a valid event level name";
            logger.error(msg);
            throw new EventConfigurationException(msg);
        }
        return EventLevelFilter.getInstance(eventLevel);
    }

}
