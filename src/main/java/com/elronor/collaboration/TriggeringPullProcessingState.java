package com.elronor.collaboration;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * The state of a received pull request once it has triggered the processing of a waiting message,
 * its linked message.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TriggeringPullProcessingState extends TriggerPullProcessingState implements Externalizable
{
	/** State name. */
	public static final String TYPE = "TriggeringPullProcessingState";

	/**
	 * Used by JPA; leaves the linked message null.
	 */
	public TriggeringPullProcessingState()
	{
		super();
	}

	/**
	 * @param pulledMessage the message whose processing the pull request triggered, or null when
	 *        none was waiting
	 */
	public TriggeringPullProcessingState(Message pulledMessage)
	{
		super(pulledMessage);
	}

	@Override
	public String getName()
	{
		return TYPE;
	}
}
