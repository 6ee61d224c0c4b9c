/*
 * Stores one output of a document service through JPA and OpenJPA: its name, delivery method,
 * output type, exchange point, e-invoicing settings and three ordered lists of processing steps
 * (regular, post-enveloping and post-transfer). The getters, setters, list methods and copyInto
 * read and write fields only through static pcGet and pcSet accessors. These accessors talk to the
 * attached StateManager when there is one and touch the field directly when there is none. Each
 * field has an index: pcInheritedFieldCount plus its position in alphabetical field-name order.
 * The replace, provide and copy methods, the accessors and the name, type and flag arrays
 * registered with PCRegistry at class load all share that index. copy and copyInto build a new
 * output whose steps are copies of this output's steps.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.LongId;

/**
 * Each instance is a row of DocumentServiceOutputs. The class implements PersistenceCapable
 * itself, so OpenJPA drives its state through the pc methods below. It also implements
 * Externalizable, so its serialized form is the fixed sequence that writeExternal produces.
 */
@Entity
@Table(name = "DocumentServiceOutputs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class DocumentServiceOutput extends AbstractPersistableObject implements ISupportEInvoicing, Copyable,
		PersistenceCapable, Externalizable {

	// Primary key, filled in by the provider on persist, so it is 0 on a new or copied output
	// until then. It is field index 7, and the LongId object ids carry exactly this value.
	@Id 
	@Column(name = "OID") 
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version kept by the provider. When no state manager is attached, a non-zero
	// value here makes pcIsDetached answer TRUE.
	@Version 
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "Name")
	private String name;

	@Column(name = "DeliveryMethod")
	private String deliveryMethod;

	// Loaded lazily and cascaded only on persist. After copyInto, the copy refers to the same
	// ExchangePoint instance as this output.
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY) 
	@JoinColumn(name = "ExchangePointOID")
	private ExchangePoint exchangePoint;

	@Column(name = "OutputType")
	private String outputType;

	// Back reference to the owning service, loaded lazily. copy passes it to the new output's
	// constructor, while copyInto leaves the destination's owner as it is.
	@ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY) 
	@JoinColumn(name = "OwningDocumentServiceOID")
	private DocumentService owningDocumentService;

	// Regular steps, linked through their own join table with a Sequence order column so the list
	// order is stored with the rows. Persist and remove cascade to the steps, and ElementDependent
	// marks them as owned by this output.
	@JoinTable(name = "DocServiceOutputStepsDoc",
			joinColumns = @JoinColumn(name = "DocServiceOutputOID"), 
			inverseJoinColumns = @JoinColumn(name = "DocServiceOutputProcStepOID"))
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY) 
	@OrderColumn(name = "Sequence") 
	@ElementDependent(true) 
	private List<DocumentServiceOutputProcessingStep> documentServiceOutputProcessingSteps;

	// Same mapping as the regular steps but in its own join table. removeProcessingStep,
	// moveProcessingStep and getAllProcessingSteps handle this list second.
	@JoinTable(name = "DocServiceOutputStepsPostEnv",
			joinColumns = @JoinColumn(name = "DocServiceOutputOID"), 
			inverseJoinColumns = @JoinColumn(name = "DocServiceOutputProcStepOID"))
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY) 
	@OrderColumn(name = "Sequence") 
	@ElementDependent(true) 
	private List<DocumentServiceOutputProcessingStep> postEnvelopingDocumentServiceOutputProcessingSteps;

	// Third and last list in the search and concatenation order, again with its own join table.
	@JoinTable(name = "DocServiceOutputStepsPostTrans",
			joinColumns = @JoinColumn(name = "DocServiceOutputOID"), 
			inverseJoinColumns = @JoinColumn(name = "DocServiceOutputProcStepOID"))
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY) 
	@OrderColumn(name = "Sequence") 
	@ElementDependent(true) 
	private List<DocumentServiceOutputProcessingStep> postTransferDocumentServiceOutputProcessingSteps;

	// Primitive, so it defaults to false and is never null, unlike the string e-invoicing settings
	// below.
	@Column(name = "SignOutputEInvoice")
	private boolean signOutputEInvoice;

	// This and the four string settings after it back the ISupportEInvoicing getters and setters;
	// copyInto copies all of them together with the sign flag.
	@Column(name = "DocTypeEInvoice")
	private String docTypeEInvoice;

	@Column(name = "SigTypeEInvoice")
	private String sigTypeEInvoice;

	@Column(name = "JobTypeEInvoice")
	private String jobTypeEInvoice;

	@Column(name = "AgreementIdEInvoice")
	private String agreementIdEInvoice;
	
	@Column(name = "ClientDataEInvoice")
	private String clientDataEInvoice;

	/**
	 * Public constructor
	 * 
	 * @param owningDocumentService
	 */
	public DocumentServiceOutput(DocumentService owningDocumentService) {
		// Fields are written directly here rather than through pcSet; a freshly constructed object
		// has no state manager, so the accessors would write the same fields anyway.
		this.owningDocumentService = owningDocumentService;
		// Only this constructor, and the one that chains to it, creates the step lists. The
		// no-argument constructor leaves them null until the state manager or readExternal
		// supplies them.
		documentServiceOutputProcessingSteps = new ArrayList<DocumentServiceOutputProcessingStep>();
		postEnvelopingDocumentServiceOutputProcessingSteps = new ArrayList<DocumentServiceOutputProcessingStep>();
		postTransferDocumentServiceOutputProcessingSteps = new ArrayList<DocumentServiceOutputProcessingStep>();
	}
	
	/**
	 * Public constructor
	 * 
	 * @param outputName
	 * @param deliveryMethod
	 * @param owningDocumentService
	 */
	public DocumentServiceOutput(String outputName, String deliveryMethod, DocumentService owningDocumentService) {
		// Chains to the single-argument constructor first so the step lists exist before the name
		// and delivery method are set.
		this(owningDocumentService);
		this.name = outputName;
		this.deliveryMethod = deliveryMethod;
	}

	/** @return the jpaId */
	public long getJpaId() {
		// Like every getter here, this reads through its pcGet accessor, so a managed instance can
		// load the field before the value is returned.
		return pcGetjpaId(this);
	}

	/** @return the jpaVersion */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return pcGetname(this);
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		// Setters go through pcSet, so a managed instance learns the old and new value. On an
		// unmanaged instance the field is simply assigned.
		pcSetname(this, name);
	}

	/**
	 * @return the deliveryMethod
	 */
	public String getDeliveryMethod() {
		return pcGetdeliveryMethod(this);
	}

	/**
	 * @param deliveryMethod
	 *            the deliveryMethod to set
	 */
	public void setDeliveryMethod(String deliveryMethod) {
		pcSetdeliveryMethod(this, deliveryMethod);
	}

	/**
	 * @return the exchangePoint
	 */
	public ExchangePoint getExchangePoint() {
		return pcGetexchangePoint(this);
	}

	/**
	 * @param exchangePoint
	 *            The exchange point to set
	 */
	public void setExchangePoint(ExchangePoint exchangePoint) {
		pcSetexchangePoint(this, exchangePoint);
	}

	/**
	 * @return the owningDocumentService
	 */
	public DocumentService getOwningDocumentService() {
		return pcGetowningDocumentService(this);
	}

	/**
	 * @param owningDocumentService the owningDocumentService to set
	 */
	public void setOwningDocumentService(DocumentService owningDocumentService) {
		pcSetowningDocumentService(this, owningDocumentService);
	}

	/**
	 * Get the regular processing steps
	 * 
	 * @return Returns the documentProcessingSteps.
	 */
	public List<DocumentServiceOutputProcessingStep> getDocumentProcessingSteps() {
		// Returns the field's list itself, not a copy, so changes the caller makes change this
		// output's regular steps.
		return pcGetdocumentServiceOutputProcessingSteps(this);
	}

	/**
	 * Append this processing step to the end of the current list. Sets the
	 * owning output in the processing step.
	 * 
	 * @param step
	 * @return true if added
	 */
	public boolean addDocumentProcessingStep(DocumentServiceOutputProcessingStep step) {
		// The step's back reference is set before it is appended, so the step already points at
		// this output when it joins the list. List.add appends, so the step ends up last among the
		// regular steps.
		step.setOwningOutput(this);
		return pcGetdocumentServiceOutputProcessingSteps(this).add(step);
	}

	/**
	 * Remove a processing step
	 * 
	 * @param step
	 * @return true if removed
	 */
	public boolean removeDocumentProcessingStep(DocumentServiceOutputProcessingStep step) {
		// Removes the first element equal to step, by equals, and leaves the step's owning output
		// as it was.
		return pcGetdocumentServiceOutputProcessingSteps(this).remove(step);
	}

	/**
	 * Get list of post enveloping processing steps
	 * 
	 * @return List
	 */
	public List<DocumentServiceOutputProcessingStep> getPostEnvelopingProcessingSteps() {
		return pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this);
	}

	/**
	 * Append this processing step to the end of the current list. Sets the
	 * owning output in the processing step.
	 * 
	 * @param step
	 * @return true if added
	 */
	public boolean addPostEnvelopingProcessingSteps(DocumentServiceOutputProcessingStep step) {
		step.setOwningOutput(this);
		// Same pattern as addDocumentProcessingStep, but for the post-enveloping list.
		return pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this).add(step);
	}

	/**
	 * Remove a processing step
	 * 
	 * @param step
	 * @return true if removed
	 */
	public boolean removePostEnvelopingProcessingSteps(DocumentServiceOutputProcessingStep step) {
		return pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this).remove(step);
	}

	/**
	 * Get list of post transfer processing steps
	 * 
	 * @return List
	 */
	public List<DocumentServiceOutputProcessingStep> getPostTransferProcessingSteps() {
		return pcGetpostTransferDocumentServiceOutputProcessingSteps(this);
	}

	/**
	 * Append this processing step to the end of the current list. Sets the
	 * owning output in the processing step.
	 * 
	 * @param step
	 * @return true if added
	 */
	public boolean addPostTransferProcessingSteps(DocumentServiceOutputProcessingStep step) {
		step.setOwningOutput(this);
		// Same pattern again, for the post-transfer list.
		return pcGetpostTransferDocumentServiceOutputProcessingSteps(this).add(step);
	}

	/**
	 * Remove a processing step
	 * 
	 * @param step
	 * @return true if removed
	 */
	public boolean removePostTransferProcessingSteps(DocumentServiceOutputProcessingStep step) {
		return pcGetpostTransferDocumentServiceOutputProcessingSteps(this).remove(step);
	}
	
	/**
	 * Get all processing steps for this output.
	 * 
	 * @return list of all processing steps.
	 */
	public List<DocumentServiceOutputProcessingStep> getAllProcessingSteps() {
		// Builds a fresh list on each call, in the order regular, post-enveloping, post-transfer.
		// Edits to the result do not touch the stored lists, but the step objects in it are the
		// same ones. Example: lists of sizes 2, 0 and 1 give three entries, and the last is the
		// post-transfer step.
		List<DocumentServiceOutputProcessingStep> allDocumentServiceOutputProcessingSteps = new ArrayList<DocumentServiceOutputProcessingStep>();
		allDocumentServiceOutputProcessingSteps.addAll(pcGetdocumentServiceOutputProcessingSteps(this));
		allDocumentServiceOutputProcessingSteps.addAll(pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this));
		allDocumentServiceOutputProcessingSteps.addAll(pcGetpostTransferDocumentServiceOutputProcessingSteps(this));
		return allDocumentServiceOutputProcessingSteps;
	}
	
	/**
	 * Remove the processing step that was passed.
	 * 
	 * @param docProcStep the processing step to be removed.
	 * @return true if required step was found and removed, otherwise this will return false.
	 */
	public boolean removeProcessingStep(DocumentServiceOutputProcessingStep docProcStep) {
		// Lists are tried in the same order as getAllProcessingSteps, and the method returns at
		// the first successful remove. A step present in two lists is therefore taken only from
		// the first of them, and only its first equal element goes.
		if (pcGetdocumentServiceOutputProcessingSteps(this).remove(docProcStep)) {
			return true;
		}
		if (pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this).remove(docProcStep)) {
			return true;
		}
		if (pcGetpostTransferDocumentServiceOutputProcessingSteps(this).remove(docProcStep)) {
			return true;
		}
		// Reached when no list held an equal step; nothing has been changed.
		return false;
	}
	
	/**
	 * Move the processing step that was passed to the index provided.
	 * 
	 * @param processingStep the processing step to be added.
	 * @param newIndex the index to add this at.
	 */
	public void moveProcessingStep(DocumentServiceOutputProcessingStep processingStep, int newIndex) {
		// Moves a step only within the list that already holds it, never from one list to another,
		// and does nothing when no list contains it.
		if (pcGetdocumentServiceOutputProcessingSteps(this).contains(processingStep)) {
			pcGetdocumentServiceOutputProcessingSteps(this).remove(processingStep);
			// newIndex counts positions after the step has been taken out, so it must lie between
			// 0 and the list size minus one, with the size measured before the removal. Example:
			// with [A, B, C], moving A to 2 first gives [B, C], then add(2, A) yields [B, C, A];
			// moving C to 0 gives [C, A, B].
			pcGetdocumentServiceOutputProcessingSteps(this).add(newIndex, processingStep);
		} else if (pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this).contains(processingStep)) {
			pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this).remove(processingStep);
			pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this).add(newIndex, processingStep);
		} else if (pcGetpostTransferDocumentServiceOutputProcessingSteps(this).contains(processingStep)) {
			pcGetpostTransferDocumentServiceOutputProcessingSteps(this).remove(processingStep);
			pcGetpostTransferDocumentServiceOutputProcessingSteps(this).add(newIndex, processingStep);
		}
	}

	/**
	 * @return the signOutputEInvoice
	 */
	public boolean isSignOutputEInvoice() {
		return pcGetsignOutputEInvoice(this);
	}

	/**
	 * @param signOutputEInvoice the signOutputEInvoice to set
	 */
	public void setSignOutputEInvoice(boolean signOutputEInvoice) {
		pcSetsignOutputEInvoice(this, signOutputEInvoice);
	}

	/**
	 * @return the docTypeEInvoice
	 */
	@Override
	public String getDocTypeEInvoice() {
		return pcGetdocTypeEInvoice(this);
	}

	/**
	 * @param docTypeEInvoice the docTypeEInvoice to set
	 */
	@Override
	public void setDocTypeEInvoice(String docTypeEInvoice) {
		pcSetdocTypeEInvoice(this, docTypeEInvoice);
	}

	/**
	 * @return the sigTypeEInvoice
	 */
	@Override
	public String getSigTypeEInvoice() {
		return pcGetsigTypeEInvoice(this);
	}

	/**
	 * @param sigTypeEInvoice the sigTypeEInvoice to set
	 */
	@Override
	public void setSigTypeEInvoice(String sigTypeEInvoice) {
		pcSetsigTypeEInvoice(this, sigTypeEInvoice);
	}

	/**
	 * @return the jobTypeEInvoice
	 */
	@Override
	public String getJobTypeEInvoice() {
		return pcGetjobTypeEInvoice(this);
	}

	/**
	 * @param jobTypeEInvoice the jobTypeEInvoice to set
	 */
	@Override
	public void setJobTypeEInvoice(String jobTypeEInvoice) {
		pcSetjobTypeEInvoice(this, jobTypeEInvoice);
	}

	/**
	 * @return the agreementIdEInvoice
	 */
	@Override
	public String getAgreementIdEInvoice() {
		return pcGetagreementIdEInvoice(this);
	}

	/**
	 * @param agreementIdEInvoice the agreementIdEInvoice to set
	 */
	@Override
	public void setAgreementIdEInvoice(String agreementIdEInvoice) {
		pcSetagreementIdEInvoice(this, agreementIdEInvoice);
	}

	/**
	 * @return the clientDataEInvoice
	 */
	@Override
	public String getClientDataEInvoice() {
		return pcGetclientDataEInvoice(this);
	}

	/**
	 * @param clientDataEInvoice the clientDataEInvoice to set
	 */
	@Override
	public void setClientDataEInvoice(String clientDataEInvoice) {
		pcSetclientDataEInvoice(this, clientDataEInvoice);
	}

	/**
	 * Returns the output type.
	 * 
	 * @return Returns the output type.
	 */
	public String getOutputType() {
		return pcGetoutputType(this);
	}

	/**
	 * Sets the output type.
	 * 
	 * @param outputType The output type.
	 */
	public void setOutputType(String outputType) {
		pcSetoutputType(this, outputType);
	}
    /* (non-Javadoc)
     * @see com.elronor.lang.Copyable#copy()
     */
    @Override
    public Object copy() {
        // The copy starts with the same owning service, and copyInto fills in the rest. Its jpaId
        // and jpaVersion are never copied, so they stay 0 on the new object.
        DocumentServiceOutput theCopy = new DocumentServiceOutput(pcGetowningDocumentService(this));
        this.copyInto(theCopy);
        return theCopy;
    }

    /* (non-Javadoc)
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(Object destination) {
        // A null destination is silently ignored. Any object that is not a DocumentServiceOutput
        // fails the cast below with ClassCastException.
        if (destination == null) return;
        DocumentServiceOutput theCopy = (DocumentServiceOutput) destination;
        // Writes go through pcSet on the destination, so a managed destination sees each change.
        // Owner, id and version are not among the copied fields.
        pcSetname(theCopy, pcGetname(this));
        pcSetdeliveryMethod(theCopy, pcGetdeliveryMethod(this));
        // Reference copy: both outputs point at the same ExchangePoint afterwards.
        pcSetexchangePoint(theCopy, pcGetexchangePoint(this));
        pcSetoutputType(theCopy, pcGetoutputType(this));

        pcSetsignOutputEInvoice(theCopy, pcGetsignOutputEInvoice(this));
        pcSetdocTypeEInvoice(theCopy, pcGetdocTypeEInvoice(this));
        pcSetsigTypeEInvoice(theCopy, pcGetsigTypeEInvoice(this));
        pcSetjobTypeEInvoice(theCopy, pcGetjobTypeEInvoice(this));
        pcSetagreementIdEInvoice(theCopy, pcGetagreementIdEInvoice(this));
        pcSetclientDataEInvoice(theCopy, pcGetclientDataEInvoice(this));

        // Each step is duplicated with its own copy method and appended through the add methods,
        // which also point the new step's owning output at the destination. Steps already in the
        // destination are kept. Example: a source with regular steps [A, B] copied into a
        // destination holding [X] gives [X, A', B'].
        for (DocumentServiceOutputProcessingStep step : (List<DocumentServiceOutputProcessingStep>) pcGetdocumentServiceOutputProcessingSteps(this)) {
            theCopy.addDocumentProcessingStep((DocumentServiceOutputProcessingStep) step.copy());
        }
        for (DocumentServiceOutputProcessingStep step : (List<DocumentServiceOutputProcessingStep>) pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(this)) {
            theCopy.addPostEnvelopingProcessingSteps((DocumentServiceOutputProcessingStep) step.copy());
        }
        for (DocumentServiceOutputProcessingStep step : (List<DocumentServiceOutputProcessingStep>) pcGetpostTransferDocumentServiceOutputProcessingSteps(this)) {
            theCopy.addPostTransferProcessingSteps((DocumentServiceOutputProcessingStep) step.copy());
        }
    }
    
	/**
	 * Does this output have any processing steps at all?
	 * 
	 * @return whether it has any.
	 */
	public boolean hasAnyProcessingSteps() {
		// Builds the combined list just to test it, so this is true when any of the three lists
		// holds at least one element.
		return (!(getAllProcessingSteps().isEmpty()));
	}


    /** 
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Uses the public getters, so on a managed instance these reads go through the state
        // manager. A null field prints as the text null.
        return "Document Service Output Name:" + getName() + " DeliveryMethod:" + getDeliveryMethod() + " OutputType:" + getOutputType();
    }

	// Fixed value this class reports for the PersistenceCapable contract; the method reads no
	// state.
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Public no-argument constructor. Externalizable needs it for readExternal, and pcNewInstance
	// and the static registration also use it. It creates no step lists.
	public DocumentServiceOutput() {}

	// Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, an
	// unchecked error. Callers in the static initializer therefore need no try block, and a
	// missing class makes class initialization fail.
	static Class ___openjpaCrossTypeHelper(java.lang.String className) {
		try {
		return Class.forName(className);} catch (java.lang.ClassNotFoundException e) {
		throw new java.lang.NoClassDefFoundError(e.getMessage());}
	}

	// Resets every managed field to its Java default (null, 0 or false), including the three step
	// lists. pcNewInstance calls it only when clearFields is true.
	protected void pcClearFields() {
		this.agreementIdEInvoice = null;
		this.clientDataEInvoice = null;
		this.deliveryMethod = null;
		this.docTypeEInvoice = null;
		this.documentServiceOutputProcessingSteps = null;
		this.exchangePoint = null;
		this.jobTypeEInvoice = null;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.name = null;
		this.outputType = null;
		this.owningDocumentService = null;
		this.postEnvelopingDocumentServiceOutputProcessingSteps = null;
		this.postTransferDocumentServiceOutputProcessingSteps = null;
		this.sigTypeEInvoice = null;
		this.signOutputEInvoice = false;
	}

	// Creates a blank instance bound to the given state manager and loads jpaId from oid. oid must
	// be a LongId, or the cast in pcCopyKeyFieldsFromObjectId fails.
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields) {
		DocumentServiceOutput instance = new DocumentServiceOutput();
		if (clearFields) {
		instance.pcClearFields();
		}
		// Assigned directly rather than through pcReplaceStateManager, since the new instance has
		// no earlier manager to hand over from.
		instance.pcStateManager = stateManager;
		instance.pcCopyKeyFieldsFromObjectId(oid);
		return instance;
	}

	// Same as above without an object id, so jpaId stays 0.
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		DocumentServiceOutput instance = new DocumentServiceOutput();
		if (clearFields) {
		instance.pcClearFields();
		}
		instance.pcStateManager = stateManager;
		return instance;
	}

	// Number of fields this class manages itself. It matches the 16 entries of the name, type and
	// flag arrays and the cases 0 to 15 in the switch methods.
	protected static int pcGetManagedFieldCount() {
		return 16;
	}

	public void pcReplaceField(int fieldIndex) {
		// fieldIndex is absolute; subtracting pcInheritedFieldCount (0 here) gives the position in
		// this class's alphabetical order. Example: index 9 maps to name. Negative values and
		// values above 15 throw IllegalArgumentException.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0)
		throw new IllegalArgumentException();
		switch (relativeIndex) {
		case 0:
		// Each case pulls the field's value from the state manager, so pcStateManager must be set
		// before this is called.
		this.agreementIdEInvoice = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 1:
		this.clientDataEInvoice = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 2:
		this.deliveryMethod = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 3:
		this.docTypeEInvoice = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 4:
		this.documentServiceOutputProcessingSteps = (java.util.List)pcStateManager.replaceObjectField(this,fieldIndex);
		return;
		case 5:
		this.exchangePoint = (com.elronor.collaboration.transport.ExchangePoint)pcStateManager.replaceObjectField(this,fieldIndex);
		return;
		case 6:
		this.jobTypeEInvoice = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 7:
		this.jpaId = pcStateManager.replaceLongField(this,fieldIndex);
		return;
		case 8:
		this.jpaVersion = pcStateManager.replaceIntField(this,fieldIndex);
		// Records that the version has been set, which pcIsDetached checks when no state manager
		// is attached.
		pcVersionInit = true;
		return;
		case 9:
		this.name = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 10:
		this.outputType = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 11:
		this.owningDocumentService = (com.elronor.collaboration.messagingprofile.DocumentService)pcStateManager.replaceObjectField(this,fieldIndex);
		return;
		case 12:
		this.postEnvelopingDocumentServiceOutputProcessingSteps = (java.util.List)pcStateManager.replaceObjectField(this,fieldIndex);
		return;
		case 13:
		this.postTransferDocumentServiceOutputProcessingSteps = (java.util.List)pcStateManager.replaceObjectField(this,fieldIndex);
		return;
		case 14:
		this.sigTypeEInvoice = pcStateManager.replaceStringField(this,fieldIndex);
		return;
		case 15:
		this.signOutputEInvoice = pcStateManager.replaceBooleanField(this,fieldIndex);
		return;
		default:
		throw new IllegalArgumentException();
		}
	}

	// Applies pcReplaceField in array order. An invalid index throws only after the earlier fields
	// in the array have been replaced.
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0;
		i<fieldIndices.length;
		i++)
		pcReplaceField(fieldIndices[i]);
	}

	// Mirror of pcReplaceField: it hands each field's current value to the state manager, using
	// the same index mapping.
	public void pcProvideField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0)
		throw new IllegalArgumentException();
		switch (relativeIndex) {
		case 0:
		pcStateManager.providedStringField(this,fieldIndex,this.agreementIdEInvoice);
		return;
		case 1:
		pcStateManager.providedStringField(this,fieldIndex,this.clientDataEInvoice);
		return;
		case 2:
		pcStateManager.providedStringField(this,fieldIndex,this.deliveryMethod);
		return;
		case 3:
		pcStateManager.providedStringField(this,fieldIndex,this.docTypeEInvoice);
		return;
		case 4:
		pcStateManager.providedObjectField(this,fieldIndex,this.documentServiceOutputProcessingSteps);
		return;
		case 5:
		pcStateManager.providedObjectField(this,fieldIndex,this.exchangePoint);
		return;
		case 6:
		pcStateManager.providedStringField(this,fieldIndex,this.jobTypeEInvoice);
		return;
		case 7:
		pcStateManager.providedLongField(this,fieldIndex,this.jpaId);
		return;
		case 8:
		pcStateManager.providedIntField(this,fieldIndex,this.jpaVersion);
		return;
		case 9:
		pcStateManager.providedStringField(this,fieldIndex,this.name);
		return;
		case 10:
		pcStateManager.providedStringField(this,fieldIndex,this.outputType);
		return;
		case 11:
		pcStateManager.providedObjectField(this,fieldIndex,this.owningDocumentService);
		return;
		case 12:
		pcStateManager.providedObjectField(this,fieldIndex,this.postEnvelopingDocumentServiceOutputProcessingSteps);
		return;
		case 13:
		pcStateManager.providedObjectField(this,fieldIndex,this.postTransferDocumentServiceOutputProcessingSteps);
		return;
		case 14:
		pcStateManager.providedStringField(this,fieldIndex,this.sigTypeEInvoice);
		return;
		case 15:
		pcStateManager.providedBooleanField(this,fieldIndex,this.signOutputEInvoice);
		return;
		default:
		throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0;
		i<fieldIndices.length;
		i++)
		pcProvideField(fieldIndices[i]);
	}

	// Copies one field by reference from another instance, so after copying the step lists, both
	// objects share the same list objects.
	protected void pcCopyField(DocumentServiceOutput source, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0)
		throw new IllegalArgumentException();
		switch (relativeIndex) {
		case 0:
		this.agreementIdEInvoice = source.agreementIdEInvoice;
		return;
		case 1:
		this.clientDataEInvoice = source.clientDataEInvoice;
		return;
		case 2:
		this.deliveryMethod = source.deliveryMethod;
		return;
		case 3:
		this.docTypeEInvoice = source.docTypeEInvoice;
		return;
		case 4:
		this.documentServiceOutputProcessingSteps = source.documentServiceOutputProcessingSteps;
		return;
		case 5:
		this.exchangePoint = source.exchangePoint;
		return;
		case 6:
		this.jobTypeEInvoice = source.jobTypeEInvoice;
		return;
		case 7:
		this.jpaId = source.jpaId;
		return;
		case 8:
		this.jpaVersion = source.jpaVersion;
		return;
		case 9:
		this.name = source.name;
		return;
		case 10:
		this.outputType = source.outputType;
		return;
		case 11:
		this.owningDocumentService = source.owningDocumentService;
		return;
		case 12:
		this.postEnvelopingDocumentServiceOutputProcessingSteps = source.postEnvelopingDocumentServiceOutputProcessingSteps;
		return;
		case 13:
		this.postTransferDocumentServiceOutputProcessingSteps = source.postTransferDocumentServiceOutputProcessingSteps;
		return;
		case 14:
		this.sigTypeEInvoice = source.sigTypeEInvoice;
		return;
		case 15:
		this.signOutputEInvoice = source.signOutputEInvoice;
		return;
		default:
		throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
		DocumentServiceOutput source = (DocumentServiceOutput) sourceObject;
		// Both instances must share the same state manager, and that manager must not be null. The
		// checks run before any field is copied.
		if (source.pcStateManager!=pcStateManager)
		throw new IllegalArgumentException();
		if (pcStateManager == null)
		throw new IllegalStateException();
		for (int i = 0;
		i<fieldIndices.length;
		i++)
		pcCopyField(source,fieldIndices[i]);
	}

	// This and the status methods below answer null or false, or do nothing, when no state manager
	// is attached. An unmanaged object therefore reports itself as not new, not persistent, not
	// dirty, not deleted and not transactional.
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
		return null;
		return pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (pcStateManager == null)
		return null;
		return pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		if (pcStateManager == null)
		return false;
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null)
		return false;
		StateManager dirtyCheck=this.pcStateManager;
		// Runs RedefinitionHelper's dirty check with the state manager first, then returns the
		// manager's own dirty flag.
		RedefinitionHelper.dirtyCheck(dirtyCheck);
		return pcStateManager.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
		return false;
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
		return false;
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
		return false;
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
		return false;
		return pcStateManager.serializing();
	}

	// With no state manager the field name is ignored, and nothing on the object records the
	// change.
	public void pcDirty(java.lang.String fieldName) {
		if (pcStateManager == null)
		return ;
		pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	// Unmanaged objects report their own version boxed as an Integer (jpaVersion 3 gives 3);
	// managed ones defer to the state manager.
	public Object pcGetVersion() {
		if (pcStateManager == null)
		return new java.lang.Integer(jpaVersion);
		return pcStateManager.getVersion();
	}

	// Synchronized on this object, so two threads cannot swap managers at once. An attached
	// manager decides what replaces it; only an unmanaged object takes the new manager directly.
	public synchronized void pcReplaceStateManager(StateManager stateManager)
	throws SecurityException {
		if (this.pcStateManager != null)
		this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
		else this.pcStateManager = stateManager;
	}

	// Always throws InternalException. In this class the key moves only from a LongId into jpaId,
	// through the two methods below.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		throw new org.apache.openjpa.util.InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new org.apache.openjpa.util.InternalException();
	}

	// Stores the id through the consumer at absolute index pcInheritedFieldCount + 7, the jpaId
	// slot. An oid that is not a LongId fails the cast.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		LongId id = (LongId) oid;
		consumer.storeLongField(pcInheritedFieldCount+7,id.getId());
	}

	// Writes jpaId directly, bypassing the state manager; pcNewInstance calls this right after
	// assigning the manager.
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId id = (LongId)oid;
		this.jpaId = id.getId();
	}

	// The key is cast to String and handed to LongId together with this class, so a key of any
	// other type throws ClassCastException.
	public Object pcNewObjectIdInstance(Object key) {
		return new LongId(___openjpaCrossTypeHelper("com.elronor.collaboration.messagingprofile.DocumentServiceOutput"),(java.lang.String)key);
	}

	// Builds the id from the current jpaId, read directly; for an output that has not been
	// persisted yet, that value is 0.
	public Object pcNewObjectIdInstance() {
		return new LongId(___openjpaCrossTypeHelper("com.elronor.collaboration.messagingprofile.DocumentServiceOutput"), this.jpaId);
	}

	// Each pcGet accessor reads the field directly when unmanaged. When managed it first calls
	// accessingField with the field's absolute index, which lets the state manager load a lazy
	// value such as a step list. The offset must equal the field's position in pcFieldNames;
	// agreementIdEInvoice is 0.
	private static final java.lang.String pcGetagreementIdEInvoice(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.agreementIdEInvoice;
		output.pcStateManager.accessingField(pcInheritedFieldCount+0);
		return output.agreementIdEInvoice;
	}

	// Each pcSet accessor assigns directly when unmanaged. When managed it passes the old and new
	// values to the typed setting method and does not write the field itself; the state manager
	// handles the assignment.
	private static final void pcSetagreementIdEInvoice(DocumentServiceOutput output, java.lang.String agreementIdEInvoice) {
		if (output.pcStateManager == null) {
		output.agreementIdEInvoice = agreementIdEInvoice;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+0, output.agreementIdEInvoice, agreementIdEInvoice,0);
	}

	private static final java.lang.String pcGetclientDataEInvoice(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.clientDataEInvoice;
		output.pcStateManager.accessingField(pcInheritedFieldCount+1);
		return output.clientDataEInvoice;
	}

	private static final void pcSetclientDataEInvoice(DocumentServiceOutput output, java.lang.String clientDataEInvoice) {
		if (output.pcStateManager == null) {
		output.clientDataEInvoice = clientDataEInvoice;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+1, output.clientDataEInvoice, clientDataEInvoice,0);
	}

	private static final java.lang.String pcGetdeliveryMethod(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.deliveryMethod;
		output.pcStateManager.accessingField(pcInheritedFieldCount+2);
		return output.deliveryMethod;
	}

	private static final void pcSetdeliveryMethod(DocumentServiceOutput output, java.lang.String deliveryMethod) {
		if (output.pcStateManager == null) {
		output.deliveryMethod = deliveryMethod;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+2, output.deliveryMethod, deliveryMethod,0);
	}

	private static final java.lang.String pcGetdocTypeEInvoice(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.docTypeEInvoice;
		output.pcStateManager.accessingField(pcInheritedFieldCount+3);
		return output.docTypeEInvoice;
	}

	private static final void pcSetdocTypeEInvoice(DocumentServiceOutput output, java.lang.String docTypeEInvoice) {
		if (output.pcStateManager == null) {
		output.docTypeEInvoice = docTypeEInvoice;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+3, output.docTypeEInvoice, docTypeEInvoice,0);
	}

	// Returns the list object held in the field, so callers such as addDocumentProcessingStep
	// change it in place.
	private static final java.util.List pcGetdocumentServiceOutputProcessingSteps(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.documentServiceOutputProcessingSteps;
		output.pcStateManager.accessingField(pcInheritedFieldCount+4);
		return output.documentServiceOutputProcessingSteps;
	}

	private static final void pcSetdocumentServiceOutputProcessingSteps(DocumentServiceOutput output, java.util.List documentServiceOutputProcessingSteps) {
		if (output.pcStateManager == null) {
		output.documentServiceOutputProcessingSteps = documentServiceOutputProcessingSteps;
		}
		else output.pcStateManager.settingObjectField(output,pcInheritedFieldCount+4, output.documentServiceOutputProcessingSteps, documentServiceOutputProcessingSteps,0);
	}

	private static final com.elronor.collaboration.transport.ExchangePoint pcGetexchangePoint(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.exchangePoint;
		output.pcStateManager.accessingField(pcInheritedFieldCount+5);
		return output.exchangePoint;
	}

	private static final void pcSetexchangePoint(DocumentServiceOutput output, com.elronor.collaboration.transport.ExchangePoint exchangePoint) {
		if (output.pcStateManager == null) {
		output.exchangePoint = exchangePoint;
		}
		else output.pcStateManager.settingObjectField(output,pcInheritedFieldCount+5, output.exchangePoint, exchangePoint,0);
	}

	private static final java.lang.String pcGetjobTypeEInvoice(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.jobTypeEInvoice;
		output.pcStateManager.accessingField(pcInheritedFieldCount+6);
		return output.jobTypeEInvoice;
	}

	private static final void pcSetjobTypeEInvoice(DocumentServiceOutput output, java.lang.String jobTypeEInvoice) {
		if (output.pcStateManager == null) {
		output.jobTypeEInvoice = jobTypeEInvoice;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+6, output.jobTypeEInvoice, jobTypeEInvoice,0);
	}

	private static final long pcGetjpaId(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.jpaId;
		output.pcStateManager.accessingField(pcInheritedFieldCount+7);
		return output.jpaId;
	}

	private static final void pcSetjpaId(DocumentServiceOutput output, long jpaId) {
		if (output.pcStateManager == null) {
		output.jpaId = jpaId;
		}
		else output.pcStateManager.settingLongField(output,pcInheritedFieldCount+7, output.jpaId, jpaId,0);
	}

	private static final int pcGetjpaVersion(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.jpaVersion;
		output.pcStateManager.accessingField(pcInheritedFieldCount+8);
		return output.jpaVersion;
	}

	// Unlike the other setters, an unmanaged write also sets pcVersionInit. pcIsDetached then
	// answers TRUE even when the new version is 0.
	private static final void pcSetjpaVersion(DocumentServiceOutput output, int jpaVersion) {
		if (output.pcStateManager == null) {
		output.jpaVersion = jpaVersion;
		output.pcVersionInit = true;
		}
		else output.pcStateManager.settingIntField(output,pcInheritedFieldCount+8, output.jpaVersion, jpaVersion,0);
	}

	private static final java.lang.String pcGetname(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.name;
		output.pcStateManager.accessingField(pcInheritedFieldCount+9);
		return output.name;
	}

	private static final void pcSetname(DocumentServiceOutput output, java.lang.String name) {
		if (output.pcStateManager == null) {
		output.name = name;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+9, output.name, name,0);
	}

	private static final java.lang.String pcGetoutputType(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.outputType;
		output.pcStateManager.accessingField(pcInheritedFieldCount+10);
		return output.outputType;
	}

	private static final void pcSetoutputType(DocumentServiceOutput output, java.lang.String outputType) {
		if (output.pcStateManager == null) {
		output.outputType = outputType;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+10, output.outputType, outputType,0);
	}

	private static final com.elronor.collaboration.messagingprofile.DocumentService pcGetowningDocumentService(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.owningDocumentService;
		output.pcStateManager.accessingField(pcInheritedFieldCount+11);
		return output.owningDocumentService;
	}

	private static final void pcSetowningDocumentService(DocumentServiceOutput output, com.elronor.collaboration.messagingprofile.DocumentService owningDocumentService) {
		if (output.pcStateManager == null) {
		output.owningDocumentService = owningDocumentService;
		}
		else output.pcStateManager.settingObjectField(output,pcInheritedFieldCount+11, output.owningDocumentService, owningDocumentService,0);
	}

	private static final java.util.List pcGetpostEnvelopingDocumentServiceOutputProcessingSteps(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.postEnvelopingDocumentServiceOutputProcessingSteps;
		output.pcStateManager.accessingField(pcInheritedFieldCount+12);
		return output.postEnvelopingDocumentServiceOutputProcessingSteps;
	}

	private static final void pcSetpostEnvelopingDocumentServiceOutputProcessingSteps(DocumentServiceOutput output, java.util.List postEnvelopingDocumentServiceOutputProcessingSteps) {
		if (output.pcStateManager == null) {
		output.postEnvelopingDocumentServiceOutputProcessingSteps = postEnvelopingDocumentServiceOutputProcessingSteps;
		}
		else output.pcStateManager.settingObjectField(output,pcInheritedFieldCount+12, output.postEnvelopingDocumentServiceOutputProcessingSteps, postEnvelopingDocumentServiceOutputProcessingSteps,0);
	}

	private static final java.util.List pcGetpostTransferDocumentServiceOutputProcessingSteps(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.postTransferDocumentServiceOutputProcessingSteps;
		output.pcStateManager.accessingField(pcInheritedFieldCount+13);
		return output.postTransferDocumentServiceOutputProcessingSteps;
	}

	private static final void pcSetpostTransferDocumentServiceOutputProcessingSteps(DocumentServiceOutput output, java.util.List postTransferDocumentServiceOutputProcessingSteps) {
		if (output.pcStateManager == null) {
		output.postTransferDocumentServiceOutputProcessingSteps = postTransferDocumentServiceOutputProcessingSteps;
		}
		else output.pcStateManager.settingObjectField(output,pcInheritedFieldCount+13, output.postTransferDocumentServiceOutputProcessingSteps, postTransferDocumentServiceOutputProcessingSteps,0);
	}

	private static final java.lang.String pcGetsigTypeEInvoice(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.sigTypeEInvoice;
		output.pcStateManager.accessingField(pcInheritedFieldCount+14);
		return output.sigTypeEInvoice;
	}

	private static final void pcSetsigTypeEInvoice(DocumentServiceOutput output, java.lang.String sigTypeEInvoice) {
		if (output.pcStateManager == null) {
		output.sigTypeEInvoice = sigTypeEInvoice;
		}
		else output.pcStateManager.settingStringField(output,pcInheritedFieldCount+14, output.sigTypeEInvoice, sigTypeEInvoice,0);
	}

	private static final boolean pcGetsignOutputEInvoice(DocumentServiceOutput output) {
		if (output.pcStateManager == null)
		return output.signOutputEInvoice;
		output.pcStateManager.accessingField(pcInheritedFieldCount+15);
		return output.signOutputEInvoice;
	}

	private static final void pcSetsignOutputEInvoice(DocumentServiceOutput output, boolean signOutputEInvoice) {
		if (output.pcStateManager == null) {
		output.signOutputEInvoice = signOutputEInvoice;
		}
		else output.pcStateManager.settingBooleanField(output,pcInheritedFieldCount+15, output.signOutputEInvoice, signOutputEInvoice,0);
	}

	// Zero because no persistence-capable superclass is registered, so absolute and relative field
	// indices are equal.
	private static int pcInheritedFieldCount = 0;

	// Static fields are initialized in textual order, so these arrays exist before the static
	// block below fills and registers them. Placing that block above them would leave the fill
	// methods writing into null arrays.
	private static java.lang.String[] pcFieldNames = new java.lang.String[16];

	private static java.lang.Class[] pcFieldTypes = new java.lang.Class[16];

	private static byte[] pcFieldFlags = new byte[16];

	private static java.lang.Class pcPCSuperclass;

	static {
		// Left null, so the registry records no managed superclass, which is consistent with
		// pcInheritedFieldCount being 0.
		pcPCSuperclass = null;
		// All three arrays are filled before register is called, because the registry receives
		// them along with a blank instance made by the no-argument constructor.
		__openjpaFieldNamesInit();
		__openjpaFieldTypesInit();
		__openjpaFieldFlagsInit();
		PCRegistry.register(___openjpaCrossTypeHelper("com.elronor.collaboration.messagingprofile.DocumentServiceOutput"),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"DocumentServiceOutput",new DocumentServiceOutput());
	}

	// Entry i holds the type of the field named in pcFieldNames[i]. Primitives use class literals,
	// which correspond to the long, int and boolean variants in the replace and provide methods.
	private static void __openjpaFieldTypesInit() {
		pcFieldTypes [0] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [1] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [2] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [3] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [4] = ___openjpaCrossTypeHelper("java.util.List");
		pcFieldTypes [5] = ___openjpaCrossTypeHelper("com.elronor.collaboration.transport.ExchangePoint");
		pcFieldTypes [6] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [7] = long.class;
		pcFieldTypes [8] = int.class;
		pcFieldTypes [9] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [10] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [11] = ___openjpaCrossTypeHelper("com.elronor.collaboration.messagingprofile.DocumentService");
		pcFieldTypes [12] = ___openjpaCrossTypeHelper("java.util.List");
		pcFieldTypes [13] = ___openjpaCrossTypeHelper("java.util.List");
		pcFieldTypes [14] = ___openjpaCrossTypeHelper("java.lang.String");
		pcFieldTypes [15] = boolean.class;
	}

	// One flag byte per field, in the same order as the names; the values go to PCRegistry
	// unchanged.
	private static void __openjpaFieldFlagsInit() {
		pcFieldFlags [0] = 26;
		pcFieldFlags [1] = 26;
		pcFieldFlags [2] = 26;
		pcFieldFlags [3] = 26;
		pcFieldFlags [4] = 5;
		pcFieldFlags [5] = 21;
		pcFieldFlags [6] = 26;
		pcFieldFlags [7] = 26;
		pcFieldFlags [8] = 21;
		pcFieldFlags [9] = 26;
		pcFieldFlags [10] = 26;
		pcFieldFlags [11] = 21;
		pcFieldFlags [12] = 5;
		pcFieldFlags [13] = 5;
		pcFieldFlags [14] = 26;
		pcFieldFlags [15] = 26;
	}

	// Alphabetical order fixes every field's index. Adding or renaming a field means updating
	// these entries together with the switch cases, the accessor offsets, the type and flag arrays
	// and pcGetManagedFieldCount, and keeping writeExternal and readExternal in step.
	private static void __openjpaFieldNamesInit() {
		pcFieldNames [0] = "agreementIdEInvoice";
		pcFieldNames [1] = "clientDataEInvoice";
		pcFieldNames [2] = "deliveryMethod";
		pcFieldNames [3] = "docTypeEInvoice";
		pcFieldNames [4] = "documentServiceOutputProcessingSteps";
		pcFieldNames [5] = "exchangePoint";
		pcFieldNames [6] = "jobTypeEInvoice";
		pcFieldNames [7] = "jpaId";
		pcFieldNames [8] = "jpaVersion";
		pcFieldNames [9] = "name";
		pcFieldNames [10] = "outputType";
		pcFieldNames [11] = "owningDocumentService";
		pcFieldNames [12] = "postEnvelopingDocumentServiceOutputProcessingSteps";
		pcFieldNames [13] = "postTransferDocumentServiceOutputProcessingSteps";
		pcFieldNames [14] = "sigTypeEInvoice";
		pcFieldNames [15] = "signOutputEInvoice";
	}

	// Set when the version is assigned through pcReplaceField or an unmanaged pcSetjpaVersion;
	// writeExternal does not write it.
	protected transient boolean pcVersionInit;

	// Detached-state object that writeExternal sends for unmanaged instances and readExternal
	// restores.
	private transient Object pcDetachedState;

	// Null while the object is unmanaged; every pc accessor and status method branches on it.
	protected transient StateManager pcStateManager;

	// Three-valued answer. An attached manager gives TRUE or FALSE. Without one, the answer is
	// TRUE if a detached state other than DESERIALIZED is present, the version is non-zero, or a
	// version was ever set; otherwise it is null, meaning the object cannot tell. Example: new
	// DocumentServiceOutput(service) with version 0 and no detached state returns null.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
		if (pcStateManager.isDetached()) return Boolean.TRUE;
		else return Boolean.FALSE;}
		else if (pcGetDetachedState() != null &&
		pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
		return Boolean.TRUE;
		else if (this.jpaVersion != 0) return Boolean.TRUE;
		else if (pcVersionInit) return Boolean.TRUE;
		else return null;
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object detachedState) {
		pcDetachedState = detachedState;
	}

	@Override
	public void readExternal(final java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// Reads in exactly the order writeExternal writes: the unmanaged hook, the detached state,
		// the state manager, then the sixteen fields alphabetically, with typed reads for the
		// long, the int and the boolean.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		// A null here, as an unmanaged writer sends, leaves the object unmanaged;
		// pcReplaceStateManager simply stores it.
		pcReplaceStateManager((StateManager) input.readObject());
		this.agreementIdEInvoice = (java.lang.String) input.readObject();
		this.clientDataEInvoice = (java.lang.String) input.readObject();
		this.deliveryMethod = (java.lang.String) input.readObject();
		this.docTypeEInvoice = (java.lang.String) input.readObject();
		this.documentServiceOutputProcessingSteps = (java.util.List) input.readObject();
		// Only the three list fields, indices 4, 12 and 13, are passed to
		// proxyDetachedDeserialized, each right after it is read and only when a manager was
		// restored.
		if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount+4);
		this.exchangePoint = (com.elronor.collaboration.transport.ExchangePoint) input.readObject();
		this.jobTypeEInvoice = (java.lang.String) input.readObject();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.name = (java.lang.String) input.readObject();
		this.outputType = (java.lang.String) input.readObject();
		this.owningDocumentService = (com.elronor.collaboration.messagingprofile.DocumentService) input.readObject();
		this.postEnvelopingDocumentServiceOutputProcessingSteps = (java.util.List) input.readObject();
		if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount+12);
		this.postTransferDocumentServiceOutputProcessingSteps = (java.util.List) input.readObject();
		if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount+13);
		this.sigTypeEInvoice = (java.lang.String) input.readObject();
		this.signOutputEInvoice = input.readBoolean();}

	// Empty hook that runs before the managed fields are read; an override must read exactly what
	// the matching pcWriteUnmanaged writes.
	protected void pcReadUnmanaged(java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException {
	}

	@Override
	public void writeExternal(final java.io.ObjectOutput output)
	throws java.io.IOException {
		// The hook runs first, matching its position in readExternal.
		pcWriteUnmanaged(output);
		if (pcStateManager != null) {
		// When the state manager writes the detached form itself and reports true, nothing more is
		// written here.
		if (pcStateManager.writeDetached(output)) return;}
		else {
		// Unmanaged objects write their detached state and a null for the state manager: the two
		// objects readExternal reads before the fields.
		output.writeObject(pcGetDetachedState());
		output.writeObject(null);}
		// Field order must stay identical to readExternal; a single mismatch shifts every later
		// read onto the wrong value.
		output.writeObject(agreementIdEInvoice);
		output.writeObject(clientDataEInvoice);
		output.writeObject(deliveryMethod);
		output.writeObject(docTypeEInvoice);
		output.writeObject(documentServiceOutputProcessingSteps);
		output.writeObject(exchangePoint);
		output.writeObject(jobTypeEInvoice);
		// Primitives use typed writes, so readExternal must use readLong, readInt and readBoolean
		// at the same positions.
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeObject(name);
		output.writeObject(outputType);
		output.writeObject(owningDocumentService);
		output.writeObject(postEnvelopingDocumentServiceOutputProcessingSteps);
		output.writeObject(postTransferDocumentServiceOutputProcessingSteps);
		output.writeObject(sigTypeEInvoice);
		output.writeBoolean(signOutputEInvoice);}

	// Empty counterpart of pcReadUnmanaged, run before any managed data is written.
	protected void pcWriteUnmanaged(java.io.ObjectOutput output)
	throws java.io.IOException {
	}

}
