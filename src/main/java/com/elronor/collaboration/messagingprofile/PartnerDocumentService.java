/*
 * Holds the partner settings of a document service: document format, standard and type, a
 * post-detection processing step with its ordered parameter sets, and the e-invoicing values. The
 * fields are mapped to columns of the single table shared with the DocumentService hierarchy. They
 * are also carried by copy/copyInto and by the Externalizable pair. Each of these handles the
 * superclass part first, then this class's fields. writeExternal and readExternal must visit those
 * fields in one fixed order.
 */
package com.elronor.collaboration.messagingprofile;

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

import org.apache.openjpa.persistence.ElementDependent;

/**
 * A document service for documents exchanged with partners: the format, standard and type of
 * the documents it handles, the component run after they are detected, and the e-invoicing
 * settings.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@SuppressWarnings("serial")
public class PartnerDocumentService extends DocumentService implements ISupportEInvoicing, Externalizable
{
  /**
   * Returned by getType as the kind of this document service.
   */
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

  /**
   * Only PERSIST cascades, so the step is saved along with this service but not removed with it;
   * copyInto shares this same instance with the copy.
   */
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "PostDetectionComponentOID")
  private ProcessingStep postDetectionComponent;

  /**
   * The join table holds the parameter sets for the post-detection step, ordered by the Sequence
   * column, so list position is stored. The sets are persisted and removed with this service, and
   * ElementDependent makes OpenJPA delete a set once it is dropped from the list. The field starts
   * as an empty list, so the getter never returns null on a constructed instance.
   */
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
    return this.agreementIdEInvoice;
  }

  public void setAgreementIdEInvoice(String agreementIdEInvoice)
  {
    this.agreementIdEInvoice = agreementIdEInvoice;
  }

  public String getClientDataEInvoice()
  {
    return this.clientDataEInvoice;
  }

  public void setClientDataEInvoice(String clientDataEInvoice)
  {
    this.clientDataEInvoice = clientDataEInvoice;
  }

  public String getDocTypeEInvoice()
  {
    return this.docTypeEInvoice;
  }

  public void setDocTypeEInvoice(String docTypeEInvoice)
  {
    this.docTypeEInvoice = docTypeEInvoice;
  }

  public String getDocumentFormat()
  {
    return this.documentFormat;
  }

  public void setDocumentFormat(String documentFormat)
  {
    this.documentFormat = documentFormat;
  }

  public String getDocumentType()
  {
    return this.documentType;
  }

  public void setDocumentType(String documentType)
  {
    this.documentType = documentType;
  }

  public String getJobTypeEInvoice()
  {
    return this.jobTypeEInvoice;
  }

  public void setJobTypeEInvoice(String jobTypeEInvoice)
  {
    this.jobTypeEInvoice = jobTypeEInvoice;
  }

  public ProcessingStep getPostDetectionComponent()
  {
    return this.postDetectionComponent;
  }

  public void setPostDetectionComponent(ProcessingStep postDetectionComponent)
  {
    this.postDetectionComponent = postDetectionComponent;
  }

  public List<ProcessingStepParameterSet> getPostDetectionParameterSets()
  {
    return this.postDetectionParameterSets;
  }

  /**
   * The existing list is refilled in place.
   */
  public void setPostDetectionParameterSets(List<ProcessingStepParameterSet> parameterSets)
  {
    // Passing the field's own list must return early, because clear() would empty it before addAll
    // and leave no sets. A null argument fails in addAll after the clear, leaving the list empty.
    if (parameterSets == this.postDetectionParameterSets)
    {
      return;
    }
    // Refilling keeps the same list object, so a list obtained earlier from
    // getPostDetectionParameterSets sees the new contents.
    this.postDetectionParameterSets.clear();
    this.postDetectionParameterSets.addAll(parameterSets);
  }

  public String getSigTypeEInvoice()
  {
    return this.sigTypeEInvoice;
  }

  public void setSigTypeEInvoice(String sigTypeEInvoice)
  {
    this.sigTypeEInvoice = sigTypeEInvoice;
  }

  public String getStandard()
  {
    return this.standard;
  }

  public void setStandard(String standard)
  {
    this.standard = standard;
  }

  public boolean isValidateInputEInvoice()
  {
    return this.validateInputEInvoice;
  }

  public void setValidateInputEInvoice(boolean validateInputEInvoice)
  {
    this.validateInputEInvoice = validateInputEInvoice;
  }

  @Override
  public Object copy()
  {
    // Starts from a default-constructed instance, so its parameter-set list is empty before
    // copyInto appends copies to it.
    PartnerDocumentService theCopy = new PartnerDocumentService();
    copyInto( theCopy );
    return theCopy;
  }

  @Override
  public void copyInto( Object obj )
  {
    // obj must be a PartnerDocumentService; otherwise the cast below throws ClassCastException
    // after the superclass part has already been copied.
    super.copyInto( obj );
    PartnerDocumentService theCopy = (PartnerDocumentService) obj;
    theCopy.agreementIdEInvoice = this.agreementIdEInvoice;
    theCopy.clientDataEInvoice = this.clientDataEInvoice;
    theCopy.docTypeEInvoice = this.docTypeEInvoice;
    theCopy.documentFormat = this.documentFormat;
    theCopy.documentType = this.documentType;
    theCopy.jobTypeEInvoice = this.jobTypeEInvoice;
    // The step is shared by reference, not duplicated, so both services point to the same
    // ProcessingStep.
    theCopy.postDetectionComponent = this.postDetectionComponent;
    theCopy.sigTypeEInvoice = this.sigTypeEInvoice;
    theCopy.standard = this.standard;
    theCopy.validateInputEInvoice = this.validateInputEInvoice;
    // Each parameter set is copied on its own and appended to the target's list, which is not
    // cleared first; with two sets here and an empty target, the target ends with two new copies.
    for (ProcessingStepParameterSet parameterSet : getPostDetectionParameterSets())
    {
      theCopy.postDetectionParameterSets.add((ProcessingStepParameterSet) parameterSet.copy());
    }
  }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Superclass data comes first because writeExternal writes it first. Each following read
        // must match the write order exactly, and the casts fail if the stream holds other types
        // at those positions.
        super.readExternal(input);
        this.agreementIdEInvoice = (String) input.readObject();
        this.clientDataEInvoice = (String) input.readObject();
        this.docTypeEInvoice = (String) input.readObject();
        this.documentFormat = (String) input.readObject();
        this.documentType = (String) input.readObject();
        this.jobTypeEInvoice = (String) input.readObject();
        this.postDetectionComponent = (ProcessingStep) input.readObject();
        // The deserialized list replaces the field object instead of being refilled through the
        // setter.
        this.postDetectionParameterSets = (List) input.readObject();
        this.sigTypeEInvoice = (String) input.readObject();
        this.standard = (String) input.readObject();
        this.validateInputEInvoice = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Strings and objects go through writeObject so null values survive the round trip; the
        // boolean is written last as a primitive, matching readBoolean at the end of readExternal.
        super.writeExternal(output);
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
}
