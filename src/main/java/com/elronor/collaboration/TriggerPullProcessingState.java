package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.apache.openjpa.persistence.DataCache;

/**
 * Common base of the two states of an AS4 pull: the pulled message is processed as triggered by a
 * pull request, and the pull request as triggering the pulled message. Each state links the
 * message on the other side of the pull.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class TriggerPullProcessingState extends MessageState implements Externalizable
{
	/**
	 * The message on the other side of the pull; null when the pull found no message.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "LinkedMessageOID")
	protected Message linkedMessage;

	protected TriggerPullProcessingState()
	{
		super();
	}

	protected TriggerPullProcessingState(Message linkedMessage)
	{
		super();
		this.linkedMessage = linkedMessage;
	}

	public Message getLinkedMessage()
	{
		return this.linkedMessage;
	}

	/**
	 * Whether this state is backed up follows the message handler setting.
	 */
	@Override
	public boolean getDoBackup()
	{
		return getDoBackupInMessageHandler();
	}

	/**
	 * Enter the state and publish the pull processing event.
	 */
	@Override
	protected void doEnter()
	{
		super.doEnter();
		Event.publish(EventType.Messaging_Message_MessagePullProcessing, getMessage());
	}

	/**
	 * The copy links the same message.
	 */
	@Override
	public void copyInto(Object o)
	{
		if (o == null)
		{
			return;
		}
		super.copyInto(o);
		((TriggerPullProcessingState) o).linkedMessage = this.linkedMessage;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		this.linkedMessage = (Message) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(this.linkedMessage);
	}
}
