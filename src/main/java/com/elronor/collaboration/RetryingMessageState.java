package com.elronor.collaboration;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * Message state entered while a message is being retried.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class RetryingMessageState extends MessageState {
	/**
	 * String constant for type of message state.
	 */
	public static final String TYPE = "Retrying";

	/**
	 * Default constructor.
	 */
	public RetryingMessageState() {
	}

	/**
	 * Returns the String TYPE "Retrying"
	 *
	 * @return String TYPE "Retrying"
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
	 * Enters the retrying message state.
	 */
	@Override
	public void enter() {
		super.enter();
		// The message is stored right after the base entry. Unlike the retry-scheduled state, this
		// state publishes no event on entry.
		storeMessage();
	}
}
