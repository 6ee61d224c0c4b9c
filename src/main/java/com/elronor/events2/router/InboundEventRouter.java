package com.elronor.events2.router;

import com.elronor.events2.event.Event;

/**
 * An event router responsible for getting events into the system.
 */
public abstract class InboundEventRouter extends AbstractEventRouter
{

    /**
     * Used by subclasses to publish events into the system. The event is
     * marked as non-local and is only published if its event type is viable.
     * 
     * @param event
     *            the event to publish
     */
    protected void publish(Event event)
    {
        // The non-local flag is set before the viability check, so it is set even on events that
        // are not published; non-viable events are dropped without notice.
        event.setLocal(false);
        if (Event.isViable(event.getEventType()))
        {
            event.publish();
        }
    }

}
