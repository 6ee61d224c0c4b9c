/*
 * Defines the forwarded message state: a MessageState subtype that always reports the name
 * "Forwarded" and takes its backup flag from getDoBackupInMessageHandler. It also carries the
 * OpenJPA persistence plumbing. It declares no persisted fields of its own, so every field index
 * is handed to MessageState. A static block registers the class with PCRegistry when it is loaded,
 * and externalization writes and reads the inherited fields in one fixed order.
 */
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
 * A Forwarded message state
 */
@Entity
@DataCache(name="messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE) // persist with sub-classes
public class ForwardedMessageState extends MessageState implements PersistenceCapable, Externalizable
{
	/**
	 * Returned by getName, so every instance reports the same name whatever its field values.
	 */
	public static final String TYPE = "Forwarded"; //$NON-NLS-1$
	
	/**
	 * Construct a new forwarded message state object
	 */
	public ForwardedMessageState()
	{
		super();
	}

	 
	public String getName()
	{
		return TYPE;
	}

	 
	public boolean getDoBackup()
	{
		// Delegates to the inherited handler flag rather than keeping a per-state value.
		return getDoBackupInMessageHandler();
	}

	/**
	 * Computed once at class load from MessageState. Indexes below this value belong to the
	 * superclass, and because this class adds none, any index at or above it is invalid.
	 */
	private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	// qualified access avoids an illegal forward reference to the cached class field
	private static Class pcPCSuperclass = ForwardedMessageState.messageStateClass != null
		? ForwardedMessageState.messageStateClass
		: (ForwardedMessageState.messageStateClass = loadClass("com.elronor.collaboration.MessageState"));
	protected transient boolean pcVersionInit;
	static Class messageStateClass;
	static Class forwardedMessageStateClass;

	static
	{
		// Empty metadata arrays: the class contributes zero managed fields to the registry.
		pcFieldNames = new String[0];
		pcFieldTypes = new Class[0];
		pcFieldFlags = new byte[0];
		// Runs after the static fields above are set, so the registry receives the resolved
		// MessageState superclass along with a fresh instance built by the no-argument
		// constructor.
		PCRegistry.register(forwardedMessageStateClass != null ? forwardedMessageStateClass
			: (forwardedMessageStateClass = loadClass("com.elronor.collaboration.ForwardedMessageState")),
			pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ForwardedMessageState",
			new ForwardedMessageState());
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	/**
	 * Resolves a class by name and turns a ClassNotFoundException into a NoClassDefFoundError, so
	 * the static initializers that call it need no checked handling.
	 */
	static Class loadClass(String className)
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

	/**
	 * Builds a blank instance bound to the given state manager. When clear is true, pcClearFields
	 * resets the fields before the key is copied in from the object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		ForwardedMessageState result = new ForwardedMessageState();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		ForwardedMessageState result = new ForwardedMessageState();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount()
	{
		// Zero own fields plus the inherited count; for example, if MessageState reports 5, this
		// also reports 5.
		return 0 + MessageState.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index)
	{
		// Converts to a local index. A negative value means the superclass owns the field; any
		// other value, for example 5 when 5 fields are inherited, gives 0, falls to the default
		// and throws.
		int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
		default:
			throw new IllegalArgumentException();
		}

	}

	public void pcReplaceFields(int[] fields)
	{
		for (int index = 0; index < fields.length; index++)
			pcReplaceField(fields[index]);

	}

	/**
	 * Uses the same index split as pcReplaceField, here for handing field values to the state
	 * manager.
	 */
	public void pcProvideField(int index)
	{
		int i = index - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
		default:
			throw new IllegalArgumentException();
		}

	}

	public void pcProvideFields(int[] fields)
	{
		for (int index = 0; index < fields.length; index++)
			pcProvideField(fields[index]);

	}

	protected void pcCopyField(ForwardedMessageState that, int field)
	{
		int i = field - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(that, field);
			return;
		}
		switch (i)
		{
		default:
			throw new IllegalArgumentException();
		}

	}

	public void pcCopyFields(Object to, int[] fields)
	{
		// The target must share this object's state manager. A different manager throws
		// IllegalArgumentException, and when both are null the second check throws
		// IllegalStateException.
		ForwardedMessageState other = (ForwardedMessageState) to;
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int index = 0; index < fields.length; index++)
			pcCopyField(other, fields[index]);

	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Reads in exactly the order writeExternal writes: superclass unmanaged data, detached
		// state, state manager, then the inherited fields one by one.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		backupFilename = (String) in.readObject();
		currentExchangePoint = (ExchangePoint) in.readObject();
		data = (String) in.readObject();
		index = in.readLong();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		message = (Message) in.readObject();
		messageContentSize = in.readLong();
		previousState = (MessageState) in.readObject();
		transitionTime = in.readLong();
		type = (String) in.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		pcWriteUnmanaged(out);
		// When an attached state manager's writeDetached returns true, nothing more is written
		// here.
		if (pcStateManager != null)
		{
			if (pcStateManager.writeDetached(out))
				return;
		}
		else
		{
			// With no state manager, the detached state and an explicit null manager are written
			// so that readExternal's first two readObject calls line up.
			out.writeObject(pcGetDetachedState());
			StateManager sm = null;
			out.writeObject(sm);
		}
		// This field order must match readExternal exactly; adding or reordering a field on only
		// one side breaks deserialization.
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
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
	{
		super.pcWriteUnmanaged(out);
	}

}
