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
 * An HL7 v2 messaging id: the namespace id, universal id and universal id type of the sending application and facility.
 */
@Entity
@Table(name="MessagingIdsHL7")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HL7MessagingId
	extends MessagingId
	implements PersistenceCapable, Externalizable
{
	public static final String	TYPE	= "HL7v2";

	@Column(name="AppNamespaceID")
	protected String	appNamespaceID;

	@Column(name="AppUniversalID")
	protected String	appUniversalID;

	@Column(name="AppUniversalIDType")
	protected String	appUniversalIDType;

	@Column(name="FacNamespaceID")
	protected String	facNamespaceID;

	@Column(name="FacUniversalID")
	protected String	facUniversalID;

	@Column(name="FacUniversalIDType")
	protected String	facUniversalIDType;

	public HL7MessagingId()
	{
		super();
	}

	public HL7MessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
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
		return (!StringUtil.isNullEmptyOrBlank(pcGetappNamespaceID(this)) || !StringUtil.isNullEmptyOrBlank(pcGetappUniversalID(this)));
	}

	@Override
	public void buildRoutingId()
	{
		final String[] params = { pcGetappNamespaceID(this), pcGetappUniversalID(this), pcGetappUniversalIDType(this), pcGetfacNamespaceID(this), pcGetfacUniversalID(this), pcGetfacUniversalIDType(this) };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getAppNamespaceID()
	{
		return pcGetappNamespaceID(this);
	}

	public void setAppNamespaceID(final String appNamespaceID)
	{
		pcSetappNamespaceID(this, appNamespaceID);
	}

	public String getAppUniversalID()
	{
		return pcGetappUniversalID(this);
	}

	public void setAppUniversalID(final String appUniversalID)
	{
		pcSetappUniversalID(this, appUniversalID);
	}

	public String getAppUniversalIDType()
	{
		return pcGetappUniversalIDType(this);
	}

	public void setAppUniversalIDType(final String appUniversalIDType)
	{
		pcSetappUniversalIDType(this, appUniversalIDType);
	}

	public String getFacNamespaceID()
	{
		return pcGetfacNamespaceID(this);
	}

	public void setFacNamespaceID(final String facNamespaceID)
	{
		pcSetfacNamespaceID(this, facNamespaceID);
	}

	public String getFacUniversalID()
	{
		return pcGetfacUniversalID(this);
	}

	public void setFacUniversalID(final String facUniversalID)
	{
		pcSetfacUniversalID(this, facUniversalID);
	}

	public String getFacUniversalIDType()
	{
		return pcGetfacUniversalIDType(this);
	}

	public void setFacUniversalIDType(final String facUniversalIDType)
	{
		pcSetfacUniversalIDType(this, facUniversalIDType);
	}

	protected static int pcGetManagedFieldCount()
	{
		return 6 + MessagingId.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - HL7MessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.appNamespaceID = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.appUniversalID = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.appUniversalIDType = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.facNamespaceID = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.facUniversalID = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.facUniversalIDType = pcStateManager.replaceStringField(this, index);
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
		int i = index - HL7MessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.appNamespaceID);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.appUniversalID);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.appUniversalIDType);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.facNamespaceID);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.facUniversalID);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.facUniversalIDType);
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

	protected void pcCopyField(HL7MessagingId source, int index)
	{
		int i = index - HL7MessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.appNamespaceID = source.appNamespaceID;
				return;
			case 1:
				this.appUniversalID = source.appUniversalID;
				return;
			case 2:
				this.appUniversalIDType = source.appUniversalIDType;
				return;
			case 3:
				this.facNamespaceID = source.facNamespaceID;
				return;
			case 4:
				this.facUniversalID = source.facUniversalID;
				return;
			case 5:
				this.facUniversalIDType = source.facUniversalIDType;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		HL7MessagingId source = (HL7MessagingId) other;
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

	protected static final String pcGetappNamespaceID(HL7MessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appNamespaceID;
		}
		obj.pcStateManager.accessingField(HL7MessagingId.pcInheritedFieldCount + 0);
		return obj.appNamespaceID;
	}

	protected static final void pcSetappNamespaceID(HL7MessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appNamespaceID = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7MessagingId.pcInheritedFieldCount + 0, obj.appNamespaceID, value, 0);
	}

	protected static final String pcGetappUniversalID(HL7MessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appUniversalID;
		}
		obj.pcStateManager.accessingField(HL7MessagingId.pcInheritedFieldCount + 1);
		return obj.appUniversalID;
	}

	protected static final void pcSetappUniversalID(HL7MessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appUniversalID = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7MessagingId.pcInheritedFieldCount + 1, obj.appUniversalID, value, 0);
	}

	protected static final String pcGetappUniversalIDType(HL7MessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appUniversalIDType;
		}
		obj.pcStateManager.accessingField(HL7MessagingId.pcInheritedFieldCount + 2);
		return obj.appUniversalIDType;
	}

	protected static final void pcSetappUniversalIDType(HL7MessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appUniversalIDType = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7MessagingId.pcInheritedFieldCount + 2, obj.appUniversalIDType, value, 0);
	}

	protected static final String pcGetfacNamespaceID(HL7MessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.facNamespaceID;
		}
		obj.pcStateManager.accessingField(HL7MessagingId.pcInheritedFieldCount + 3);
		return obj.facNamespaceID;
	}

	protected static final void pcSetfacNamespaceID(HL7MessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.facNamespaceID = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7MessagingId.pcInheritedFieldCount + 3, obj.facNamespaceID, value, 0);
	}

	protected static final String pcGetfacUniversalID(HL7MessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.facUniversalID;
		}
		obj.pcStateManager.accessingField(HL7MessagingId.pcInheritedFieldCount + 4);
		return obj.facUniversalID;
	}

	protected static final void pcSetfacUniversalID(HL7MessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.facUniversalID = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7MessagingId.pcInheritedFieldCount + 4, obj.facUniversalID, value, 0);
	}

	protected static final String pcGetfacUniversalIDType(HL7MessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.facUniversalIDType;
		}
		obj.pcStateManager.accessingField(HL7MessagingId.pcInheritedFieldCount + 5);
		return obj.facUniversalIDType;
	}

	protected static final void pcSetfacUniversalIDType(HL7MessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.facUniversalIDType = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7MessagingId.pcInheritedFieldCount + 5, obj.facUniversalIDType, value, 0);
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
		this.appNamespaceID = (String) input.readObject();
		this.appUniversalID = (String) input.readObject();
		this.appUniversalIDType = (String) input.readObject();
		this.facNamespaceID = (String) input.readObject();
		this.facUniversalID = (String) input.readObject();
		this.facUniversalIDType = (String) input.readObject();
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
		output.writeObject(this.appNamespaceID);
		output.writeObject(this.appUniversalID);
		output.writeObject(this.appUniversalIDType);
		output.writeObject(this.facNamespaceID);
		output.writeObject(this.facUniversalID);
		output.writeObject(this.facUniversalIDType);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = MessagingId.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"appNamespaceID", "appUniversalID", "appUniversalIDType", "facNamespaceID", "facUniversalID", "facUniversalIDType"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26};
	static Class messagingIdClass;
	static Class hL7MessagingIdClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, String.class, String.class, String.class};
		PCRegistry.register(hL7MessagingIdClass != null ? hL7MessagingIdClass : (hL7MessagingIdClass = classForName("com.elronor.collaboration.messagingids.HL7MessagingId")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				messagingIdClass != null ? messagingIdClass : (messagingIdClass = classForName("com.elronor.collaboration.messagingids.MessagingId")), "HL7MessagingId", new HL7MessagingId());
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
		this.appNamespaceID = null;
		this.appUniversalID = null;
		this.appUniversalIDType = null;
		this.facNamespaceID = null;
		this.facUniversalID = null;
		this.facUniversalIDType = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		HL7MessagingId obj = new HL7MessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		HL7MessagingId obj = new HL7MessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
