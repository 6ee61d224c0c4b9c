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
 * An IDoc messaging id: the partner number, port and type.
 */
@Entity
@Table(name="MessagingIdsIdoc")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class IdocMessagingId
	extends MessagingId
	implements PersistenceCapable, Externalizable
{
	public static final String	TYPE	= "IDOC";

	@Column(name="PartnerNumber")
	protected String	partnerNumber;

	@Column(name="PartnerPort")
	protected String	partnerPort;

	@Column(name="PartnerType")
	protected String	partnerType;

	public IdocMessagingId()
	{
		super();
	}

	public IdocMessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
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
		return !StringUtil.isNullEmptyOrBlank(pcGetpartnerNumber(this));
	}

	@Override
	public void buildRoutingId()
	{
		final String[] params = { pcGetpartnerNumber(this), pcGetpartnerPort(this), pcGetpartnerType(this) };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getPartnerNumber()
	{
		return pcGetpartnerNumber(this);
	}

	public void setPartnerNumber(final String partnerNumber)
	{
		pcSetpartnerNumber(this, partnerNumber);
	}

	public String getPartnerPort()
	{
		return pcGetpartnerPort(this);
	}

	public void setPartnerPort(final String partnerPort)
	{
		pcSetpartnerPort(this, partnerPort);
	}

	public String getPartnerType()
	{
		return pcGetpartnerType(this);
	}

	public void setPartnerType(final String partnerType)
	{
		pcSetpartnerType(this, partnerType);
	}

	protected static int pcGetManagedFieldCount()
	{
		return 3 + MessagingId.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - IdocMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.partnerNumber = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.partnerPort = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.partnerType = pcStateManager.replaceStringField(this, index);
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
		int i = index - IdocMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.partnerNumber);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.partnerPort);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.partnerType);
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

	protected void pcCopyField(IdocMessagingId source, int index)
	{
		int i = index - IdocMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.partnerNumber = source.partnerNumber;
				return;
			case 1:
				this.partnerPort = source.partnerPort;
				return;
			case 2:
				this.partnerType = source.partnerType;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		IdocMessagingId source = (IdocMessagingId) other;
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

	protected static final String pcGetpartnerNumber(IdocMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.partnerNumber;
		}
		obj.pcStateManager.accessingField(IdocMessagingId.pcInheritedFieldCount + 0);
		return obj.partnerNumber;
	}

	protected static final void pcSetpartnerNumber(IdocMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.partnerNumber = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, IdocMessagingId.pcInheritedFieldCount + 0, obj.partnerNumber, value, 0);
	}

	protected static final String pcGetpartnerPort(IdocMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.partnerPort;
		}
		obj.pcStateManager.accessingField(IdocMessagingId.pcInheritedFieldCount + 1);
		return obj.partnerPort;
	}

	protected static final void pcSetpartnerPort(IdocMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.partnerPort = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, IdocMessagingId.pcInheritedFieldCount + 1, obj.partnerPort, value, 0);
	}

	protected static final String pcGetpartnerType(IdocMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.partnerType;
		}
		obj.pcStateManager.accessingField(IdocMessagingId.pcInheritedFieldCount + 2);
		return obj.partnerType;
	}

	protected static final void pcSetpartnerType(IdocMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.partnerType = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, IdocMessagingId.pcInheritedFieldCount + 2, obj.partnerType, value, 0);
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
		this.partnerNumber = (String) input.readObject();
		this.partnerPort = (String) input.readObject();
		this.partnerType = (String) input.readObject();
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
		output.writeObject(this.partnerNumber);
		output.writeObject(this.partnerPort);
		output.writeObject(this.partnerType);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = MessagingId.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"partnerNumber", "partnerPort", "partnerType"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26};
	static Class messagingIdClass;
	static Class idocMessagingIdClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class};
		PCRegistry.register(idocMessagingIdClass != null ? idocMessagingIdClass : (idocMessagingIdClass = classForName("com.elronor.collaboration.messagingids.IdocMessagingId")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				messagingIdClass != null ? messagingIdClass : (messagingIdClass = classForName("com.elronor.collaboration.messagingids.MessagingId")), "IdocMessagingId", new IdocMessagingId());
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
		this.partnerNumber = null;
		this.partnerPort = null;
		this.partnerType = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		IdocMessagingId obj = new IdocMessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		IdocMessagingId obj = new IdocMessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
