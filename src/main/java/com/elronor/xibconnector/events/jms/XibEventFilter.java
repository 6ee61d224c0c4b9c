/*
 * Passes only packaged, sent, rejected, send failure, retry scheduled and payload delivered
 * messaging events; the Event overload delegates to the type check.
 */
package com.elronor.xibconnector.events.jms;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.filter.EventFilter;

/**
 * An instance goes with each JmsXibEventRouter when EventRouterManager registers it with the event
 * manager.
 */
public class XibEventFilter implements EventFilter {

    @Override
    public boolean doesPass(EventType eventType) {
        return (eventType.isOneOf(EventType.Messaging_Message_MessagePackaged_Request))
                || (eventType.isOneOf(EventType.Messaging_Message_MessageSent))
                || (eventType.isOneOf(EventType.Messaging_Message_MessageRejected))
                || (eventType.isOneOf(EventType.Messaging_Transport_SendFailure))
                || (eventType.isOneOf(EventType.Messaging_Transport_RetryScheduled))
                || (eventType.isOneOf(EventType.Messaging_Message_PayloadDelivered))
                ;
    }

    @Override
    public boolean doesPass(Event event) {
        return doesPass(event.getEventType());
    }
}
