package com.elronor.events2.router;

import com.elronor.events2.EventConfigurationBuilder;
import com.elronor.events2.EventConfigurationException;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSystemException;
import com.elronor.events2.filter.AllFilter;
import com.elronor.events2.filter.EventFilter;
import com.elronor.events2.filter.EventFilterBuilder;
import com.elronor.events2.metadata.MetadataProcessorBuilder;
import com.elronor.events2.metadata.MetadataProcessorDescriptors;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builder responsible for building event routers from configuration. This class
 * is able to handle changes to the configuration of existing routers and will
 * reject the loading of malformed configuration data.
 */
public class EventRouterBuilder extends EventConfigurationBuilder
{

    private static final Logger            logger = Logger
                                                      .getLogger("com.elronor.events2.router"
                                                                      + ".EventRouterBuilder");

    /**
     * Static and shared by all builder instances, keyed by router id, so routers outlive a single
     * build and are reused on the next one.
     */
    private static Map<String, EventRouter> routers;

    /**
     * Ids configured by this build; anything in routers not listed here is removed once building
     * finishes.
     */
    private Set<String>                     builtRouterIds              = new HashSet<>();

    private EventFilterBuilder              filterBuilder          = null;

    private MetadataProcessorBuilder        metadataProcessorBuilder    = null;

    /**
     * Ensures the map exists before any builder runs.
     */
    static
    {
        resetRouters();
    }

    /**
     * Create a new builder operating on the specified configuration document.
     * 
     * @param document
     *            the configuration to operate on
     */
    public EventRouterBuilder(Document document)
    {
        super(document);
        filterBuilder = new EventFilterBuilder(document);
        metadataProcessorBuilder = new MetadataProcessorBuilder(document);
    }

    /**
     * Clear out any known routers.
     */
    public static void resetRouters()
    {
        routers = new HashMap<>();
    }

    /**
     * Build all of the event routers found in the document passed to the
     * constructor of this builder.
     * 
     * @throws EventSystemException
     */
    public void buildEventRouters() throws EventSystemException
    {
        Element element = getEventRoutersElement();
        // With no EventRouters element nothing is built and existing routers are left in place.
        if (element != null)
        {
            buildEventRouters(element);
            // Must run after building so builtRouterIds holds every configured id.
            removeUnconfiguredRouters();
        }
    }

    /**
     * @return the element that contains all the event routers that need to be
     *         built.
     */
    private Element getEventRoutersElement()
    {
        return getRootElementChild("EventRouters");
    }

    /**
     * Build all of the routers specified in the EventRouters element passed in
     * to this method.
     * 
     * @param element
     * @throws EventSystemException
     */
    private void buildEventRouters(Element element)
                    throws EventSystemException
    {
        if (element == null)
        {
            String error = "Tried to build event routers from null element";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        List eventRouterElements = element.selectNodes("EventRouter");
        for (Object eventRouterElement : eventRouterElements)
        {
            buildEventRouter((Element) eventRouterElement);
        }
    }

    /**
     * Build an individual router from the given router element.
     * 
     * @param element
     * @throws EventSystemException
     */
    private void buildEventRouter(Element element) throws EventSystemException
    {
        if (element == null)
        {
            String error = "Tried to build event router from null element";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        String id = getRouterId(element);
        EventRouter existingRouter = routers.get(id);
        EventRouter router = existingRouter != null
            ? buildExistingEventRouter(element, id, existingRouter)
            : buildNewEventRouter(element, id);
        // Settings apply to reused routers too. Active is set before configuration:
        // setActive(false) stops the router, and setConfiguration restarts only routers that were
        // started and are active.
        router.setPriority(getRouterPriority(element));
        router.setActive(getRouterActive(element));
        router.setConfiguration(getRouterParameters(element));
        router.setMetadataProcessors(getMetadataProcessors(element));
        // Marks the id as configured so removeUnconfiguredRouters keeps it.
        builtRouterIds.add(id);
        EventManager.getInstance().addRouter(router, getRouterFilter(element));
    }

    /**
     * If the class of the existing router matches the class specified in the
     * configuration then the existing router is returned. If it does not match
     * then the existing router is removed from the event manager, and a new
     * router of the correct class is created in its place, this new router is
     * then returned.
     * 
     * @param element
     * @param id
     * @param existingRouter
     * @return
     * @throws EventConfigurationException
     */
    private EventRouter buildExistingEventRouter(Element element, String id,
                    EventRouter existingRouter) throws EventConfigurationException
    {
        // Classes are compared by fully qualified name; a changed class replaces the router
        // instead of reconfiguring it.
        if (!existingRouter.getClass().getName()
                        .equals(getRouterClassName(element)))
        {
            EventManager.getInstance().removeRouter(existingRouter);
            routers.remove(id);
            return buildNewEventRouter(element, id);
        }
        else
        {
            return existingRouter;
        }
    }

    /**
     * Used to build a new EventRouter of the class type specified in element.
     * The class is checked to ensure that it is a valid EventRouter and can
     * have an instance created from it. If those conditions are met then the
     * new EventRouter is returned.
     * 
     * @param element
     * @param id
     * @return
     * @throws EventConfigurationException
     */
    private EventRouter buildNewEventRouter(Element element, String id)
                    throws EventConfigurationException
    {
        String className = getRouterClassName(element);
        EventRouter router;
        try
        {
            Class routerClass = Class.forName(className);
            // Checked before instantiation so a class that is not an EventRouter is never
            // constructed.
            if (!EventRouter.class.isAssignableFrom(routerClass))
            {
                String error = "Can not build event router " + id + ": "
                                + className + " is not an EventRouter";
                logger.error(error);
                throw new EventConfigurationException(error);
            }
            // Requires a public no-argument constructor; any reflection failure is wrapped in
            // EventConfigurationException below.
            Constructor constructor = routerClass.getConstructor();
            router = (EventRouter) constructor.newInstance();
        }
        catch (EventConfigurationException e)
        {
            // Rethrown unchanged so the specific message is not wrapped by the generic handler.
            throw e;
        }
        catch (Exception e)
        {
            String error = "Unable to build event router (id=" + id
                            + ", class=" + className + ")";
            logger.error(error, e);
            throw new EventConfigurationException(error, e);
        }
        router.setId(id);
        // Added to the shared map only after construction succeeded.
        routers.put(id, router);
        return router;
    }

    /**
     * Remove any references to routers not currently configured in the event
     * configuration (building).
     */
    private void removeUnconfiguredRouters()
    {
        // Removes through the iterator so the map can shrink while it is being walked.
        Iterator i = routers.keySet().iterator();
        while (i.hasNext())
        {
            String id = (String) i.next();
            if (!builtRouterIds.contains(id))
            {
                EventManager.getInstance().removeRouter(routers.get(id));
                i.remove();
            }
        }
    }

    /**
     * @param element
     *            to get the ID from
     * @return Router ID attribute
     * @throws EventConfigurationException
     */
    private String getRouterId(Element element)
                    throws EventConfigurationException
    {
        return getRequiredAttribute(element, "id");
    }

    /**
     * @param element
     *            to get the active flag from
     * @return Router active attribute
     */
    private boolean getRouterActive(Element element)
    {
        return getBooleanAttribute(element, "active", true);
    }

    /**
     * @param element
     *            to get the class name from
     * @return Router class name attribute
     * @throws EventConfigurationException
     */
    private String getRouterClassName(Element element)
                    throws EventConfigurationException
    {
        return getRequiredAttribute(element, "class");
    }

    /**
     * @param element
     *            to get the priority from
     * @return Router default priority attribute
     */
    private int getRouterPriority(Element element)
    {
        // Same default as AbstractEventRouter's priority field.
        return getIntegerAttribute(element, "priority", Integer.MAX_VALUE / 2);
    }

    /**
     * @param element
     *            This is the element passed into buildEventRouter
     * @return the element representing the Parameters defined for the event
     *         router.
     */
    private Element getRouterParameters(Element element)
    {
        // Null when there is no Parameters child; that null is passed straight to
        // setConfiguration.
        return getChild(element, "Parameters");
    }

    /**
     * @param element
     * @return Router metadata processors for the given element's children
     * @throws EventConfigurationException
     */
    private MetadataProcessorDescriptors getMetadataProcessors(Element element)
                    throws EventConfigurationException
    {
        Element refElement = getChild(element, "MetadataProcessorListRef");
        // Without a reference, null descriptors make the router fall back to the null metadata
        // processor.
        return refElement == null
            ? null
            : metadataProcessorBuilder.buildMetadataProcessorList(
                getRequiredAttribute(refElement, "ref"));
    }

    /**
     * @param element
     * @return Router filter for the given element's children
     * @throws EventConfigurationException
     */
    private EventFilter getRouterFilter(Element element)
                    throws EventConfigurationException
    {
        Element filterElement = getChild(element, "EventFilterRef");
        // Without a filter reference the router is registered with AllFilter.
        return filterElement == null
            ? AllFilter.getInstance()
            : filterBuilder.buildReferencedFilter(getRequiredAttribute(
                filterElement, "ref"));
    }
}
