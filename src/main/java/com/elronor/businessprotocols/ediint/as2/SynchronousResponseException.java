package com.elronor.businessprotocols.ediint.as2;

import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

/**
 * Describes a problem with a synchronous response. This exception will contain the event type and extended
 * event content which should be used to log an event on the message
 */
public class SynchronousResponseException extends Exception {

    private EventType eventType;
    private ExtendedEventContent extendedEventContent;

    /**
     * The event type and extended content are stored as given, null included, for the handler to
     * log on the message.
     */
    public SynchronousResponseException(String message, EventType eventType, ExtendedEventContent extendedEventContent) {
        super(message);
        this.eventType = eventType;
        this.extendedEventContent = extendedEventContent;
    }

    public EventType getEventType() {
        return eventType;
    }

    public ExtendedEventContent getExtendedEventContent() {
        return extendedEventContent;
    }
}
