package com.elronor.collaboration.messagingids;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * An in-house messaging id: a single identifier.
 */
@Entity
@Table(name="MessagingIdsInHouse")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class InHouseMessagingId
	extends MessagingId
	implements PersistenceCapable, Externalizable
{
	public static final String	TYPE	= "INHOUSE";

	@Column(name="Identification")
	protected String	id;

	public InHouseMessagingId()
	{
		super();
	}

	public InHouseMessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
	{
		super(name, owningMessagingIdExtension);
	}

	@Override
	public  String getType()
	{
		return TYPE;
	}

	@Override
	public  boolean typeEquals(final String type)
	{
		return TYPE.equalsIgnoreCase(type);
	}

	@Override
	public  boolean isComplete()
	{
		return !StringUtil.isNullEmptyOrBlank(pcGetid(this));
	}

	@Override
	public void buildRoutingId()
	{
		final String[] params = { pcGetid(this) };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getId()
	{
		return pcGetid(this);
	}

	public void setId(final String id)
	{
		pcSetid(this, id);
	}

	protected static int pcGetManagedFieldCount()
	{
		return 1 + MessagingId.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - InHouseMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.id = pcStateManager.replaceStringField(this, index);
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
		int i = index - InHouseMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.id);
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

	protected void pcCopyField(InHouseMessagingId source, int index)
	{
		int i = index - InHouseMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.id = source.id;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		InHouseMessagingId source = (InHouseMessagingId) other;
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

	protected static final String pcGetid(InHouseMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.id;
		}
		obj.pcStateManager.accessingField(InHouseMessagingId.pcInheritedFieldCount + 0);
		return obj.id;
	}

	protected static final void pcSetid(InHouseMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.id = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, InHouseMessagingId.pcInheritedFieldCount + 0, obj.id, value, 0);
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
		this.className = (String) input.readObject();
		this.defaultMessagingID = input.readBoolean();
		this.enabled = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.name = (String) input.readObject();
		this.owningMessagingIdExtension = (MessagingIdExtension) input.readObject();
		this.routingId = (String) input.readObject();
		this.id = (String) input.readObject();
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
		output.writeObject(this.className);
		output.writeBoolean(this.defaultMessagingID);
		output.writeBoolean(this.enabled);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.name);
		output.writeObject(this.owningMessagingIdExtension);
		output.writeObject(this.routingId);
		output.writeObject(this.id);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = MessagingId.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"id"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26};
	static Class messagingIdClass;
	static Class inHouseMessagingIdClass;

	static
	{
		pcFieldTypes = new Class[] {String.class};
		PCRegistry.register(inHouseMessagingIdClass != null ? inHouseMessagingIdClass : (inHouseMessagingIdClass = classForName("com.elronor.collaboration.messagingids.InHouseMessagingId")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				messagingIdClass != null ? messagingIdClass : (messagingIdClass = classForName("com.elronor.collaboration.messagingids.MessagingId")), "InHouseMessagingId", new InHouseMessagingId());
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
		this.id = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		InHouseMessagingId obj = new InHouseMessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		InHouseMessagingId obj = new InHouseMessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
