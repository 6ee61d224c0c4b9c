package com.elronor.events2;

import com.dalrolia.cluster.util.jmx.JmxHelper;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.filter.EventFilter;
import com.elronor.events2.router.EventRouter;
import com.elronor.events2.router.InboundEventRouter;
import com.elronor.events2.router.OutboundEventRouter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * A singleton class responsible for managing the event system. Events that need to
 * be published to all subscribers in the system should use this class.
 * </p>
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="SWL_SLEEP_WITH_LOCK_HELD",
    justification="Lock is held during startup")
public class EventManager {

    /** The minimum priority an event subscriber can have. */
    public static final int MIN_PRIORITY = Integer.MAX_VALUE;

    /** The "middle" priority for event subscribers. */
    public static final int MID_PRIORITY = Integer.MAX_VALUE >> 1;

    /** The maximum priority an event subscriber can have. */
    public static final int MAX_PRIORITY = 0x1;

    /** The default priority for an event subscriber. */
    public static final int DEF_PRIORITY = MID_PRIORITY;

    /** The subscriptions for the EventManager instance. */
    private EventSubscriptions subscriptions = new EventSubscriptions();

    /** The inbound event routers. */
    private Set<EventRouter> inboundEventRouters =
            Collections.synchronizedSet(new HashSet<EventRouter>());

    /** The event queue. */
    private IEventQueue eventQueue;

    /** The event dispatcher. */
    private EventDispatcher eventDispatcher = null;

    /** True if the manager has been started. */
    private boolean isStarted = false;

    /** The hasSubscriber(EventType) cache for the instance. */
    private volatile Map<EventType, Boolean> hasSubscriberCache;

    /** The singleton instance of the EventManager. */
    private static EventManager instance = null;

    /** The logger for the class. */
    private static final Logger logger =
        Logger.getLogger(EventManager.class);

    static {
        // a process that ends stops its event system, so the routers write out and close their files
        Runtime.getRuntime().addShutdownHook(new Thread(EventManager::resetInstance, "EventManager"));
    }

    /**
     * Protect constructor.
     *
     */
    private EventManager() {
        initialize();
    }

    /**
     * Returns the singleton instance of the EventManager.
     *
     * @return The singleton instance of the EventManager.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
            try {
                instance.start();
            } catch (EventSystemException evt) {
                logger.warn("Unexpected EventSystemException when starting"
                    + " new EventManager instance", evt);
            }
        }
        return instance;
    }

    /**
     * Resets the event manager instance, stopping it and unregistering its
     * event queue bean first.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.aboutToReset();
            instance = null;
        }
    }

    /**
     * Starts the EventManager, allowing it to begin processing and publishing
     * events.
     *
     * @throws EventSystemException An unexpected error happened while trying to
     * start the EventManager.
     */
    public synchronized void start() throws EventSystemException {
        if (isStarted) {
            return;
        }
        if (logger.isInfoEnabled()) {
            logger.info("Starting the event manager");
        }

        // start all event routers
        startAllEventRouters();

        // start the event dispatcher
        eventDispatcher.start();

        // wait for the event dispatcher to start running before continuing
        try {
            while (!eventDispatcher.isRunning()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // keep the interrupt status for the caller
            Thread.currentThread().interrupt();
        }

        // we've started
        isStarted = true;

        if (logger.isInfoEnabled()) {
            logger.info("Done starting the event manager");
        }
    }

    /**
     * Gracefully stops the event manager (waits for event queue to empty).
     */
    public void stop() {
        stop(false);
    }

    /**
     * Stops the event manager; depending on the value of "immediate", the event
     * dispatcher is either stopped immediately or after waiting for the event
     * queue to empty.
     *
     * @param immediate True to immediately stop the event manager, false to wait
     * for the queue to empty before stopping.
     */
    public synchronized void stop(boolean immediate) {
        if (!isStarted) {
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("Stopping event manager");
        }

        // now it's time to stop
        if (immediate) {
            eventDispatcher.stop();
        } else {
            gracefullyStopEventDispatcher();
        }

        // stop all event routers
        stopAllEventRouters();

        // we've stopped
        isStarted = false;
    }

    /**
     * Stops the event dispatcher, attempting to wait up to 30 seconds to empty
     * the queue first.
     *
     */
    private void gracefullyStopEventDispatcher() {
        if (!eventDispatcher.isRunning()) {
            return;
        }
        try {
            // wait for the queue to empty, but no longer than 30s
            if (logger.isDebugEnabled()) {
                logger.debug("Waiting for event queue to empty");
            }
            int count = 0;
            while (count++ < 60 && !eventQueue.isEmpty()) {
                Thread.sleep(500);
            }
            if (!eventQueue.isEmpty()) {
                logger.warn("After waiting, event queue still contains " +
                    eventQueue.size() + " events");
            }
        } catch (InterruptedException e) {
            logger.warn("Caught unexpected exception while waiting for"
                + " event queue to empty", e);
            logger.warn("Event queue contains " + eventQueue.size() +
                " events");
        }

        // now, send the stop command to the eventDispatcher
        try {
            eventDispatcher.stop();
            // wait for the thread to stop for 30s
            if (logger.isDebugEnabled()) {
                logger.debug("Waiting for event dispatcher to stop");
            }
            int count = 0;
            while (count++ < 60 && eventDispatcher.isRunning()) {
                Thread.sleep(500);
            }
            if (eventDispatcher.isRunning()) {
                logger.warn("After waiting, event dispatcher is " +
                    "still running");
            }
        } catch (InterruptedException e) {
            logger.warn("Caught unexpected exception while waiting" +
                " for event dispatcher to stop", e);
            logger.warn("Event dispatcher is " +
                (eventDispatcher.isRunning() ? "running" : "stopped"));
        }
    }

    /**
     * Adds an interested subscriber to the EventManager with the default priority.
     *
     * @param subscriber The subscriber.
     * @param filter The event filter for the subscriber.
     */
    public void subscribe(EventSubscriber subscriber, EventFilter filter) {
        subscribe(subscriber, filter, DEF_PRIORITY);
    }

    /**
     * Adds an interested subscriber to the EventManager.
     *
     * @param subscriber The subscriber.
     * @param filter The event filter for the subscriber.
     * @param priority The priority for the subscriber.
     */
    public void subscribe(EventSubscriber subscriber, EventFilter filter,
        int priority) {
        if (subscriber == null || filter == null) {
            String error = "Tried to subscribe using null " +
                ((subscriber == null) ? "subscriber" : "filter");
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        subscriptions.add(subscriber, filter, priority);
        resetHasSubscriberCache();
    }

    /**
     * Unsubscribes the specified subscriber.
     *
     * @param subscriber The subscriber.
     */
    public void unsubscribe(EventSubscriber subscriber) {
        if (subscriber == null) {
            String error = "Tried to unsubscribe null subscriber";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Removing subscriber: " + subscriber);
        }
        if (subscriptions.remove(subscriber)) {
            // something was removed, so reset this cache
            resetHasSubscriberCache();
        }
    }

    /**
     * Adds the EventRouter to the EventManager. An outbound router is subscribed
     * with its own priority; an inbound router is kept with the inbound routers.
     *
     * @param router The router to add to the EventSystem.
     * @param filter The event filter to use for the router.
     * @throws EventSystemException The router could not be started by the
     * EventManager.
     * @throws IllegalArgumentException The specified event router was null.
     */
    public void addRouter(EventRouter router, EventFilter filter)
        throws EventSystemException {
        if (router == null) {
            String error = "Tried to add null router";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Adding router: " + router.getId());
        }

        // if we're started, start the router
        if (isStarted()) {
            if (router.isActive()) {
                router.start();
            }
        }

        if (router instanceof OutboundEventRouter) {
            subscribe((OutboundEventRouter)router, filter, router.getPriority());
        } else if (router instanceof InboundEventRouter) {
            inboundEventRouters.add(router);
        }
    }

    /**
     * Removes the specified router and any subscriptions that match its event
     * subscriber.
     *
     * @param router The router to remove.
     */
    public void removeRouter(EventRouter router) {
        if (router == null) {
            String error = "Tried to remove null router";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Removing router: " + router);
        }

        // stop the router
        router.stop();

        // unsubscribe
        if (router instanceof OutboundEventRouter) {
            unsubscribe((OutboundEventRouter)router);
        } else if (router instanceof InboundEventRouter) {
            inboundEventRouters.remove(router);
        }
    }

    /**
     * Checks to see if any subscribers in the EventManager want the specified type
     * of event.
     *
     * @param eventType The type of event.
     * @return True if one or more subscribers want the event type, false if not.
     */
    public boolean hasSubscriber(EventType eventType) {
        if (eventType == null) {
            logger.warn("Tried to see if null event type has a subscriber");
            return false;
        }
        Map<EventType, Boolean> cache = hasSubscriberCache;
        Boolean cacheValue = cache.get(eventType);
        if (cacheValue != null) {
            return cacheValue;
        }
        boolean hasSubscriber = false;
        for (Iterator i = subscriptions.iterator(); i.hasNext() && !hasSubscriber;) {
            hasSubscriber = ((EventSubscription)i.next()).wantsEvent(eventType);
        }
        cache.put(eventType, hasSubscriber);
        return hasSubscriber;
    }

    /**
     * Used to publish an event to the subscribers in the system. The event is
     * put on the event queue for dispatching.
     *
     * @param event The event to publish.
     */
    public synchronized void publishEvent(Event event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Publishing event: " + event.toAbbreviatedString());
        }
        // put the event on the queue for processing locally
        eventQueue.put(event);
    }

    /**
     * Returns a collection of all of the OutboundEventRouters in the current
     * system.
     *
     * @return A Collection of OutboundEventRouters.
     */
    public Collection<EventRouter> getAllOutboundEventRouters() {
        List<EventRouter> routers = new ArrayList<EventRouter>();
        EventSubscription subscription;
        for (Iterator i = subscriptions.iterator(); i.hasNext();) {
            subscription = (EventSubscription)i.next();
            if (subscription.getSubscriber() instanceof OutboundEventRouter) {
                routers.add((OutboundEventRouter)subscription.getSubscriber());
            }
        }
        return routers;
    }

    /**
     * Returns all of the inbound routers in the current
     * EventManager instance.
     *
     * @return The inbound event routers.
     */
    public Collection<EventRouter> getAllInboundEventRouters() {
        return inboundEventRouters;
    }

    /**
     * Empties out the cache of subscribers for a given event type.
     */
    public void resetHasSubscriberCache() {
        hasSubscriberCache = new Hashtable<EventType, Boolean>();
    }

    /**
     * Returns the depth of the queue.
     * @return The depth of the queue.
     */
    public int getQueueDepth() {
        return eventQueue.size();
    }

    /**
     * Initializes the EventManager.
     */
    private void initialize() {
        this.eventQueue = EventQueueFactory.createEventQueue();

        EventDispatcher eventDispatcher =
            new EventDispatcher(this.subscriptions, this.eventQueue);
        this.eventDispatcher = eventDispatcher;

        resetHasSubscriberCache();

        Metrics.getInstance().register(
                Metrics.getName("Events", new String[] {"Queue", "Depth"}),
                new Gauge<Integer>() {

                    @Override
                    public Integer getValue() {
                        return eventQueue.size();
                    }
                });
    }

    /**
     * Starts all of the EventRouters in the system.
     *
     * @throws EventSystemException An event router could not be started.
     */
    private void startAllEventRouters() throws EventSystemException {
        startAllInboundEventRouters();
        startAllOutboundEventRouters();
    }

    /**
     * Stops all event routers in the EventManager.
     *
     */
    private void stopAllEventRouters() {
        stopAllInboundEventRouters();
        stopAllOutboundEventRouters();
    }

    /**
     * Starts all of the inbound EventRouters in the system.
     *
     * @throws EventSystemException An event router could not be started.
     */
    private void startAllInboundEventRouters() throws EventSystemException {
        startEventRouters(getAllInboundEventRouters());
    }

    /**
     * Stops all inbound event routers in the EventManager.
     *
     */
    private void stopAllInboundEventRouters() {
        stopEventRouters(getAllInboundEventRouters());
    }

    /**
     * Starts all of the outbound EventRouters in the system.
     *
     * @throws EventSystemException An event router could not be started.
     */
    private void startAllOutboundEventRouters() throws EventSystemException {
        startEventRouters(getAllOutboundEventRouters());
        // reset the subscriber cache
        resetHasSubscriberCache();
    }

    /**
     * Stops all outbound event routers in the EventManager.
     *
     */
    private void stopAllOutboundEventRouters() {
        stopEventRouters(getAllOutboundEventRouters());
        // reset the subscriber cache
        resetHasSubscriberCache();
    }

    /**
     * Starts the active routers in the passed in Collection.
     *
     * @param routers The routers to start.
     * @throws EventSystemException The eventRouters could not be started.
     */
    private void startEventRouters(Collection<EventRouter> routers)
        throws EventSystemException {
        for (EventRouter router : routers) {
            if (router.isActive()) {
                router.start();
            }
        }
    }

    /**
     * Stops the routers in the passed in collection.
     *
     */
    private void stopEventRouters(Collection<EventRouter> routers) {
        for (EventRouter router : routers) {
            router.stop();
        }
    }

    /**
     * Called when the EventManager is about to be reset. Performs any cleanup
     * necessary for the instance.
     *
     */
    private void aboutToReset() {
        // first, stop the event manager (if started)
        stop();

        // now unregister the event queue bean
        JmxHelper.unregister("cyclone:name=EventQueue");
    }

    /**
     * Returns true if the EventManager has been started.
     *
     * @return True if the EventManager has been started.
     */
    private synchronized boolean isStarted() {
        return isStarted;
    }
}
