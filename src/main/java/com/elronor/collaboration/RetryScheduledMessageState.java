package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * Message state entered when a retry of a message is scheduled.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class RetryScheduledMessageState extends MessageState {
	/**
	 * String constant for type of message state.
	 */
	public static final String TYPE = "Retry Scheduled";

	/**
	 * Default constructor.
	 */
	public RetryScheduledMessageState() {
	}

	/**
	 * Returns the String TYPE "Retry Scheduled"
	 *
	 * @return String TYPE "Retry Scheduled"
	 */
	@Override
	public String getName() {
		return TYPE;
	}

	/**
	 * Returns false; the message is not backed up in this state.
	 * @return False, never back up the message in this state.
	 */
	@Override
	public boolean getDoBackup() {
		return false;
	}

	/**
	 * Enters the retry scheduled message state.
	 */
	@Override
	public void enter() {
		super.enter();
		// The order is base entry, then storing the message, then the event, so the
		// retry-scheduled event is published only after the store.
		storeMessage();
		//Publish event.
		Event.publish(EventType.Messaging_Transport_RetryScheduled, getMessage());
	}
}
