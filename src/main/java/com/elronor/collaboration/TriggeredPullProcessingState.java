package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * The state of a message that waited for a pull and is now processed for the pull request that
 * is its linked message.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TriggeredPullProcessingState extends TriggerPullProcessingState implements PersistenceCapable, Externalizable
{
	/** State name. */
	public static final String TYPE = "TriggeredPullProcessingState";

	/**
	 * Used by pcNewInstance and registration; leaves the linked message null.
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

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = TriggerPullProcessingState.pcGetManagedFieldCount();
	private static String[] pcFieldNames = new String[0];
	private static Class[] pcFieldTypes = new Class[0];
	private static byte[] pcFieldFlags = new byte[0];
	static Class triggerPullProcessingStateClass;
	static Class triggeredPullProcessingStateClass;
	private static Class pcPCSuperclass = triggerPullProcessingStateClass != null ? triggerPullProcessingStateClass : (triggerPullProcessingStateClass = classForName("com.elronor.collaboration.TriggerPullProcessingState"));

	static
	{
		PCRegistry.register(triggeredPullProcessingStateClass != null ? triggeredPullProcessingStateClass : (triggeredPullProcessingStateClass = classForName("com.elronor.collaboration.TriggeredPullProcessingState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TriggeredPullProcessingState", new TriggeredPullProcessingState());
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
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		TriggeredPullProcessingState result = new TriggeredPullProcessingState();
		if (clear)
		{
			result.pcClearFields();
		}
		result.pcStateManager = stateManager;
		result.pcCopyKeyFieldsFromObjectId(objectId);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		TriggeredPullProcessingState result = new TriggeredPullProcessingState();
		if (clear)
		{
			result.pcClearFields();
		}
		result.pcStateManager = stateManager;
		return result;
	}

	protected static int pcGetManagedFieldCount()
	{
		return 0 + TriggerPullProcessingState.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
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
		int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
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

	protected void pcCopyField(TriggeredPullProcessingState source, int index)
	{
		int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		TriggeredPullProcessingState source = (TriggeredPullProcessingState) other;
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
}
