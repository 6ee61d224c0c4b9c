package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.DocumentProfileAttribute;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A document that a (legacy) messaging profile handles: its document name and type, the
 * document service and delivery profile used for it, whether enveloping follows the messaging
 * profile, the EDIFACT BGM detection settings, and the outputs it produces.
 */
@Entity
@Table(name = "DocumentProfiles")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these are OpenJpa findbug errors")
public class DocumentProfile extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
	@Id
	@Column(name = "OID")
	@GeneratedValue
	protected long jpaId;

	@Version
	@Column(name = "JdoVersion")
	protected int jpaVersion;

	@OneToMany(targetEntity = DocumentProfileAttribute.class, cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owningDocumentProfile")
	@ElementDependent(true)
	protected List<DocumentProfileAttribute> attributes = new ArrayList<DocumentProfileAttribute>();

	@Column(name = "BgmDocNameCode")
	protected String bgmDocNameCode;

	@Column(name = "DeliveryProfile")
	protected String deliveryProfile;

	@Column(name = "DetectBGMContent")
	protected boolean detectBGMContent;

	@Column(name = "Document")
	protected String document;

	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinColumn(name = "DocumentProfileOID")
	@ElementDependent(true)
	protected List<DocumentProfileOutput> documentProfileOutputs = new ArrayList<DocumentProfileOutput>();

	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "DocumentServiceOID")
	protected DocumentService documentService;

	@Column(name = "Enabled")
	protected boolean enabled = true;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MessagingProfileOID")
	protected MessagingProfile owningMessagingProfile;

	@Column(name = "Type")
	protected String type;

	@Column(name = "UseEnvelopingProfile")
	protected boolean useEnvelopingProfile;

	public DocumentProfile()
	{
	}

	public DocumentProfile(String document, String type, DocumentService documentService, String deliveryProfile,
			MessagingProfile owningMessagingProfile)
	{
		this.document = document;
		this.type = type;
		this.documentService = documentService;
		this.deliveryProfile = deliveryProfile;
		this.owningMessagingProfile = owningMessagingProfile;
	}

	public long getJpaId()
	{
		return pcGetjpaId(this);
	}

	public String getDocument()
	{
		return pcGetdocument(this);
	}

	public String getType()
	{
		return pcGettype(this);
	}

	public DocumentService getDocumentService()
	{
		return pcGetdocumentService(this);
	}

	public String getDeliveryProfile()
	{
		return pcGetdeliveryProfile(this);
	}

	public MessagingProfile getOwningMessagingProfile()
	{
		return pcGetowningMessagingProfile(this);
	}

	public boolean isEnabled()
	{
		return pcGetenabled(this);
	}

	public void setEnabled(boolean enabled)
	{
		pcSetenabled(this, enabled);
	}

	public boolean isUseEnvelopingProfile()
	{
		return pcGetuseEnvelopingProfile(this);
	}

	public void setUseEnvelopingProfile(boolean useEnvelopingProfile)
	{
		pcSetuseEnvelopingProfile(this, useEnvelopingProfile);
	}

	public boolean isDetectBGMContent()
	{
		return pcGetdetectBGMContent(this);
	}

	public void setDetectBGMContent(boolean detectBGMContent)
	{
		pcSetdetectBGMContent(this, detectBGMContent);
	}

	public String getBgmDocNameCode()
	{
		return pcGetbgmDocNameCode(this);
	}

	public void setBgmDocNameCode(String bgmDocNameCode)
	{
		pcSetbgmDocNameCode(this, bgmDocNameCode);
	}

	public List<DocumentProfileAttribute> getAttributes()
	{
		return pcGetattributes(this);
	}

	public List<DocumentProfileOutput> getDocumentProfileOutputs()
	{
		return Collections.unmodifiableList(pcGetdocumentProfileOutputs(this));
	}

	public void addDocumentProfileOutput(DocumentProfileOutput output)
	{
		pcGetdocumentProfileOutputs(this).add(output);
	}

	protected transient StateManager pcStateManager;

	private transient Object pcDetachedState;

	public Object pcGetGenericContext()
	{
		return pcStateManager == null ? null : pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId()
	{
		return pcStateManager == null ? null : pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted()
	{
		return pcStateManager != null && pcStateManager.isDeleted();
	}

	public boolean pcIsDirty()
	{
		if (pcStateManager == null)
		{
			return false;
		}
		RedefinitionHelper.dirtyCheck(pcStateManager);
		return pcStateManager.isDirty();
	}

	public boolean pcIsNew()
	{
		return pcStateManager != null && pcStateManager.isNew();
	}

	public boolean pcIsPersistent()
	{
		return pcStateManager != null && pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional()
	{
		return pcStateManager != null && pcStateManager.isTransactional();
	}

	public boolean pcSerializing()
	{
		return pcStateManager != null && pcStateManager.serializing();
	}

	public void pcDirty(String fieldName)
	{
		if (pcStateManager != null)
		{
			pcStateManager.dirty(fieldName);
		}
	}

	public StateManager pcGetStateManager()
	{
		return pcStateManager;
	}

	public Object pcGetVersion()
	{
		return pcStateManager == null ? Integer.valueOf(jpaVersion) : pcStateManager.getVersion();
	}

	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
	{
		pcStateManager = (pcStateManager != null) ? pcStateManager.replaceStateManager(sm) : sm;
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
	{
		fc.storeLongField(pcInheritedFieldCount + 8, ((LongId) oid).getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid)
	{
		jpaId = ((LongId) oid).getId();
	}

	public Object pcNewObjectIdInstance(Object oid)
	{
		return new LongId(documentProfileClass != null ? documentProfileClass : (documentProfileClass = classForName("com.elronor.collaboration.messagingprofile.DocumentProfile")), (String) oid);
	}

	public Object pcNewObjectIdInstance()
	{
		return new LongId(documentProfileClass != null ? documentProfileClass : (documentProfileClass = classForName("com.elronor.collaboration.messagingprofile.DocumentProfile")), jpaId);
	}

	public Boolean pcIsDetached()
	{
		if (pcStateManager != null)
		{
			return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		}
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
		{
			return Boolean.TRUE;
		}
		if (jpaVersion != 0 || pcVersionInit)
		{
			return Boolean.TRUE;
		}
		return null;
	}

	public Object pcGetDetachedState()
	{
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state)
	{
		pcDetachedState = state;
	}

	protected static int pcGetManagedFieldCount()
	{
		return 13;
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - DocumentProfile.pcInheritedFieldCount;
		switch (i)
		{
			case 0:
				this.attributes = (List) pcStateManager.replaceObjectField(this, index);
				return;
			case 1:
				this.bgmDocNameCode = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.deliveryProfile = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.detectBGMContent = pcStateManager.replaceBooleanField(this, index);
				return;
			case 4:
				this.document = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.documentProfileOutputs = (List) pcStateManager.replaceObjectField(this, index);
				return;
			case 6:
				this.documentService = (DocumentService) pcStateManager.replaceObjectField(this, index);
				return;
			case 7:
				this.enabled = pcStateManager.replaceBooleanField(this, index);
				return;
			case 8:
				this.jpaId = pcStateManager.replaceLongField(this, index);
				return;
			case 9:
				this.jpaVersion = pcStateManager.replaceIntField(this, index);
				this.pcVersionInit = true;
				return;
			case 10:
				this.owningMessagingProfile = (MessagingProfile) pcStateManager.replaceObjectField(this, index);
				return;
			case 11:
				this.type = pcStateManager.replaceStringField(this, index);
				return;
			case 12:
				this.useEnvelopingProfile = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - DocumentProfile.pcInheritedFieldCount;
		switch (i)
		{
			case 0:
				this.pcStateManager.providedObjectField(this, index, this.attributes);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.bgmDocNameCode);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.deliveryProfile);
				return;
			case 3:
				this.pcStateManager.providedBooleanField(this, index, this.detectBGMContent);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.document);
				return;
			case 5:
				this.pcStateManager.providedObjectField(this, index, this.documentProfileOutputs);
				return;
			case 6:
				this.pcStateManager.providedObjectField(this, index, this.documentService);
				return;
			case 7:
				this.pcStateManager.providedBooleanField(this, index, this.enabled);
				return;
			case 8:
				this.pcStateManager.providedLongField(this, index, this.jpaId);
				return;
			case 9:
				this.pcStateManager.providedIntField(this, index, this.jpaVersion);
				return;
			case 10:
				this.pcStateManager.providedObjectField(this, index, this.owningMessagingProfile);
				return;
			case 11:
				this.pcStateManager.providedStringField(this, index, this.type);
				return;
			case 12:
				this.pcStateManager.providedBooleanField(this, index, this.useEnvelopingProfile);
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

	protected void pcCopyField(DocumentProfile source, int index)
	{
		int i = index - DocumentProfile.pcInheritedFieldCount;
		switch (i)
		{
			case 0:
				this.attributes = source.attributes;
				return;
			case 1:
				this.bgmDocNameCode = source.bgmDocNameCode;
				return;
			case 2:
				this.deliveryProfile = source.deliveryProfile;
				return;
			case 3:
				this.detectBGMContent = source.detectBGMContent;
				return;
			case 4:
				this.document = source.document;
				return;
			case 5:
				this.documentProfileOutputs = source.documentProfileOutputs;
				return;
			case 6:
				this.documentService = source.documentService;
				return;
			case 7:
				this.enabled = source.enabled;
				return;
			case 8:
				this.jpaId = source.jpaId;
				return;
			case 9:
				this.jpaVersion = source.jpaVersion;
				return;
			case 10:
				this.owningMessagingProfile = source.owningMessagingProfile;
				return;
			case 11:
				this.type = source.type;
				return;
			case 12:
				this.useEnvelopingProfile = source.useEnvelopingProfile;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		DocumentProfile source = (DocumentProfile) other;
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

	protected static final List pcGetattributes(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.attributes;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 0);
		return obj.attributes;
	}

	protected static final void pcSetattributes(DocumentProfile obj, List value)
	{
		if (obj.pcStateManager == null)
		{
			obj.attributes = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, DocumentProfile.pcInheritedFieldCount + 0, obj.attributes, value, 0);
	}

	protected static final String pcGetbgmDocNameCode(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.bgmDocNameCode;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 1);
		return obj.bgmDocNameCode;
	}

	protected static final void pcSetbgmDocNameCode(DocumentProfile obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.bgmDocNameCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, DocumentProfile.pcInheritedFieldCount + 1, obj.bgmDocNameCode, value, 0);
	}

	protected static final String pcGetdeliveryProfile(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.deliveryProfile;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 2);
		return obj.deliveryProfile;
	}

	protected static final void pcSetdeliveryProfile(DocumentProfile obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.deliveryProfile = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, DocumentProfile.pcInheritedFieldCount + 2, obj.deliveryProfile, value, 0);
	}

	protected static final boolean pcGetdetectBGMContent(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.detectBGMContent;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 3);
		return obj.detectBGMContent;
	}

	protected static final void pcSetdetectBGMContent(DocumentProfile obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.detectBGMContent = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, DocumentProfile.pcInheritedFieldCount + 3, obj.detectBGMContent, value, 0);
	}

	protected static final String pcGetdocument(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.document;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 4);
		return obj.document;
	}

	protected static final void pcSetdocument(DocumentProfile obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.document = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, DocumentProfile.pcInheritedFieldCount + 4, obj.document, value, 0);
	}

	protected static final List pcGetdocumentProfileOutputs(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.documentProfileOutputs;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 5);
		return obj.documentProfileOutputs;
	}

	protected static final void pcSetdocumentProfileOutputs(DocumentProfile obj, List value)
	{
		if (obj.pcStateManager == null)
		{
			obj.documentProfileOutputs = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, DocumentProfile.pcInheritedFieldCount + 5, obj.documentProfileOutputs, value, 0);
	}

	protected static final DocumentService pcGetdocumentService(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.documentService;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 6);
		return obj.documentService;
	}

	protected static final void pcSetdocumentService(DocumentProfile obj, DocumentService value)
	{
		if (obj.pcStateManager == null)
		{
			obj.documentService = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, DocumentProfile.pcInheritedFieldCount + 6, obj.documentService, value, 0);
	}

	protected static final boolean pcGetenabled(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.enabled;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 7);
		return obj.enabled;
	}

	protected static final void pcSetenabled(DocumentProfile obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.enabled = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, DocumentProfile.pcInheritedFieldCount + 7, obj.enabled, value, 0);
	}

	protected static final long pcGetjpaId(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.jpaId;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 8);
		return obj.jpaId;
	}

	protected static final void pcSetjpaId(DocumentProfile obj, long value)
	{
		if (obj.pcStateManager == null)
		{
			obj.jpaId = value;
			return;
		}
		obj.pcStateManager.settingLongField(obj, DocumentProfile.pcInheritedFieldCount + 8, obj.jpaId, value, 0);
	}

	protected static final int pcGetjpaVersion(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.jpaVersion;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 9);
		return obj.jpaVersion;
	}

	protected static final void pcSetjpaVersion(DocumentProfile obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.jpaVersion = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, DocumentProfile.pcInheritedFieldCount + 9, obj.jpaVersion, value, 0);
	}

	protected static final MessagingProfile pcGetowningMessagingProfile(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.owningMessagingProfile;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 10);
		return obj.owningMessagingProfile;
	}

	protected static final void pcSetowningMessagingProfile(DocumentProfile obj, MessagingProfile value)
	{
		if (obj.pcStateManager == null)
		{
			obj.owningMessagingProfile = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, DocumentProfile.pcInheritedFieldCount + 10, obj.owningMessagingProfile, value, 0);
	}

	protected static final String pcGettype(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.type;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 11);
		return obj.type;
	}

	protected static final void pcSettype(DocumentProfile obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.type = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, DocumentProfile.pcInheritedFieldCount + 11, obj.type, value, 0);
	}

	protected static final boolean pcGetuseEnvelopingProfile(DocumentProfile obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useEnvelopingProfile;
		}
		obj.pcStateManager.accessingField(DocumentProfile.pcInheritedFieldCount + 12);
		return obj.useEnvelopingProfile;
	}

	protected static final void pcSetuseEnvelopingProfile(DocumentProfile obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useEnvelopingProfile = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, DocumentProfile.pcInheritedFieldCount + 12, obj.useEnvelopingProfile, value, 0);
	}

	protected void pcReadUnmanaged(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
	}

	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		this.attributes = (List) input.readObject();
		this.bgmDocNameCode = (String) input.readObject();
		this.deliveryProfile = (String) input.readObject();
		this.detectBGMContent = input.readBoolean();
		this.document = (String) input.readObject();
		this.documentProfileOutputs = (List) input.readObject();
		this.documentService = (DocumentService) input.readObject();
		this.enabled = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.owningMessagingProfile = (MessagingProfile) input.readObject();
		this.type = (String) input.readObject();
		this.useEnvelopingProfile = input.readBoolean();
	}

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException
	{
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
		output.writeObject(this.attributes);
		output.writeObject(this.bgmDocNameCode);
		output.writeObject(this.deliveryProfile);
		output.writeBoolean(this.detectBGMContent);
		output.writeObject(this.document);
		output.writeObject(this.documentProfileOutputs);
		output.writeObject(this.documentService);
		output.writeBoolean(this.enabled);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.owningMessagingProfile);
		output.writeObject(this.type);
		output.writeBoolean(this.useEnvelopingProfile);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = 0;
	private static String[] pcFieldNames = {"attributes", "bgmDocNameCode", "deliveryProfile", "detectBGMContent", "document", "documentProfileOutputs", "documentService", "enabled", "jpaId", "jpaVersion", "owningMessagingProfile", "type", "useEnvelopingProfile"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {5, 26, 26, 26, 26, 5, 21, 26, 26, 26, 21, 26, 26};
	static Class documentProfileClass;

	static
	{
		pcFieldTypes = new Class[] {List.class, String.class, String.class, Boolean.TYPE, String.class, List.class, DocumentService.class, Boolean.TYPE, Long.TYPE, Integer.TYPE, MessagingProfile.class, String.class, Boolean.TYPE};
		PCRegistry.register(documentProfileClass != null ? documentProfileClass : (documentProfileClass = classForName("com.elronor.collaboration.messagingprofile.DocumentProfile")), pcFieldNames, pcFieldTypes, pcFieldFlags, null, "DocumentProfile", new DocumentProfile());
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
		this.attributes = null;
		this.bgmDocNameCode = null;
		this.deliveryProfile = null;
		this.detectBGMContent = false;
		this.document = null;
		this.documentProfileOutputs = null;
		this.documentService = null;
		this.enabled = false;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.owningMessagingProfile = null;
		this.type = null;
		this.useEnvelopingProfile = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		DocumentProfile obj = new DocumentProfile();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		DocumentProfile obj = new DocumentProfile();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
