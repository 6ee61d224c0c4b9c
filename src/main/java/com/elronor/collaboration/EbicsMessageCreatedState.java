package com.elronor.collaboration;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * First state of a message that the server creates itself for an EBICS exchange, such as the
 * key initialization of an EBICS user. It adds no persistent fields of its own.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class EbicsMessageCreatedState extends MessageState implements Externalizable
{
	public static final String TYPE = "EbicsMessageCreated";

	/**
	 * Transient, so a reloaded instance reports false.
	 */
	private transient boolean doBackup = false;

	public EbicsMessageCreatedState()
	{
	}

	/**
	 * @param doBackup whether a backup is made
	 */
	public EbicsMessageCreatedState(boolean doBackup)
	{
		this.doBackup = doBackup;
	}

	@Override
	public boolean getDoBackup()
	{
		return doBackup;
	}

	@Override
	public String getName()
	{
		return TYPE;
	}
}
