package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * A document service for documents exchanged with partners: the format, standard and type of
 * the documents it handles, the component run after they are detected, and the e-invoicing
 * settings.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@SuppressWarnings("serial")
public class PartnerDocumentService extends DocumentService implements ISupportEInvoicing, PersistenceCapable, Externalizable
{
  public static final String TYPE = "Partner";

  @Column(name = "AgreementIdEInvoice")
  private String agreementIdEInvoice;

  @Column(name = "ClientDataEInvoice")
  private String clientDataEInvoice;

  @Column(name = "DocTypeEInvoice")
  private String docTypeEInvoice;

  @Column(name = "DocumentFormat")
  private String documentFormat;

  @Column(name = "DocumentType")
  private String documentType;

  @Column(name = "JobTypeEInvoice")
  private String jobTypeEInvoice;

  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "PostDetectionComponentOID")
  private ProcessingStep postDetectionComponent;

  @JoinTable(name = "DSPostDetectionComponents",
          joinColumns = @JoinColumn(name = "DocServiceOID"),
          inverseJoinColumns = @JoinColumn(name = "ParameterSetOID"))
  @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @OrderColumn(name = "Sequence")
  @ElementDependent(true)
  private List<ProcessingStepParameterSet> postDetectionParameterSets = new ArrayList<ProcessingStepParameterSet>();

  @Column(name = "SigTypeEInvoice")
  private String sigTypeEInvoice;

  @Column(name = "Standard")
  private String standard;

  @Column(name = "ValidateInputEInvoice")
  private boolean validateInputEInvoice;

  @Override
  public String getType()
  {
    return TYPE;
  }

  public PartnerDocumentService() { }

  public PartnerDocumentService( String name, ProcessingStep processingStep ) { super( name, processingStep ); }

  public String getAgreementIdEInvoice()
  {
    return pcGetagreementIdEInvoice(this);
  }

  public void setAgreementIdEInvoice(String agreementIdEInvoice)
  {
    pcSetagreementIdEInvoice(this, agreementIdEInvoice);
  }

  public String getClientDataEInvoice()
  {
    return pcGetclientDataEInvoice(this);
  }

  public void setClientDataEInvoice(String clientDataEInvoice)
  {
    pcSetclientDataEInvoice(this, clientDataEInvoice);
  }

  public String getDocTypeEInvoice()
  {
    return pcGetdocTypeEInvoice(this);
  }

  public void setDocTypeEInvoice(String docTypeEInvoice)
  {
    pcSetdocTypeEInvoice(this, docTypeEInvoice);
  }

  public String getDocumentFormat()
  {
    return pcGetdocumentFormat(this);
  }

  public void setDocumentFormat(String documentFormat)
  {
    pcSetdocumentFormat(this, documentFormat);
  }

  public String getDocumentType()
  {
    return pcGetdocumentType(this);
  }

  public void setDocumentType(String documentType)
  {
    pcSetdocumentType(this, documentType);
  }

  public String getJobTypeEInvoice()
  {
    return pcGetjobTypeEInvoice(this);
  }

  public void setJobTypeEInvoice(String jobTypeEInvoice)
  {
    pcSetjobTypeEInvoice(this, jobTypeEInvoice);
  }

  public ProcessingStep getPostDetectionComponent()
  {
    return pcGetpostDetectionComponent(this);
  }

  public void setPostDetectionComponent(ProcessingStep postDetectionComponent)
  {
    pcSetpostDetectionComponent(this, postDetectionComponent);
  }

  public List<ProcessingStepParameterSet> getPostDetectionParameterSets()
  {
    return pcGetpostDetectionParameterSets(this);
  }

  /**
   * The existing list is refilled in place.
   */
  public void setPostDetectionParameterSets(List<ProcessingStepParameterSet> parameterSets)
  {
    pcGetpostDetectionParameterSets(this).clear();
    pcGetpostDetectionParameterSets(this).addAll(parameterSets);
  }

  public String getSigTypeEInvoice()
  {
    return pcGetsigTypeEInvoice(this);
  }

  public void setSigTypeEInvoice(String sigTypeEInvoice)
  {
    pcSetsigTypeEInvoice(this, sigTypeEInvoice);
  }

  public String getStandard()
  {
    return pcGetstandard(this);
  }

  public void setStandard(String standard)
  {
    pcSetstandard(this, standard);
  }

  public boolean isValidateInputEInvoice()
  {
    return pcGetvalidateInputEInvoice(this);
  }

  public void setValidateInputEInvoice(boolean validateInputEInvoice)
  {
    pcSetvalidateInputEInvoice(this, validateInputEInvoice);
  }

  @Override
  public Object copy()
  {
    PartnerDocumentService theCopy = new PartnerDocumentService();
    copyInto( theCopy );
    return theCopy;
  }

  @Override
  public void copyInto( Object obj )
  {
    super.copyInto( obj );
    PartnerDocumentService theCopy = (PartnerDocumentService) obj;
    pcSetagreementIdEInvoice(theCopy, pcGetagreementIdEInvoice(this));
    pcSetclientDataEInvoice(theCopy, pcGetclientDataEInvoice(this));
    pcSetdocTypeEInvoice(theCopy, pcGetdocTypeEInvoice(this));
    pcSetdocumentFormat(theCopy, pcGetdocumentFormat(this));
    pcSetdocumentType(theCopy, pcGetdocumentType(this));
    pcSetjobTypeEInvoice(theCopy, pcGetjobTypeEInvoice(this));
    pcSetpostDetectionComponent(theCopy, pcGetpostDetectionComponent(this));
    pcSetsigTypeEInvoice(theCopy, pcGetsigTypeEInvoice(this));
    pcSetstandard(theCopy, pcGetstandard(this));
    pcSetvalidateInputEInvoice(theCopy, pcGetvalidateInputEInvoice(this));
    for (ProcessingStepParameterSet parameterSet : getPostDetectionParameterSets())
    {
      pcGetpostDetectionParameterSets(theCopy).add((ProcessingStepParameterSet) parameterSet.copy());
    }
  }

	protected static int pcGetManagedFieldCount()
	{
		return 11 + DocumentService.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - PartnerDocumentService.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.agreementIdEInvoice = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.clientDataEInvoice = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.docTypeEInvoice = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.documentFormat = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.documentType = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.jobTypeEInvoice = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.postDetectionComponent = (ProcessingStep) pcStateManager.replaceObjectField(this, index);
				return;
			case 7:
				this.postDetectionParameterSets = (List) pcStateManager.replaceObjectField(this, index);
				return;
			case 8:
				this.sigTypeEInvoice = pcStateManager.replaceStringField(this, index);
				return;
			case 9:
				this.standard = pcStateManager.replaceStringField(this, index);
				return;
			case 10:
				this.validateInputEInvoice = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - PartnerDocumentService.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.agreementIdEInvoice);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.clientDataEInvoice);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.docTypeEInvoice);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.documentFormat);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.documentType);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.jobTypeEInvoice);
				return;
			case 6:
				this.pcStateManager.providedObjectField(this, index, this.postDetectionComponent);
				return;
			case 7:
				this.pcStateManager.providedObjectField(this, index, this.postDetectionParameterSets);
				return;
			case 8:
				this.pcStateManager.providedStringField(this, index, this.sigTypeEInvoice);
				return;
			case 9:
				this.pcStateManager.providedStringField(this, index, this.standard);
				return;
			case 10:
				this.pcStateManager.providedBooleanField(this, index, this.validateInputEInvoice);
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

	protected void pcCopyField(PartnerDocumentService source, int index)
	{
		int i = index - PartnerDocumentService.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.agreementIdEInvoice = source.agreementIdEInvoice;
				return;
			case 1:
				this.clientDataEInvoice = source.clientDataEInvoice;
				return;
			case 2:
				this.docTypeEInvoice = source.docTypeEInvoice;
				return;
			case 3:
				this.documentFormat = source.documentFormat;
				return;
			case 4:
				this.documentType = source.documentType;
				return;
			case 5:
				this.jobTypeEInvoice = source.jobTypeEInvoice;
				return;
			case 6:
				this.postDetectionComponent = source.postDetectionComponent;
				return;
			case 7:
				this.postDetectionParameterSets = source.postDetectionParameterSets;
				return;
			case 8:
				this.sigTypeEInvoice = source.sigTypeEInvoice;
				return;
			case 9:
				this.standard = source.standard;
				return;
			case 10:
				this.validateInputEInvoice = source.validateInputEInvoice;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		PartnerDocumentService source = (PartnerDocumentService) other;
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

	protected static final String pcGetagreementIdEInvoice(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.agreementIdEInvoice;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 0);
		return obj.agreementIdEInvoice;
	}

	protected static final void pcSetagreementIdEInvoice(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.agreementIdEInvoice = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 0, obj.agreementIdEInvoice, value, 0);
	}

	protected static final String pcGetclientDataEInvoice(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.clientDataEInvoice;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 1);
		return obj.clientDataEInvoice;
	}

	protected static final void pcSetclientDataEInvoice(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.clientDataEInvoice = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 1, obj.clientDataEInvoice, value, 0);
	}

	protected static final String pcGetdocTypeEInvoice(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.docTypeEInvoice;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 2);
		return obj.docTypeEInvoice;
	}

	protected static final void pcSetdocTypeEInvoice(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.docTypeEInvoice = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 2, obj.docTypeEInvoice, value, 0);
	}

	protected static final String pcGetdocumentFormat(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.documentFormat;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 3);
		return obj.documentFormat;
	}

	protected static final void pcSetdocumentFormat(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.documentFormat = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 3, obj.documentFormat, value, 0);
	}

	protected static final String pcGetdocumentType(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.documentType;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 4);
		return obj.documentType;
	}

	protected static final void pcSetdocumentType(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.documentType = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 4, obj.documentType, value, 0);
	}

	protected static final String pcGetjobTypeEInvoice(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.jobTypeEInvoice;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 5);
		return obj.jobTypeEInvoice;
	}

	protected static final void pcSetjobTypeEInvoice(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.jobTypeEInvoice = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 5, obj.jobTypeEInvoice, value, 0);
	}

	protected static final ProcessingStep pcGetpostDetectionComponent(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.postDetectionComponent;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 6);
		return obj.postDetectionComponent;
	}

	protected static final void pcSetpostDetectionComponent(PartnerDocumentService obj, ProcessingStep value)
	{
		if (obj.pcStateManager == null)
		{
			obj.postDetectionComponent = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, PartnerDocumentService.pcInheritedFieldCount + 6, obj.postDetectionComponent, value, 0);
	}

	protected static final List pcGetpostDetectionParameterSets(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.postDetectionParameterSets;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 7);
		return obj.postDetectionParameterSets;
	}

	protected static final void pcSetpostDetectionParameterSets(PartnerDocumentService obj, List value)
	{
		if (obj.pcStateManager == null)
		{
			obj.postDetectionParameterSets = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, PartnerDocumentService.pcInheritedFieldCount + 7, obj.postDetectionParameterSets, value, 0);
	}

	protected static final String pcGetsigTypeEInvoice(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.sigTypeEInvoice;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 8);
		return obj.sigTypeEInvoice;
	}

	protected static final void pcSetsigTypeEInvoice(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.sigTypeEInvoice = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 8, obj.sigTypeEInvoice, value, 0);
	}

	protected static final String pcGetstandard(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.standard;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 9);
		return obj.standard;
	}

	protected static final void pcSetstandard(PartnerDocumentService obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.standard = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PartnerDocumentService.pcInheritedFieldCount + 9, obj.standard, value, 0);
	}

	protected static final boolean pcGetvalidateInputEInvoice(PartnerDocumentService obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.validateInputEInvoice;
		}
		obj.pcStateManager.accessingField(PartnerDocumentService.pcInheritedFieldCount + 10);
		return obj.validateInputEInvoice;
	}

	protected static final void pcSetvalidateInputEInvoice(PartnerDocumentService obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.validateInputEInvoice = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, PartnerDocumentService.pcInheritedFieldCount + 10, obj.validateInputEInvoice, value, 0);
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
		this.attributes = (List) input.readObject();
		this.className = (String) input.readObject();
		this.deliveryMethod = (String) input.readObject();
		this.documentServiceOutputs = (List) input.readObject();
		this.enabled = input.readBoolean();
		this.exchangePoint = (ExchangePoint) input.readObject();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.name = (String) input.readObject();
		this.nameLowercased = (String) input.readObject();
		this.parameterSets = (List) input.readObject();
		this.processingStep = (ProcessingStep) input.readObject();
		this.agreementIdEInvoice = (String) input.readObject();
		this.clientDataEInvoice = (String) input.readObject();
		this.docTypeEInvoice = (String) input.readObject();
		this.documentFormat = (String) input.readObject();
		this.documentType = (String) input.readObject();
		this.jobTypeEInvoice = (String) input.readObject();
		this.postDetectionComponent = (ProcessingStep) input.readObject();
		this.postDetectionParameterSets = (List) input.readObject();
		this.sigTypeEInvoice = (String) input.readObject();
		this.standard = (String) input.readObject();
		this.validateInputEInvoice = input.readBoolean();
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
		output.writeObject(this.attributes);
		output.writeObject(this.className);
		output.writeObject(this.deliveryMethod);
		output.writeObject(this.documentServiceOutputs);
		output.writeBoolean(this.enabled);
		output.writeObject(this.exchangePoint);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.name);
		output.writeObject(this.nameLowercased);
		output.writeObject(this.parameterSets);
		output.writeObject(this.processingStep);
		output.writeObject(this.agreementIdEInvoice);
		output.writeObject(this.clientDataEInvoice);
		output.writeObject(this.docTypeEInvoice);
		output.writeObject(this.documentFormat);
		output.writeObject(this.documentType);
		output.writeObject(this.jobTypeEInvoice);
		output.writeObject(this.postDetectionComponent);
		output.writeObject(this.postDetectionParameterSets);
		output.writeObject(this.sigTypeEInvoice);
		output.writeObject(this.standard);
		output.writeBoolean(this.validateInputEInvoice);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = DocumentService.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"agreementIdEInvoice", "clientDataEInvoice", "docTypeEInvoice", "documentFormat", "documentType", "jobTypeEInvoice", "postDetectionComponent", "postDetectionParameterSets", "sigTypeEInvoice", "standard", "validateInputEInvoice"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 21, 5, 26, 26, 26};
	static Class documentServiceClass;
	static Class partnerDocumentServiceClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, ProcessingStep.class, List.class, String.class, String.class, Boolean.TYPE};
		PCRegistry.register(partnerDocumentServiceClass != null ? partnerDocumentServiceClass : (partnerDocumentServiceClass = classForName("com.elronor.collaboration.messagingprofile.PartnerDocumentService")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				documentServiceClass != null ? documentServiceClass : (documentServiceClass = classForName("com.elronor.collaboration.messagingprofile.DocumentService")), "PartnerDocumentService", new PartnerDocumentService());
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
		this.agreementIdEInvoice = null;
		this.clientDataEInvoice = null;
		this.docTypeEInvoice = null;
		this.documentFormat = null;
		this.documentType = null;
		this.jobTypeEInvoice = null;
		this.postDetectionComponent = null;
		this.postDetectionParameterSets = null;
		this.sigTypeEInvoice = null;
		this.standard = null;
		this.validateInputEInvoice = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		PartnerDocumentService obj = new PartnerDocumentService();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		PartnerDocumentService obj = new PartnerDocumentService();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
