/*
 * A SOAPException for a receive that cannot be recovered, optionally carrying an event type and
 * extended event content for whoever handles it.
 */
package com.elronor.webservices.protocols;

import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import javax.xml.soap.SOAPException;

public class UnrecoverableReceiveException extends SOAPException {
	
	private EventType eventType;
	private ExtendedEventContent extendedEventContent;
	
	/**
	 * The message goes to SOAPException, and both extras are stored as given, null included.
	 */
	public UnrecoverableReceiveException(String message, EventType eventType, ExtendedEventContent extendedEventContent) {
		super(message);
		this.eventType = eventType;
		this.extendedEventContent = extendedEventContent;
	}

	/**
	 * This constructor and the three below leave eventType and extendedEventContent null, so both
	 * getters return null after any of them.
	 */
	public UnrecoverableReceiveException() {
		super();
	}

	public UnrecoverableReceiveException(String message) {
		super(message);
	}

	public UnrecoverableReceiveException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public UnrecoverableReceiveException(Throwable cause) {
		super(cause);
	}
	
	public EventType getEventType() {
		return eventType;
	}

	public ExtendedEventContent getExtendedEventContent() {
		return extendedEventContent;
	}
}
