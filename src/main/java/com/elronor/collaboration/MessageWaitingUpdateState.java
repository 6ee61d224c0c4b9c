/*
 * Defines the persistent message state for a message that is waiting for an update, and implements
 * OpenJPA's PersistenceCapable contract by hand for its single managed field, waitingReason. On
 * entry, doEnter copies the reason from the message's metadata and then publishes a wait event.
 * Reads and writes of the field go through static accessors, so an attached state manager can
 * observe them. Field indexes are numbered after the fields inherited from MessageState.
 * Externalization writes every field in a fixed order, and readExternal must consume them in that
 * same order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * Single-table inheritance stores this state in the same table as the other MessageState
 * subclasses, and its rows are cached in the "messages" data cache.
 */
@Entity()
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MessageWaitingUpdateState extends MessageState implements PersistenceCapable, Externalizable {


	/**
     * Constant that contains the MessageWaitingUpdateState state type
     */
    public static final String TYPE = "message.WaitingUpdate";
    
    /**
     * Stays null until doEnter fills it.
     */
    @Column(name="WaitingReason")
    private String waitingReason;

    public MessageWaitingUpdateState() {
        super();
        waitingReason = null;
    }

    public String getName() {
        return TYPE;
    }

    /**
     * Always true, whatever the message or reason.
     */
    public boolean getDoBackup()
    {
        return true;
    }
    
    /**
     * Reads through pcGetwaitingReason rather than the field, so that an attached state manager is
     * notified of the access.
     */
    public String getWaitingReason() {
        return pcGetwaitingReason(this);
    }
    
    public void setWaitingReason(String reason) {
        pcSetwaitingReason(this, reason);
    }


    /**
     * Executed upon entry into this state.
     */
    protected void doEnter() {

        // call super class
        super.doEnter();

        // Runs after super.doEnter and before the event is published. Whatever getMetadata
        // returns, including null, is stored as-is.
        setWaitingReason(this.getMessage().getMetadata("message.waitUpdateReason"));

        // publish message wait event
        Event.publish(EventType.Messaging_Message_MessageWait, this.getMessage());
    }

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Resolves a class by name for the cached class references below
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * These three arrays run in parallel and are indexed by local field number; index 0 is
	 * waitingReason.
	 */
	private static String pcFieldNames[] = {
        "waitingReason"
	};
	private static Class pcFieldTypes[] = {
		MessageWaitingUpdateState.classString == null ? MessageWaitingUpdateState.classString = classForName("java.lang.String") : MessageWaitingUpdateState.classString
	};
	private static byte pcFieldFlags[] = {
		26
	};
	/**
	 * The Class references are filled lazily and then reused from the static fields below.
	 */
	private static Class pcPCSuperclass = MessageWaitingUpdateState.classMessageState != null ? MessageWaitingUpdateState.classMessageState : (MessageWaitingUpdateState.classMessageState = classForName("com.elronor.collaboration.MessageState"));
	/**
	 * Offset added to local indexes to get absolute ones; for example, if MessageState manages 12
	 * fields, waitingReason has absolute index 12.
	 */
	private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();

	protected transient boolean pcVersionInit;
	static Class classMessageState;
	static Class classString;
	static Class classMessageWaitingUpdateState;

	protected void pcClearFields()
	{
		// Clears the inherited fields first, then this class's own field.
		super.pcClearFields();
        waitingReason=null;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		 MessageWaitingUpdateState result = new MessageWaitingUpdateState();
		// When clear is true, fields are reset to defaults, including the inherited ones through
		// super.pcClearFields().
		if(clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		// Fills the key fields from the object id, so the new instance carries the identity the
		// caller asked for.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		MessageWaitingUpdateState result = new MessageWaitingUpdateState();
		if(clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount()
	{
		// Each subclass level adds its own count, so the total grows along the hierarchy.
		return 1 + com.elronor.collaboration.MessageState.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int i)
	{
		// Converts the absolute index to a local one. A negative result means the field belongs to
		// MessageState, so the original index is passed up unchanged.
		i -= pcInheritedFieldCount;
		if(i < 0)
		{
			super.pcReplaceField(i + pcInheritedFieldCount);
			return;
		}
		switch(i)
		{
		case 0:
			// Takes the new value from the state manager, passing back the absolute index.
			waitingReason = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
			return;
		}
		// Reached for any index beyond this class's single field.
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fields[])
	{
		for(int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);

	}

	public void pcProvideField(int i)
	{
		i -= pcInheritedFieldCount;
		if(i < 0)
		{
			super.pcProvideField(i + pcInheritedFieldCount);
			return;
		}
		switch(i)
		{
		case 0:
			// Hands the current value to the state manager under its absolute index.
			pcStateManager.providedStringField(this, i + pcInheritedFieldCount, waitingReason);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[])
	{
		for(int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);

	}

	protected void pcCopyField(MessageWaitingUpdateState source, int i)
	{
		i -= pcInheritedFieldCount;
		if(i < 0)
		{
			super.pcCopyField(source, i + pcInheritedFieldCount);
			return;
		}
		switch(i)
		{
		case 0:
			waitingReason = source.waitingReason;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object other, int fieldIndices[])
	{
		MessageWaitingUpdateState source = (MessageWaitingUpdateState)other;
		// Copying is allowed only between instances managed by the same, non-null state manager.
		if(source.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if(pcStateManager == null)
			throw new IllegalStateException();
		for(int i = 0; i < fieldIndices.length; i++)
			pcCopyField(source, fieldIndices[i]);

	}

	private static final String pcGetwaitingReason(MessageWaitingUpdateState instance)
	{
		 // With no state manager, the field is read directly.
		 if(instance.pcStateManager == null)
			 return instance.waitingReason;
		 int i = pcInheritedFieldCount + 0;
		 // Notifies the state manager before the raw read, so it can load or track the field
		 // first.
		 instance.pcStateManager.accessingField(i);
		 return instance.waitingReason;
	}

	private static final void pcSetwaitingReason(MessageWaitingUpdateState instance, String val)
	{
		if(instance.pcStateManager == null)
			instance.waitingReason = val;
		else
			instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.waitingReason, val, 0);
	}

	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException
			{
				pcReadUnmanaged(in);
				// The detached state and state manager are read first, mirroring the first two
				// objects written by writeExternal. The order of every read below must match that
				// of the writes.
				pcSetDetachedState(in.readObject());
				pcReplaceStateManager((StateManager)in.readObject());
				backupFilename = (String)in.readObject();
				currentExchangePoint = (ExchangePoint)in.readObject();
				data = (String)in.readObject();
				index = in.readLong();
				jpaId = in.readLong();
				jpaVersion = in.readInt();
				message = (Message)in.readObject();
				messageContentSize = in.readLong();
				previousState = (MessageState)in.readObject();
				transitionTime = in.readLong();
				type = (String)in.readObject();
				waitingReason = (String)in.readObject();
			}

	protected void pcReadUnmanaged(ObjectInput in)
			throws IOException, ClassNotFoundException
			{
				super.pcReadUnmanaged(in);
			}

	public void writeExternal(ObjectOutput out)
			throws IOException
			{
				pcWriteUnmanaged(out);
				if(pcStateManager != null)
				{
					if(pcStateManager.writeDetached(out))
						return;
				} else
				{
					// The null stands in for the state manager, so the reader's two leading
					// readObject calls still line up.
					out.writeObject(pcGetDetachedState());
					out.writeObject(null);
				}
				out.writeObject(backupFilename);
				out.writeObject(currentExchangePoint);
				out.writeObject(data);
				out.writeLong(index);
				out.writeLong(jpaId);
				out.writeInt(jpaVersion);
				out.writeObject(message);
				out.writeLong(messageContentSize);
				out.writeObject(previousState);
				out.writeLong(transitionTime);
				out.writeObject(type);
				// The field specific to this class is written last, after the inherited ones.
				out.writeObject(waitingReason);
			}

	protected void pcWriteUnmanaged(ObjectOutput out)
			throws IOException
			{
				super.pcWriteUnmanaged(out);
			}

	static
	{
		// The static arrays above are initialized before this block runs because they appear
		// earlier in the class. The new instance passed here is registered together with the field
		// metadata.
		PCRegistry.register(classMessageWaitingUpdateState != null ? classMessageWaitingUpdateState : (classMessageWaitingUpdateState = classForName("com.elronor.collaboration.MessageWaitingUpdateState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageWaitingUpdateState", new MessageWaitingUpdateState());
	}
}
