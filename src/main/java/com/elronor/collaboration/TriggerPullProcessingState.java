package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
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

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.util.UserException;

/**
 * Common base of the two states of an AS4 pull: the pulled message is processed as triggered by a
 * pull request, and the pull request as triggering the pulled message. Each state links the
 * message on the other side of the pull.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class TriggerPullProcessingState extends MessageState implements PersistenceCapable, Externalizable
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
		return pcGetlinkedMessage(this);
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
		pcSetlinkedMessage((TriggerPullProcessingState) o, pcGetlinkedMessage(this));
	}

	protected static int pcGetManagedFieldCount()
	{
		return 1 + MessageState.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - TriggerPullProcessingState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.linkedMessage = (Message) pcStateManager.replaceObjectField(this, index);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcReplaceField(fields[i]);
		}
	}

	@Override
	public void pcProvideField(int index)
	{
		int i = index - TriggerPullProcessingState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				pcStateManager.providedObjectField(this, index, this.linkedMessage);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(TriggerPullProcessingState source, int index)
	{
		int i = index - TriggerPullProcessingState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.linkedMessage = source.linkedMessage;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		TriggerPullProcessingState source = (TriggerPullProcessingState) other;
		if (source.pcStateManager != this.pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++)
		{
			pcCopyField(source, fields[i]);
		}
	}

	/**
	 * When managed, the state manager is told before the read, so it can load the lazily fetched
	 * message first.
	 */
	private static final Message pcGetlinkedMessage(TriggerPullProcessingState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.linkedMessage;
		}
		obj.pcStateManager.accessingField(TriggerPullProcessingState.pcInheritedFieldCount + 0);
		return obj.linkedMessage;
	}

	private static final void pcSetlinkedMessage(TriggerPullProcessingState obj, Message value)
	{
		if (obj.pcStateManager == null)
		{
			obj.linkedMessage = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, TriggerPullProcessingState.pcInheritedFieldCount + 0, obj.linkedMessage, value, 0);
	}

	protected void pcReadUnmanaged(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(input);
	}

	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		this.backupFilename = (String) input.readObject();
		this.currentExchangePoint = (ExchangePoint) input.readObject();
		this.data = (String) input.readObject();
		this.index = input.readLong();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.message = (Message) input.readObject();
		this.messageContentSize = input.readLong();
		this.previousState = (MessageState) input.readObject();
		this.transitionTime = input.readLong();
		this.type = (String) input.readObject();
		this.linkedMessage = (Message) input.readObject();
	}

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException
	{
		super.pcWriteUnmanaged(output);
	}

	@Override
	public void writeExternal(ObjectOutput output)
			throws IOException
	{
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.writeDetached(output)) {
				return;
			}
		}
		else
		{
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeObject(this.backupFilename);
		output.writeObject(this.currentExchangePoint);
		output.writeObject(this.data);
		output.writeLong(this.index);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.message);
		output.writeLong(this.messageContentSize);
		output.writeObject(this.previousState);
		output.writeLong(this.transitionTime);
		output.writeObject(this.type);
		output.writeObject(this.linkedMessage);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"linkedMessage"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {21};
	static Class messageStateClass;
	static Class triggerPullProcessingStateClass;

	static
	{
		pcFieldTypes = new Class[] {Message.class};
		PCRegistry.register(triggerPullProcessingStateClass != null ? triggerPullProcessingStateClass : (triggerPullProcessingStateClass = classForName("com.elronor.collaboration.TriggerPullProcessingState")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				messageStateClass != null ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState")), "TriggerPullProcessingState", (PersistenceCapable) null);
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields()
	{
		super.pcClearFields();
		this.linkedMessage = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		throw new UserException();
	}
}
