package com.elronor.events2;

import com.elronor.events2.filter.EventFilter;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Container of EventSubscription instances.
 */
class EventSubscriptions {

    /** The subscriptions in priority order. */
    private LinkedList subscriptions = new LinkedList();

    private static final Logger logger = Logger.getLogger(
        "com.elronor.events2.EventSubscriptions");

    /**
     * Adds a subscription for the specified subscriber using the default priority.
     * @param subscriber Subscriber that wants event.
     * @param filter Filter to apply to this subscriber.
     */
    public synchronized void add(EventSubscriber subscriber, EventFilter filter) {
        add(new EventSubscription(subscriber, filter));
    }

    /**
     * Add a subscription for the specified subscriber and priority.
     *
     * @param subscriber Subscriber that wants event.
     * @param filter Filter to apply to this subscriber.
     * @param priority The priority of the subscriber.
     */
    public synchronized void add(EventSubscriber subscriber, EventFilter filter, int priority) {
        add(new EventSubscription(subscriber, filter, priority));
    }

    /**
     * Adds a subscription. Overwrites the subscriber's entry if one already exists.
     *
     * @param subscription The subscription to add.
     */
    public synchronized void add(EventSubscription subscription) {
        int i = subscriptions.indexOf(subscription);
        if (i > -1) {
            EventSubscription existing = (EventSubscription)subscriptions.get(i);
            if (existing.getPriority() == subscription.getPriority()) {
                existing.setFilter(subscription.getFilter());
                if (logger.isDebugEnabled()) {
                    logger.debug("Updated existing " + existing);
                }
                return;
            } else {
                subscriptions.remove(i);
            }
        }
        // add it in
        primAdd(subscription);
    }

    /**
     * Inserts the list of subscriptions into the current list.
     *
     * @param subscriptions Subscriptions to add.
     */
    public synchronized void addall(EventSubscriptions subscriptions) {
        for (Iterator i = subscriptions.iterator(); i.hasNext(); ) {
            add( (EventSubscription)i.next());
        }
    }

    /**
     * Removes the specified subscriber.
     * @param subscriber The subscriber to remove.
     * @return True if something was removed.
     */
    public synchronized boolean remove(EventSubscriber subscriber) {
        return remove(new EventSubscription(subscriber));
    }

    /**
     * Removes the specified subscription from the collection.
     *
     * @param subscription The subscription to remove.
     * @return True if something was removed.
     */
    public synchronized boolean remove(EventSubscription subscription) {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing " + subscription);
        }
        return subscriptions.remove(subscription);
    }

    /**
     * Returns the number of subscriptions.
     *
     * @return The number of subscriptions.
     */
    public int size() {
        return subscriptions.size();
    }

    /**
     * Returns an iterator over a copy of the subscriptions.
     *
     * @return The iterator over the copied subscriptions.
     */
    public synchronized Iterator iterator() {
        return new LinkedList(subscriptions).iterator();
    }

    /**
     * Primitive add method that does no locking.
     * @param subscription The subscription to add.
     */
    private void primAdd(EventSubscription subscription) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding " + subscription);
        }
        // iterate through the subscriptions until we find one that is
        // lesser than us; then, insert ourselves
        for (int i = 0; i < subscriptions.size(); i++) {
            if (subscription.getPriority() <=
                ((EventSubscription)subscriptions.get(i)).getPriority()) {
                subscriptions.add(i, subscription);
                return;
            }
        }
        // we were the lowest priority so far, so we go to the end
        subscriptions.add(subscription);
    }
}
