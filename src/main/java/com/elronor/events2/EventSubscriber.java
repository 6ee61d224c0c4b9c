package com.elronor.events2;

import com.elronor.events2.event.Event;

/**
 * <p>
 * EventSubscriber is the interface classes must implement in order to receive
 * events via the EventManager. 
 * </p>
 * <p>
 * An EventSubscriber must do the specific thing listed below:
 * </p>
 * <dl>
 * <dt><code>public void onEvent(Event evt);
 * </code>
 * </dt>
 * <dd>Called for each event the subscriber wants based on its filter. This method
 * is called synchronously, so don't do any thread sleeps or anything.
 * </dd>
 * </dl>
 */
public interface EventSubscriber {

    /**
     * Called for each event an EventSubscriber wants based on its filter.
     * @param event The event to be handled.
     */
    public void onEvent(Event event);
}
