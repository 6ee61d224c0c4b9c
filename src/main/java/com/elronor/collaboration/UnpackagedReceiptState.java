package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * The state of a message once it has been unpackaged as a receipt.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class UnpackagedReceiptState extends UnpackagedMessageState implements Externalizable
{
	/**
	 * The name of this state.
	 */
	public static final String TYPE = "UnpackagedReceipt";

	public UnpackagedReceiptState()
	{
	}

	@Override
	public String getName()
	{
		return TYPE;
	}

	/**
	 * Publishes the unpackaged response event when this state is entered.
	 */
	@Override
	public void enter()
	{
		super.enter();
		Event.publish(EventType.Messaging_Message_MessageUnpackaged_Response, getMessage());
	}
}
