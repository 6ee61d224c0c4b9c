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
 * An EDIFACT messaging id: the syntax group and the interchange partner id, id code qualifier and internal id and sub id of the UNB segment.
 */
@Entity
@Table(name="MessagingIdsEdifact")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdifactMessagingId
	extends MessagingId
	implements PersistenceCapable, Externalizable
{
	public static final String	TYPE	= "EDIFACT";

	@Column(name="IdCodeQualifier")
	protected String	idCodeQualifier;

	@Column(name="InterchangeInternalId")
	protected String	interchangeInternalId;

	@Column(name="InterchangeInternalSubId")
	protected String	interchangeInternalSubId;

	@Column(name="InterchangePartnerId")
	protected String	interchangePartnerId;

	@Column(name="SyntaxGroup")
	protected String	syntaxGroup;

	public EdifactMessagingId()
	{
		super();
	}

	public EdifactMessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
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
		return !StringUtil.isNullEmptyOrBlank(pcGetinterchangePartnerId(this));
	}

	@Override
	public void buildRoutingId()
	{
		final String[] params = { pcGetsyntaxGroup(this), pcGetinterchangePartnerId(this), pcGetidCodeQualifier(this), pcGetinterchangeInternalId(this), pcGetinterchangeInternalSubId(this) };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getIdCodeQualifier()
	{
		return pcGetidCodeQualifier(this);
	}

	public void setIdCodeQualifier(final String idCodeQualifier)
	{
		pcSetidCodeQualifier(this, idCodeQualifier);
	}

	public String getInterchangeInternalId()
	{
		return pcGetinterchangeInternalId(this);
	}

	public void setInterchangeInternalId(final String interchangeInternalId)
	{
		pcSetinterchangeInternalId(this, interchangeInternalId);
	}

	public String getInterchangeInternalSubId()
	{
		return pcGetinterchangeInternalSubId(this);
	}

	public void setInterchangeInternalSubId(final String interchangeInternalSubId)
	{
		pcSetinterchangeInternalSubId(this, interchangeInternalSubId);
	}

	public String getInterchangePartnerId()
	{
		return pcGetinterchangePartnerId(this);
	}

	public void setInterchangePartnerId(final String interchangePartnerId)
	{
		pcSetinterchangePartnerId(this, interchangePartnerId);
	}

	public String getSyntaxGroup()
	{
		return pcGetsyntaxGroup(this);
	}

	public void setSyntaxGroup(final String syntaxGroup)
	{
		pcSetsyntaxGroup(this, syntaxGroup);
	}

	/**
	 * Syntax group 3 has no internal sub id.
	 */
	public boolean isSyntaxGroup3()
	{
		return "Version Group 3".equals(pcGetsyntaxGroup(this));
	}

	protected static int pcGetManagedFieldCount()
	{
		return 5 + MessagingId.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - EdifactMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.idCodeQualifier = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.interchangeInternalId = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.interchangeInternalSubId = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.interchangePartnerId = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.syntaxGroup = pcStateManager.replaceStringField(this, index);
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
		int i = index - EdifactMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.idCodeQualifier);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.interchangeInternalId);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.interchangeInternalSubId);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.interchangePartnerId);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.syntaxGroup);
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

	protected void pcCopyField(EdifactMessagingId source, int index)
	{
		int i = index - EdifactMessagingId.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.idCodeQualifier = source.idCodeQualifier;
				return;
			case 1:
				this.interchangeInternalId = source.interchangeInternalId;
				return;
			case 2:
				this.interchangeInternalSubId = source.interchangeInternalSubId;
				return;
			case 3:
				this.interchangePartnerId = source.interchangePartnerId;
				return;
			case 4:
				this.syntaxGroup = source.syntaxGroup;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		EdifactMessagingId source = (EdifactMessagingId) other;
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

	protected static final String pcGetidCodeQualifier(EdifactMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.idCodeQualifier;
		}
		obj.pcStateManager.accessingField(EdifactMessagingId.pcInheritedFieldCount + 0);
		return obj.idCodeQualifier;
	}

	protected static final void pcSetidCodeQualifier(EdifactMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.idCodeQualifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactMessagingId.pcInheritedFieldCount + 0, obj.idCodeQualifier, value, 0);
	}

	protected static final String pcGetinterchangeInternalId(EdifactMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.interchangeInternalId;
		}
		obj.pcStateManager.accessingField(EdifactMessagingId.pcInheritedFieldCount + 1);
		return obj.interchangeInternalId;
	}

	protected static final void pcSetinterchangeInternalId(EdifactMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.interchangeInternalId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactMessagingId.pcInheritedFieldCount + 1, obj.interchangeInternalId, value, 0);
	}

	protected static final String pcGetinterchangeInternalSubId(EdifactMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.interchangeInternalSubId;
		}
		obj.pcStateManager.accessingField(EdifactMessagingId.pcInheritedFieldCount + 2);
		return obj.interchangeInternalSubId;
	}

	protected static final void pcSetinterchangeInternalSubId(EdifactMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.interchangeInternalSubId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactMessagingId.pcInheritedFieldCount + 2, obj.interchangeInternalSubId, value, 0);
	}

	protected static final String pcGetinterchangePartnerId(EdifactMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.interchangePartnerId;
		}
		obj.pcStateManager.accessingField(EdifactMessagingId.pcInheritedFieldCount + 3);
		return obj.interchangePartnerId;
	}

	protected static final void pcSetinterchangePartnerId(EdifactMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.interchangePartnerId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactMessagingId.pcInheritedFieldCount + 3, obj.interchangePartnerId, value, 0);
	}

	protected static final String pcGetsyntaxGroup(EdifactMessagingId obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.syntaxGroup;
		}
		obj.pcStateManager.accessingField(EdifactMessagingId.pcInheritedFieldCount + 4);
		return obj.syntaxGroup;
	}

	protected static final void pcSetsyntaxGroup(EdifactMessagingId obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.syntaxGroup = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactMessagingId.pcInheritedFieldCount + 4, obj.syntaxGroup, value, 0);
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
		this.idCodeQualifier = (String) input.readObject();
		this.interchangeInternalId = (String) input.readObject();
		this.interchangeInternalSubId = (String) input.readObject();
		this.interchangePartnerId = (String) input.readObject();
		this.syntaxGroup = (String) input.readObject();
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
		output.writeObject(this.idCodeQualifier);
		output.writeObject(this.interchangeInternalId);
		output.writeObject(this.interchangeInternalSubId);
		output.writeObject(this.interchangePartnerId);
		output.writeObject(this.syntaxGroup);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = MessagingId.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"idCodeQualifier", "interchangeInternalId", "interchangeInternalSubId", "interchangePartnerId", "syntaxGroup"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26};
	static Class messagingIdClass;
	static Class edifactMessagingIdClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, String.class, String.class};
		PCRegistry.register(edifactMessagingIdClass != null ? edifactMessagingIdClass : (edifactMessagingIdClass = classForName("com.elronor.collaboration.messagingids.EdifactMessagingId")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				messagingIdClass != null ? messagingIdClass : (messagingIdClass = classForName("com.elronor.collaboration.messagingids.MessagingId")), "EdifactMessagingId", new EdifactMessagingId());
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
		this.idCodeQualifier = null;
		this.interchangeInternalId = null;
		this.interchangeInternalSubId = null;
		this.interchangePartnerId = null;
		this.syntaxGroup = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		EdifactMessagingId obj = new EdifactMessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		EdifactMessagingId obj = new EdifactMessagingId();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
