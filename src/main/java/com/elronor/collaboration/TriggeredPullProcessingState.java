package com.elronor.collaboration;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * The state of a message that waited for a pull and is now processed for the pull request that
 * is its linked message.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TriggeredPullProcessingState extends TriggerPullProcessingState implements Externalizable
{
	/** State name. */
	public static final String TYPE = "TriggeredPullProcessingState";

	/**
	 * Used by JPA; leaves the linked message null.
	 */
	public TriggeredPullProcessingState()
	{
		super();
	}

	/**
	 * @param pullRequestMessage the pull request that triggered the processing of the message
	 */
	public TriggeredPullProcessingState(Message pullRequestMessage)
	{
		super(pullRequestMessage);
	}

	@Override
	public String getName()
	{
		return TYPE;
	}
}
