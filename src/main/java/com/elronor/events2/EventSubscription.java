package com.elronor.events2;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.filter.AllFilter;
import com.elronor.events2.filter.EventFilter;
import com.elronor.events2.router.EventRouter;
import com.elronor.events2.router.OutboundEventRouter;

import org.apache.log4j.Logger;

/**
 * Contains information about a subscriber.
 */
class EventSubscription {

    /** The subscriber. */
    private EventSubscriber subscriber;
    /** The filter. */
    private EventFilter filter;
    /** The priority. */
    private int priority;

    /** The logger for the class. */
    private static final Logger logger =
        Logger.getLogger(EventSubscription.class);

    /**
     * Creates a new EventSubscription object.
     * @param subscriber The subscriber for the subscription.
     * @param filter The filter to use for the subscription.
     * @param priority The priority of the subscription.
     */
    public EventSubscription(EventSubscriber subscriber, EventFilter filter,
            int priority) {
        if (subscriber == null || filter == null) {
            String error = "Tried to create EventSubscription with" +
                " null " + ((subscriber == null) ? "subscriber" : "filter");
            logger.error(error);
            throw new IllegalArgumentException(error);
        }

        this.subscriber = subscriber;
        this.filter = filter;
        this.priority = priority;
    }

    /**
     * Creates a new EventSubscription object.
     * @param subscriber Subscriber for the subscription.
     * @param filter Filter to use for the subscription.
     */
    public EventSubscription(EventSubscriber subscriber, EventFilter filter) {
        this(subscriber, filter, EventManager.DEF_PRIORITY);
    }

    /**
     * Creates a new EventSubscription object.
     * @param subscriber Subscriber for the subscription.
     */
    public EventSubscription(EventSubscriber subscriber) {
        this(subscriber, AllFilter.getInstance());
    }

    /**
     * Gets the subscriber.
     * @return The subscriber.
     */
    public EventSubscriber getSubscriber() {
        return subscriber;
    }

    /**
     * Sets the filter.
     * @param filter The filter to use.
     */
    public void setFilter(EventFilter filter) {
        if (filter == null) {
            String error = "Tried to set null filter in event subscription for" +
                " subscriber " + subscriber;
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        this.filter = filter;
    }

    /**
     * Gets the Filter.
     * @return The Filter.
     */
    public EventFilter getFilter() {
        return filter;
    }

    /**
     * Gets the priority for this Subscription.
     * @return The priority for this subscription.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns true if the subscriber is not an EventRouter or if it is an
     * EventRouter and it is started.
     * @return True if the subscriber is not an EventRouter or if it is an
     * EventRouter and it is started.
     */
    public boolean isSubscriberStarted() {
        return (subscriber instanceof EventRouter)
            ? ( (EventRouter)subscriber).isStarted() : true;
    }

    /**
     * Indicates whether this subscription wants an event type.
     *
     * @param eventType  the type of event we're curious about.
     * @return true if this subscription wants an event of the specified type.
     */
    public boolean wantsEvent(EventType eventType) {
        return isSubscriberStarted()
            && filter.doesPass(eventType);
    }

    /**
     * Indicates whether this subscription wants an event.
     *
     * @param event The event we're curious about.
     * @return True if this subscription wants the specified event.
     */
    public boolean wantsEvent(Event event) {
        return wantsEvent(event.getEventType())
            && ( ! (subscriber instanceof OutboundEventRouter) || event.isLocal()) ;
    }

    /**
     * Indicates whether we are equal to another object.
     * @param obj The object we'd like to test for equality.
     * @return True if we are equal to "obj".
     */
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }

        return this == obj || subscriber.
            equals( ( (EventSubscription)obj).subscriber);
    }

    /**
     *  Returns a hash code value for the object. Two consequative calls on the
     *  same object must produce same result, if the equals(Object) was used to compare
     *  objects between calls. It is not required the outcome be constant
     *  over multiple executions of the program.
     *
     * @return  a 32 bit integer for the object.
     */
    public int hashCode() {
        return subscriber.hashCode();
    }

    /**
     * Converts the subscription to a string.
     * @return The subscription as a string.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("EventSubscription(");
        buf.append("subscriber=").append(subscriber);
        buf.append(", filter=").append(filter);
        buf.append(", priority=").append(priority);
        buf.append(')');

        return buf.toString();
    }
}
