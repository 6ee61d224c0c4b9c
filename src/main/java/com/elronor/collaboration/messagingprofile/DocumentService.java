/*
 * Abstract JPA entity holding the settings shared by every kind of document service: a name with a
 * lowercased twin, an enabled flag, a delivery method, the owning processing step, an exchange
 * point, and lists of outputs, parameter sets and attribute values. The public accessors do not
 * touch fields directly. They go through static pcGet/pcSet helpers, which notify the OpenJPA
 * StateManager when one is attached so lazy loading and change tracking work, and which use plain
 * field access otherwise. Child objects are linked by setting their owner before they are added to
 * a list. copyInto rebuilds those lists on another instance from each child's copy(). The lower
 * part implements OpenJPA's PersistenceCapable contract by addressing the twelve managed fields by
 * their position in pcFieldNames, plus Externalizable serialization that writes and reads those
 * fields in one fixed order.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.IAttributesHolder;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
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
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Base class for the different types of document services. It contains the
 * fields/business rules that hold true for all of them.
 */
@Entity
@Table(name = "DocumentServices")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy(value = "class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class DocumentService extends AbstractPersistableObject implements Copyable, IAttributesHolder,
        PersistenceCapable, Externalizable
{
    // Values stored in deliveryMethod; of these, only CONTINUE_TO_NEXT_STEP is checked by code in
    // this class, in setDeliveryMethod.
    public static final String  DELIVER_TO_PARTNER      = "deliverToPartner";
    public static final String  CONTINUE_TO_NEXT_STEP   = "continueToNextStep";
    public static final String  RETURN_TO_SENDER        = "returnToSender";
    public static final String  DELIVER_TO_APPLICATION  = "deliverToApplication";

    // Primary key assigned by the persistence provider on insert; copyInto leaves it alone so a
    // copy keeps its own identity, and pcNewObjectIdInstance wraps it in a LongId.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    long jpaId;

    // Optimistic-lock version counter maintained by JPA; pcIsDetached treats any non-zero value as
    // a sign that the instance was loaded from the database.
    @Version
    @Column(name = "JdoVersion")
    int                 jpaVersion;

    // True after the no-argument constructor; the named constructor does not assign it, so there
    // it keeps Java's default of false.
    @Column(name = "Enabled")
    boolean             enabled;

    @Column(name = "Name")
    String              name;

    // lowercased copy of name
    @Column(name = "NameLowercased")
    String              nameLowercased;

    // Free-form string, normally one of the constants above; setDeliveryMethod may store null
    // instead of the requested value.
    @Column(name = "DeliveryMethod")
    String              deliveryMethod;

    // Lazily fetched; persisting this service also persists a new exchange point, but only PERSIST
    // cascades, so removing the service does not remove the exchange point.
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "ExchangePointOID")
    ExchangePoint       exchangePoint;

    // The mapping is owned by DocumentServiceOutput.owningDocumentService (mappedBy), so the link
    // is written from the output side, which is why addDocumentServiceOutput sets the owner first.
    // List order is kept in the Sequence column, and removal of this service cascades to its
    // outputs.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningDocumentService")
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    List<DocumentServiceOutput> documentServiceOutputs;

    // Lazily fetched owning step; only PERSIST cascades, so deleting this service leaves the step
    // in place.
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "ProcessingStepOID")
    ProcessingStep      processingStep;

    // Unlike outputs, parameter sets are linked through the DSMappingComponents join table rather
    // than a back-reference column; list order is saved in its Sequence column, and both persist
    // and remove cascade to the sets.
    @JoinTable(name = "DSMappingComponents",
            	joinColumns = @JoinColumn(name = "DocServiceOID"),
            	inverseJoinColumns = @JoinColumn(name = "ParameterSetOID"))
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    List<ProcessingStepParameterSet> parameterSets = new ArrayList<>();

    // Mirrors the discriminator column, which under the class-name strategy holds the concrete
    // subclass's class name; insertable and updatable are false, so JPA never writes the column
    // from this field.
    @Column(name = "Class", insertable = false, updatable = false)
    String className;

    // Attribute values point back through owningParent; with no order column, the order of this
    // list after a reload is not guaranteed by JPA.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningParent")
    @ElementDependent(true)
    List<PropertyFieldValue.DocumentServiceAttributeFieldValue> attributes = new LinkedList<>();

    // Leaves enabled true and outputs as an empty list; parameterSets and attributes already
    // receive empty lists from their field initializers.
    public DocumentService()
    {
        super();
        this.enabled = true;
        this.documentServiceOutputs = new ArrayList<>();
    }

    /**
     * Creates an encapsulated DocumentService object with the specified name.
     *
     * @param name the new name of this document service.
     */
    protected DocumentService(String name, ProcessingStep processingStep)
    {
        // No StateManager is attached while an object is being constructed, so fields are assigned
        // directly here rather than through the pc setters.
        this.name = name;
        this.processingStep = processingStep;
        this.documentServiceOutputs = new ArrayList<>();
        // A null name leaves nameLowercased null; otherwise "Invoice-Out" gives "invoice-out",
        // using the default locale's case rules.
        if (name != null)
        {
            this.nameLowercased = name.toLowerCase();
        }
    }

    /**
     * Gets the Object ID of this DocumentService
     *
     * @return long the object ID of this DocumentService
     */
    public long getJpaId()
    {
        // Reading through pcGetjpaId rather than the field lets an attached StateManager load the
        // value first; every getter below follows the same pattern.
        return pcGetjpaId(this);
    }

    /**
     * Gets the JDO Version of this document service.
     *
     * @return int the jdo version of this document service.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * Gets the type of document service.
     *
     * @return String the type of document service.
     */
    public abstract String getType();

    /**
     * Returns whether the DocumentService is enabled.
     */
    public boolean isEnabled()
    {
        // Goes through pcGetenabled so a managed instance reports the loaded value rather than a
        // stale field.
        return pcGetenabled(this);
    }

    /**
     * Enables or disables the DocumentService.
     *
     * @param enabled Enables the document service.
     */
    public void setEnabled(boolean enabled)
    {
        // Writing through pcSetenabled lets an attached StateManager record the change so the new
        // value is flushed.
        pcSetenabled(this, enabled);
    }

    /**
     * Gets the name of this DocumentService
     *
     * @return String the name of this DocumentService
     */
    public String getName()
    {
        // Returns the name as given; the lowercased form is read only by copyInto here.
        return pcGetname(this);
    }

    /**
     * Sets the name of this DocumentService
     *
     * @param name the name to set this DocumentService to
     */
    public void setName(String name)
    {
        pcSetname(this, name);
        // Both columns are written together so they stay in step: setName("Invoice-Out") stores
        // "Invoice-Out" and "invoice-out", and setName(null) stores null in both.
        pcSetnameLowercased(this, null!= name ? name.toLowerCase() : null);
    }

    /**
     * Gets the Processing Step that this Document Service belongs to.
     *
     * @return ProcessingStep the processing step of the document service
     */
    public ProcessingStep getProcessingStep()
    {
        return pcGetprocessingStep(this);
    }

    /**
     * Sets the Processing Step that this Document Service belongs to.
     *
     * @param processingStep - the processing step to set.
     */
    public void setProcessingStep(ProcessingStep processingStep)
    {
        pcSetprocessingStep(this, processingStep);
    }

    /**
     * Gets the delivery method of this document service.
     *
     * @return String the delivery method of this document service.
     */
    public String getDeliveryMethod()
    {
        // May return null even after setDeliveryMethod was called, because that setter can replace
        // the requested value with null.
        return pcGetdeliveryMethod(this);
    }

    /**
     * Sets the delivery method of this document service.
     *
     * @param deliveryMethod the delivery method of this document service.
     */
    public void setDeliveryMethod(String deliveryMethod)
    {
        // When an outputs list exists, only an output-less MetadataDocumentService keeps "continue to next step";
        // any other service has it cleared. Other delivery methods are stored as given.
        if (pcGetdocumentServiceOutputs(this) != null
                && CONTINUE_TO_NEXT_STEP.equals(deliveryMethod)
                && (!pcGetdocumentServiceOutputs(this).isEmpty()
                || !(this instanceof MetadataDocumentService)))
        {
            // Example: a service with two outputs asked for continueToNextStep stores null, and so
            // does a non-metadata service with an empty outputs list.
            pcSetdeliveryMethod(this, null);
        }
        else
        {
            // Also reached when the outputs list is null, as after pcClearFields: the first check
            // fails, so any value, including continueToNextStep, is stored unchanged.
            pcSetdeliveryMethod(this, deliveryMethod);
        }
    }

    /**
     * Gets the Exchange Point object contained in this DocumentService, if any.
     *
     * @return ExchangePoint this Exchange Point of the Document Service,
     *         null if no Exchange Point has been set
     */
    @Deprecated
    public ExchangePoint getExchangePoint()
    {
        // Still mapped to the ExchangePointOID column; toString and copyInto keep reading it
        // through the same path.
        return pcGetexchangePoint(this);
    }

    /**
     * Sets the ExchangePoint contained by this document service.
     *
     * @param exchangePoint The ExchangePoint contained by this document service.
     */
    @Deprecated
    public void setExchangePoint(ExchangePoint exchangePoint)
    {
        pcSetexchangePoint(this, exchangePoint);
    }

    /**
     * Gets the list of Document Service Outputs that belong to this document service.

     * @return The List of Document Service Outputs that belong to this document service.
     */
    public List<DocumentServiceOutput> getDocumentServiceOutputs()
    {
        // Returns the live list held in the field, so callers that add to it directly bypass
        // addDocumentServiceOutput and leave the output's owner unset.
        return pcGetdocumentServiceOutputs(this);
    }

    /**
     * Adds a Document Service Output to this Document Service.
     *
     * @param documentServiceOutput The Document Service Output to add.
     *
     * @return True if adding the DocumentServiceOutput was successful; false if not.
     */
    public boolean addDocumentServiceOutput(DocumentServiceOutput documentServiceOutput)
    {
        // The owner is set before the add because the output side owns the mapping; without it the
        // output would carry no reference to this service when flushed.
        documentServiceOutput.setOwningDocumentService(this);
        return pcGetdocumentServiceOutputs(this).add(documentServiceOutput);
    }

    /**
     * Removes a Document Service Output from this Document Service.
     *
     * @param documentServiceOutput The Document Service Output to remove.
     *
     * @return True if removing the documentServiceOutput was successful; false if not.
     */
    public boolean removeDocumentServiceOutput(DocumentServiceOutput documentServiceOutput)
    {
        // Removes only the list entry, matched by the output's equals; the output's back-reference
        // to this service is not cleared here.
        return pcGetdocumentServiceOutputs(this).remove(documentServiceOutput);
    }

    /**
     * Gets a document service output with the given name.
     *
     * @param name The name of the document service output to find.
     *
     * @return The document service output found; or null if no output was found with the given name.
     */
    public DocumentServiceOutput getDocumentServiceOutput(String name)
    {
        // Linear scan that returns the first output, in list order, whose name equals the
        // argument; with duplicate names later ones are never returned, and null comes back when
        // nothing matches.
        DocumentServiceOutput docServiceOutput = null;
        List<DocumentServiceOutput> outputs = getDocumentServiceOutputs();
        Iterator<DocumentServiceOutput> outputIter = outputs.iterator();

        while (outputIter.hasNext())
        {
            DocumentServiceOutput currOutput = outputIter.next();
            // String equality is case-sensitive, so looking up "Out" does not find an output named
            // "out".
            if (currOutput.getName().equals(name) == true)
            {
                docServiceOutput = currOutput;
                break;
            }
        }
        return docServiceOutput;
    }

    /**
     * Removes the association to all document service outputs and remove the outputs from persistent storage.
     */
    public void clearDocumentServiceOutputs()
    {
        // Going through the getter makes a managed instance load its lazy list before the loop
        // starts.
        Iterator<DocumentServiceOutput> iter = getDocumentServiceOutputs().iterator();
        while (iter.hasNext())
        {
            DocumentServiceOutput output = iter.next();
            // Removing through the iterator before calling output.remove() keeps the loop valid;
            // removing from the list directly would make the next iterator step throw
            // ConcurrentModificationException.
            iter.remove();
            output.remove();
        }
    }

    /**
     * Gets the parameter sets in order for this document service.
     *
     * @return A list (possibly empty) of parameter sets in order for this document service.
     */
    public List<ProcessingStepParameterSet> getParameterSets()
    {
        // Returns the live list, which is the empty ArrayList from the field initializer until
        // sets are added or setParameterSets replaces it.
        return pcGetparameterSets(this);
    }

    /**
     * Sets the parameter sets for this document service.
     *
     * @param parameterSets The list of parameter sets for this document service.
     */
    public void setParameterSets(List<ProcessingStepParameterSet> parameterSets)
    {
        // Replaces the whole list as given; unlike the add methods, it does not set each set's
        // owning component.
        pcSetparameterSets(this, parameterSets);
    }

    /**
     * Adds a Parameter Set at the specified index for this Document Service.
     *
     * @param index The index of where to insert this parameter set.
     * @param documentServiceParameterSet The Processing Step Parameter Set to add to this Document Service.
     */
    public void addProcessingStepParameterSet(int index, ProcessingStepParameterSet documentServiceParameterSet)
    {
        // The owner is set before the insert, so an out-of-range index leaves the set naming this
        // service while the list is unchanged. The index follows List.add: with two sets, 0
        // inserts first, 2 appends and 3 throws IndexOutOfBoundsException.
        documentServiceParameterSet.setOwningComponent(this);
        pcGetparameterSets(this).add(index, documentServiceParameterSet);
    }

    /**
     * Adds a Parameter Set to the bottom of the list for this Document Service.
     *
     * @param documentServiceParameterSet The Processing Step Parameter Set to add to this Document Service.
     *
     * @return True if the add was successful; false if not.
     */
    public boolean addProcessingStepParameterSet(ProcessingStepParameterSet documentServiceParameterSet)
    {
        documentServiceParameterSet.setOwningComponent(this);
        // Appends at the end after setting the owner, so the new set takes the last position in
        // the saved order.
        return pcGetparameterSets(this).add(documentServiceParameterSet);
    }

    /**
     * Removes a Parameter Set from this Document Service.
     *
     * @param documentServiceParameterSet The Processing Step Parameter Set to remove from this Document Service.
     *
     * @return True if removing the documentServiceParameterSet from this document service was successful; false if not.
     */
    public boolean removeProcessingStepParameterSet(ProcessingStepParameterSet documentServiceParameterSet)
    {
        // Like removeDocumentServiceOutput, this leaves the removed set's owning component
        // untouched.
        return pcGetparameterSets(this).remove(documentServiceParameterSet);
    }

    /**
     * Removes the association between the parameter sets and this document service.
     * Then, removes each parameter set from persistent storage.
     */
    public void clearParameterSets()
    {
        // Same pattern as clearDocumentServiceOutputs: each set is taken out of the list through
        // the iterator first, then paramSet.remove() is called on it.
        Iterator<ProcessingStepParameterSet> iter = getParameterSets().iterator();
        while (iter.hasNext())
        {
            ProcessingStepParameterSet paramSet = iter.next();
            iter.remove();
            paramSet.remove();
        }
    }

    @Override
    public List<PropertyFieldValue.DocumentServiceAttributeFieldValue> getAttributes()
    {
        // Live list that backs every attribute lookup in this class.
        return pcGetattributes(this);
    }

    @Override
    public void addAttribute(final PropertyField propertyField, final List<String> values)
    {
        // Nothing checks for an existing value for the same field, so two calls for one field
        // leave two entries, and getAttributeValueObject then returns the earlier one.
        pcGetattributes(this).add(new PropertyFieldValue.DocumentServiceAttributeFieldValue(this, propertyField, values));
    }

    @Override
    public void removeAttribute(final PropertyFieldValue propertyFieldValue)
    {
        // The cast limits callers to DocumentServiceAttributeFieldValue; passing any other
        // PropertyFieldValue subtype throws ClassCastException.
        pcGetattributes(this).remove((PropertyFieldValue.DocumentServiceAttributeFieldValue) propertyFieldValue);
    }

    @Override
    public boolean isARequiredAttributeValueMissing()
    {
        // Delegates to PropertyTemplateManager with a fixed template name and this holder; the
        // rules for which values are required live there.
        return PropertyTemplateManager.isARequiredAttributeValueMissing("DefaultDocumentServiceAttributeTemplate", this);
    }

    @Override
    public String getValuesOfAttribute(final PropertyField propertyField)
    {
        final PropertyFieldValue attributeValue = getAttributeValueObject(propertyField);
        // Null when the field has no value on this service; otherwise the value object's own
        // string form.
        return attributeValue == null ? null : attributeValue.getValuesAsString();
    }

    @Override
    public Boolean isAttributeValueSelected(final PropertyField propertyField, String propertyValue)
    {
        final PropertyFieldValue attributeValue = getAttributeValueObject(propertyField);
        // The && short-circuit yields false, never null, when the field has no value, even though
        // the return type is Boolean.
        return attributeValue != null && attributeValue.isValueSelected(propertyValue);
    }

    /**
     * Given a property field, returns the associated property field value.
     *
     * @param field field to retrieve the value
     *
     * @return the value of this field if set, otherwise null
     */
    @Override
    public PropertyFieldValue getAttributeValueObject(final PropertyField field)
    {
        // Matching is by persistent id, so a different in-memory instance of the same stored field
        // still matches; a null field throws NullPointerException here.
        final long fieldId = field.getJpaId();

        // Reads through getAttributes so a lazy list is loaded; the first match wins, in list
        // order.
        for (final PropertyFieldValue property : getAttributes())
        {
            if (fieldId == property.getPropertyField().getJpaId())
            {
                return property;
            }
        }

        return null;
    }

    /**
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(final Object destination)
    {
        // A null destination is ignored silently; any destination that is not a DocumentService
        // throws ClassCastException at the cast below.
        if (destination == null)
        {
            return;
        }

        final DocumentService theCopy = (DocumentService) destination;

        // copy the properties
        pcSetenabled(theCopy, pcGetenabled(this));
        // The scalar fields go through the pc setters so a destination attached to a StateManager
        // records each change. nameLowercased is copied rather than recomputed, and jpaId and
        // jpaVersion are not copied.
        pcSetname(theCopy, pcGetname(this));
        pcSetnameLowercased(theCopy, pcGetnameLowercased(this));
        pcSetdeliveryMethod(theCopy, pcGetdeliveryMethod(this));
        // The exchange point and processing step are shared by reference, so both services then
        // point to the same objects.
        pcSetexchangePoint(theCopy, pcGetexchangePoint(this));
        pcSetprocessingStep(theCopy, pcGetprocessingStep(this));
        // className is copied in memory only, since its column is neither insertable nor
        // updatable.
        pcSetclassName(theCopy, pcGetclassName(this));

        // copy the components
        for (DocumentServiceOutput output : getDocumentServiceOutputs())
        {
            // Each output is replaced by its own copy() and attached through
            // addDocumentServiceOutput, which makes the destination its owner. Entries already in
            // the destination are kept, so copying into a non-empty service appends to its lists.
            theCopy.addDocumentServiceOutput((DocumentServiceOutput)output.copy());
        }

        for (final ProcessingStepParameterSet pSet : this.getParameterSets())
        {
            // Parameter sets are handled the same way and are appended in source order after any
            // sets the destination already holds.
            theCopy.addProcessingStepParameterSet((ProcessingStepParameterSet) pSet.copy());
        }

        // copy the attributes
        for(final PropertyFieldValue attribute : (List<PropertyFieldValue>) pcGetattributes(this))
        {
            // Attribute copies are re-parented by hand because they go straight into the raw list;
            // addAttribute would build a fresh value from a field and value list instead.
            final PropertyFieldValue.DocumentServiceAttributeFieldValue attributeCopy = (PropertyFieldValue.DocumentServiceAttributeFieldValue) attribute.copy();
            attributeCopy.setParent(theCopy);
            pcGetattributes(theCopy).add(attributeCopy);
        }
    }

    /**
     * Returns a complete description of this Document Service.
     *
     * @return String A complete description of this Document Service
     */
    @Override
    public String toString()
    {
        // Example: a service named "A", enabled, with method deliverToPartner and nothing else
        // gives " Name:A Enabled:true DeliveryMethod:deliverToPartner ExchangePoint:NONE
        // Processing Step:NONE Document Service Outputs:NONE".
        StringBuilder result = new StringBuilder();

        result.append(" Name:").append(getName());
        result.append(" Enabled:").append(isEnabled());
        result.append(" DeliveryMethod:").append(getDeliveryMethod());
        // The getters may load lazy relations on a managed instance, so printing can hit the
        // database.
        result.append(" ExchangePoint:").append(getExchangePoint() == null ? "NONE" : getExchangePoint().toString());
        result.append(" Processing Step:").append(getProcessingStep() == null ? "NONE" : getProcessingStep().toString());
        result.append(" Document Service Outputs:");

        if (getDocumentServiceOutputs().size() == 0)
        {
            result.append("NONE");
        }

        // Each output's text follows the label and the previous output directly, with no
        // separator.
        for (DocumentServiceOutput output : getDocumentServiceOutputs())
        {
            result.append(output.toString());
        }

        return  result.toString();
    }

    /*
     * OpenJPA enhancer generated methods follow this line.
    */
    private static int pcInheritedFieldCount;
    // Field names in alphabetical order; a field's position here is the local index used by every
    // switch below and by the accessor helpers, for example jpaId is 6 and processingStep is 11.
    private static java.lang.String[] pcFieldNames = new java.lang.String[] {"attributes", "className", "deliveryMethod", "documentServiceOutputs", "enabled", "exchangePoint", "jpaId", "jpaVersion", "name", "nameLowercased", "parameterSets", "processingStep"};
    // Types listed in the same order as pcFieldNames; each class is loaded once through loadClass
    // and cached in the static Class fields below, and primitives use their TYPE constants.
    private static java.lang.Class[] pcFieldTypes = new java.lang.Class[] {DocumentService.listClass == null ? (DocumentService.listClass = loadClass("java.util.List")): DocumentService.listClass, DocumentService.stringClass == null ? (DocumentService.stringClass = loadClass("java.lang.String")): DocumentService.stringClass, (DocumentService.stringClass == null ? (DocumentService.stringClass = loadClass("java.lang.String")): DocumentService.stringClass), (DocumentService.listClass == null ? (DocumentService.listClass = loadClass("java.util.List")): DocumentService.listClass), Boolean.TYPE, DocumentService.exchangePointClass == null ? (DocumentService.exchangePointClass = loadClass("com.elronor.collaboration.transport.ExchangePoint")): DocumentService.exchangePointClass, Long.TYPE, Integer.TYPE, (DocumentService.stringClass == null ? (DocumentService.stringClass = loadClass("java.lang.String")): DocumentService.stringClass), (DocumentService.stringClass == null ? (DocumentService.stringClass = loadClass("java.lang.String")): DocumentService.stringClass), DocumentService.listClass == null ? (DocumentService.listClass = loadClass("java.util.List")): DocumentService.listClass, DocumentService.processingStepClass == null ? (DocumentService.processingStepClass = loadClass("com.elronor.collaboration.messagingprofile.ProcessingStep")): DocumentService.processingStepClass};
    // Per-field flags in the same order as pcFieldNames, handed to PCRegistry together with the
    // names and types.
    private static byte[] pcFieldFlags = new byte[] {5, 26, 26, 5, 26, 21, 26, 21, 26, 26, 5, 21};
    // Never assigned here, so null is what gets registered as the persistent superclass.
    private static java.lang.Class pcPCSuperclass;
    // Set whenever a version value is written, by pcReplaceField or pcSetjpaVersion; pcIsDetached
    // uses it to tell a loaded instance from a fresh one even when the version is 0.
    protected transient boolean pcVersionInit;
    // Null while the instance is unmanaged; every pc accessor and status method checks it to
    // choose between direct field access and delegation.
    protected transient StateManager pcStateManager;
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    // Lazily filled caches for the Class objects used by pcFieldTypes, the registry call and the
    // object ids.
    static java.lang.Class listClass;
    static java.lang.Class stringClass;
    static java.lang.Class exchangePointClass;
    static java.lang.Class processingStepClass;
    static java.lang.Class documentServiceClass;
    static {
        // Registers this class's field metadata with OpenJPA when the class is initialized, under
        // the alias "DocumentService".
        PCRegistry.register(
            documentServiceClass == null ? (documentServiceClass = loadClass("com.elronor.collaboration.messagingprofile.DocumentService")): documentServiceClass, 
            com.elronor.collaboration.messagingprofile.DocumentService.pcFieldNames, 
            com.elronor.collaboration.messagingprofile.DocumentService.pcFieldTypes, 
            com.elronor.collaboration.messagingprofile.DocumentService.pcFieldFlags, 
            com.elronor.collaboration.messagingprofile.DocumentService.pcPCSuperclass, 
            "DocumentService", 
            null);
    }
    
    static java.lang.Class loadClass(final java.lang.String name) {
        try {
            // A missing class becomes NoClassDefFoundError, an Error, so static initialization
            // fails rather than continuing with a null type.
            return java.lang.Class.forName(name);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets all twelve managed fields to Java defaults, nulling the three lists and setting
    // enabled to false; setDeliveryMethod checks for the null outputs list this leaves.
    protected void pcClearFields() {
        this.attributes = null;
        this.className = null;
        this.deliveryMethod = null;
        this.documentServiceOutputs = null;
        this.enabled = false;
        this.exchangePoint = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.name = null;
        this.nameLowercased = null;
        this.parameterSets = null;
        this.processingStep = null;
    }
    
    // The class is abstract and cannot be instantiated, so both factory methods throw
    // UserException; concrete subclasses must supply instances.
    public PersistenceCapable pcNewInstance(final StateManager sm, final java.lang.Object oid, final boolean clear) {
        throw new UserException();
    }
    
    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
        throw new UserException();
    }
    
    protected static int pcGetManagedFieldCount() {
        return 12;
    }
    
    // Called by the StateManager to push a loaded or changed value into the field at the given
    // absolute index.
    public void pcReplaceField(final int index) {
        // pcInheritedFieldCount is never written here and stays 0, so the absolute and local
        // indices are equal; a negative result or a value past 11 throws IllegalArgumentException.
        final int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new java.lang.IllegalArgumentException();
        }
        switch (i) {
            case 0: {
                this.attributes = (java.util.List)pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 1: {
                this.className = pcStateManager.replaceStringField(this, index);
                return;
            }
            case 2: {
                this.deliveryMethod = pcStateManager.replaceStringField(this, index);
                return;
            }
            case 3: {
                this.documentServiceOutputs = (java.util.List)pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 4: {
                this.enabled = pcStateManager.replaceBooleanField(this, index);
                return;
            }
            case 5: {
                this.exchangePoint = (com.elronor.collaboration.transport.ExchangePoint)pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 6: {
                this.jpaId = pcStateManager.replaceLongField(this, index);
                return;
            }
            case 7: {
                this.jpaVersion = pcStateManager.replaceIntField(this, index);
                // Marks the version as initialized so pcIsDetached can answer true even when the
                // loaded version happens to be 0.
                pcVersionInit = true;
                return;
            }
            case 8: {
                this.name = pcStateManager.replaceStringField(this, index);
                return;
            }
            case 9: {
                this.nameLowercased = pcStateManager.replaceStringField(this, index);
                return;
            }
            case 10: {
                this.parameterSets = (java.util.List)pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 11: {
                this.processingStep = (com.elronor.collaboration.messagingprofile.ProcessingStep)pcStateManager.replaceObjectField(this, index);
                return;
            }
        }
        throw new java.lang.IllegalArgumentException();
    }
    
    // Applies pcReplaceField to each index in array order; the first bad index throws and stops
    // the rest.
    public void pcReplaceFields(final int[] indices) {
        for (int i = 0; i < indices.length; ++i) {
            pcReplaceField(indices[i]);
        }
    }
    
    // The reverse of pcReplaceField: hands the field's current value to the StateManager through
    // the matching typed provided call.
    public void pcProvideField(final int index) {
        final int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new java.lang.IllegalArgumentException();
        }
        switch (i) {
            case 0: {
                pcStateManager.providedObjectField(this, index, attributes);
                return;
            }
            case 1: {
                pcStateManager.providedStringField(this, index, className);
                return;
            }
            case 2: {
                pcStateManager.providedStringField(this, index, deliveryMethod);
                return;
            }
            case 3: {
                pcStateManager.providedObjectField(this, index, documentServiceOutputs);
                return;
            }
            case 4: {
                pcStateManager.providedBooleanField(this, index, enabled);
                return;
            }
            case 5: {
                pcStateManager.providedObjectField(this, index, exchangePoint);
                return;
            }
            case 6: {
                pcStateManager.providedLongField(this, index, jpaId);
                return;
            }
            case 7: {
                pcStateManager.providedIntField(this, index, jpaVersion);
                return;
            }
            case 8: {
                pcStateManager.providedStringField(this, index, name);
                return;
            }
            case 9: {
                pcStateManager.providedStringField(this, index, nameLowercased);
                return;
            }
            case 10: {
                pcStateManager.providedObjectField(this, index, parameterSets);
                return;
            }
            case 11: {
                pcStateManager.providedObjectField(this, index, processingStep);
                return;
            }
        }
        throw new java.lang.IllegalArgumentException();
    }
    
    // Applies pcProvideField to each index in array order.
    public void pcProvideFields(final int[] indices) {
        for (int i = 0; i < indices.length; ++i) {
            pcProvideField(indices[i]);
        }
    }
    
    // Copies raw field values from another instance without notifying anyone; lists and referenced
    // objects are shared, not duplicated.
    protected void pcCopyField(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final int index) {
        final int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new java.lang.IllegalArgumentException();
        }
        switch (i) {
            case 0: {
                this.attributes = objectToCopy.attributes;
                return;
            }
            case 1: {
                this.className = objectToCopy.className;
                return;
            }
            case 2: {
                this.deliveryMethod = objectToCopy.deliveryMethod;
                return;
            }
            case 3: {
                this.documentServiceOutputs = objectToCopy.documentServiceOutputs;
                return;
            }
            case 4: {
                this.enabled = objectToCopy.enabled;
                return;
            }
            case 5: {
                this.exchangePoint = objectToCopy.exchangePoint;
                return;
            }
            case 6: {
                this.jpaId = objectToCopy.jpaId;
                return;
            }
            case 7: {
                this.jpaVersion = objectToCopy.jpaVersion;
                return;
            }
            case 8: {
                this.name = objectToCopy.name;
                return;
            }
            case 9: {
                this.nameLowercased = objectToCopy.nameLowercased;
                return;
            }
            case 10: {
                this.parameterSets = objectToCopy.parameterSets;
                return;
            }
            case 11: {
                this.processingStep = objectToCopy.processingStep;
                return;
            }
        }
        throw new java.lang.IllegalArgumentException();
    }
    
    public void pcCopyFields(final java.lang.Object objectToCopy, final int[] indices) {
        final com.elronor.collaboration.messagingprofile.DocumentService casted = (com.elronor.collaboration.messagingprofile.DocumentService)objectToCopy;
        // Both instances must share the same non-null StateManager; otherwise
        // IllegalArgumentException or IllegalStateException is thrown before any field is copied.
        if (casted.pcStateManager != pcStateManager) {
            throw new java.lang.IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new java.lang.IllegalStateException();
        }
        for (int i = 0; i < indices.length; ++i) {
            pcCopyField(casted, indices[i]);
        }
    }
    
    // This and the status methods below return a neutral answer, null or false, when unmanaged and
    // otherwise ask the StateManager.
    public java.lang.Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }
    
    public java.lang.Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }
    
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }
    
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        final StateManager stateManager = pcStateManager;
        // Runs RedefinitionHelper's dirty check before asking the manager, so the answer reflects
        // the fields' current values.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }
    
    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }
    
    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }
    
    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }
    
    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }
    
    // Ignored on an unmanaged instance; otherwise the manager marks the named field as changed.
    public void pcDirty(final java.lang.String name) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(name);
    }
    
    // Returns the raw field, null when unmanaged.
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }
    
    public java.lang.Object pcGetVersion() {
        if (pcStateManager == null) {
            // An unmanaged instance reports its own version boxed as an Integer, for example 3
            // becomes Integer 3; a managed one defers to the manager.
            return new java.lang.Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }
    
    // Synchronized so two threads cannot swap managers at the same time; when one is already
    // attached, the current manager decides what replaces it.
    public synchronized void pcReplaceStateManager(final StateManager replacement) throws java.lang.SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(replacement);
        }
        else {
            pcStateManager = replacement;
        }
    }
    
    public void pcCopyKeyFieldsToObjectId(
        final FieldSupplier fs,
        final java.lang.Object oid) {
        // The object id is a LongId built from jpaId, and both methods for copying key fields into
        // an id throw InternalException.
        throw new InternalException();
    }
    
    public void pcCopyKeyFieldsToObjectId(final java.lang.Object oid) {
        throw new InternalException();
    }
    
    public void pcCopyKeyFieldsFromObjectId(
        final FieldConsumer fc,
        final java.lang.Object oid) {
        // The oid must be a LongId; its value goes to the consumer under index 6 plus the
        // inherited count, jpaId's slot, so a LongId of 42 stores 42 there.
        final LongId ls = (LongId)oid;
        fc.storeLongField(6 + pcInheritedFieldCount, ls.getId());
    }
    
    public void pcCopyKeyFieldsFromObjectId(final java.lang.Object oid) {
        final LongId ls = (LongId)oid;
        // Assigns jpaId directly, without going through the StateManager.
        jpaId = ls.getId();
    }
    
    public java.lang.Object pcNewObjectIdInstance(final java.lang.Object oid) {
        // Builds the id from its string form; a non-String argument fails the cast with
        // ClassCastException.
        return new LongId(
            documentServiceClass == null ?
                (documentServiceClass = loadClass("com.elronor.collaboration.messagingprofile.DocumentService")):
                documentServiceClass,
            (java.lang.String)oid);
    }
    
    public java.lang.Object pcNewObjectIdInstance() {
        // Always tagged with DocumentService as the class, even for subclass instances, and uses
        // the current jpaId, which is 0 on a new instance before an id has been assigned.
        return new LongId(documentServiceClass == null ?
            (documentServiceClass = loadClass("com.elronor.collaboration.messagingprofile.DocumentService")):
            documentServiceClass, jpaId);
    }
    
    // Pattern shared by every static getter below: without a manager the field is read directly;
    // with one, accessingField is called first with the field's absolute index so a lazy value can
    // be loaded, and then the field is read.
    static private final java.util.List pcGetattributes(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.attributes;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return objectToCopy.attributes;
    }
    
    // Pattern shared by the static setters: without a manager the field is assigned directly; with
    // one, the old and new values go to the typed setting call, and the field itself is not
    // assigned here.
    static private final void pcSetattributes(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final java.util.List value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.attributes = value;
        }
        else {
            objectToCopy.pcStateManager.settingObjectField(objectToCopy, pcInheritedFieldCount + 0, objectToCopy.attributes, value, 0);
        }
    }
    
    static private final java.lang.String pcGetclassName(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.className;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return objectToCopy.className;
    }
    
    static private final void pcSetclassName(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final java.lang.String value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.className = value;
        }
        else {
            objectToCopy.pcStateManager.settingStringField(objectToCopy, pcInheritedFieldCount + 1, objectToCopy.className, value, 0);
        }
    }
    
    static private final java.lang.String pcGetdeliveryMethod(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.deliveryMethod;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return objectToCopy.deliveryMethod;
    }
    
    static private final void pcSetdeliveryMethod(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final java.lang.String value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.deliveryMethod = value;
        }
        else {
            objectToCopy.pcStateManager.settingStringField(objectToCopy, pcInheritedFieldCount + 2, objectToCopy.deliveryMethod, value, 0);
        }
    }
    
    static private final java.util.List pcGetdocumentServiceOutputs(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.documentServiceOutputs;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return objectToCopy.documentServiceOutputs;
    }
    
    static private final void pcSetdocumentServiceOutputs(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final java.util.List value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.documentServiceOutputs = value;
        }
        else {
            objectToCopy.pcStateManager.settingObjectField(objectToCopy, pcInheritedFieldCount + 3, objectToCopy.documentServiceOutputs, value, 0);
        }
    }
    
    static private final boolean pcGetenabled(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.enabled;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return objectToCopy.enabled;
    }
    
    static private final void pcSetenabled(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final boolean value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.enabled = value;
        }
        else {
            objectToCopy.pcStateManager.settingBooleanField(objectToCopy, pcInheritedFieldCount + 4, objectToCopy.enabled, value, 0);
        }
    }
    
    static private final com.elronor.collaboration.transport.ExchangePoint pcGetexchangePoint(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.exchangePoint;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return objectToCopy.exchangePoint;
    }
    
    static private final void pcSetexchangePoint(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final com.elronor.collaboration.transport.ExchangePoint value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.exchangePoint = value;
        }
        else {
            objectToCopy.pcStateManager.settingObjectField(objectToCopy, pcInheritedFieldCount + 5, objectToCopy.exchangePoint, value, 0);
        }
    }
    
    static private final long pcGetjpaId(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.jpaId;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return objectToCopy.jpaId;
    }
    
    static private final void pcSetjpaId(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final long value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.jpaId = value;
        }
        else {
            objectToCopy.pcStateManager.settingLongField(objectToCopy, pcInheritedFieldCount + 6, objectToCopy.jpaId, value, 0);
        }
    }
    
    static private final int pcGetjpaVersion(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.jpaVersion;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return objectToCopy.jpaVersion;
    }
    
    static private final void pcSetjpaVersion(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final int value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.jpaVersion = value;
            // Unmanaged version writes also set pcVersionInit, matching case 7 of pcReplaceField.
            objectToCopy.pcVersionInit = true;
        }
        else {
            objectToCopy.pcStateManager.settingIntField(objectToCopy, pcInheritedFieldCount + 7, objectToCopy.jpaVersion, value, 0);
        }
    }
    
    static private final java.lang.String pcGetname(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.name;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return objectToCopy.name;
    }
    
    static private final void pcSetname(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final java.lang.String value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.name = value;
        }
        else {
            objectToCopy.pcStateManager.settingStringField(objectToCopy, pcInheritedFieldCount + 8, objectToCopy.name, value, 0);
        }
    }
    
    static private final java.lang.String pcGetnameLowercased(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.nameLowercased;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return objectToCopy.nameLowercased;
    }
    
    static private final void pcSetnameLowercased(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final java.lang.String value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.nameLowercased = value;
        }
        else {
            objectToCopy.pcStateManager.settingStringField(objectToCopy, pcInheritedFieldCount + 9, objectToCopy.nameLowercased, value, 0);
        }
    }
    
    static private final java.util.List pcGetparameterSets(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.parameterSets;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return objectToCopy.parameterSets;
    }
    
    static private final void pcSetparameterSets(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final java.util.List value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.parameterSets = value;
        }
        else {
            objectToCopy.pcStateManager.settingObjectField(objectToCopy, pcInheritedFieldCount + 10, objectToCopy.parameterSets, value, 0);
        }
    }
    
    static private final com.elronor.collaboration.messagingprofile.ProcessingStep pcGetprocessingStep(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy) {
        if (objectToCopy.pcStateManager == null) {
            return objectToCopy.processingStep;
        }
        objectToCopy.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return objectToCopy.processingStep;
    }
    
    static private final void pcSetprocessingStep(final com.elronor.collaboration.messagingprofile.DocumentService objectToCopy, final com.elronor.collaboration.messagingprofile.ProcessingStep value) {
        if (objectToCopy.pcStateManager == null) {
            objectToCopy.processingStep = value;
        }
        else {
            objectToCopy.pcStateManager.settingObjectField(objectToCopy, pcInheritedFieldCount + 11, objectToCopy.processingStep, value, 0);
        }
    }
    
    // Returns TRUE, FALSE or null for unknown; the checks run in order and the first that applies
    // decides the answer.
    public java.lang.Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return java.lang.Boolean.TRUE;
            }
            return java.lang.Boolean.FALSE;
        }
        // Detached state other than the DESERIALIZED marker means the instance was detached. A
        // new, never-persisted object with version 0 and no recorded state falls through every
        // check and gets null.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return java.lang.Boolean.TRUE;
        }
        if (jpaVersion != 0) {
            return java.lang.Boolean.TRUE;
        }
        if (pcVersionInit) {
            return java.lang.Boolean.TRUE;
        }
        return null;
    }
    
    // Plain accessors for the transient detached-state marker used by pcIsDetached and the
    // serialization methods.
    public java.lang.Object pcGetDetachedState() {
        return pcDetachedState;
    }
    
    public void pcSetDetachedState(final java.lang.Object state) {
        pcDetachedState = state;
    }
    
    // Transient, so default Java serialization skips it; writeExternal writes it explicitly
    // instead.
    private transient java.lang.Object pcDetachedState;
    
    @Override
    public void readExternal(final ObjectInput in) throws IOException, java.lang.ClassNotFoundException {
        // Reads must follow writeExternal's order exactly: the unmanaged hook, the detached state,
        // the StateManager, then the twelve fields in alphabetical order.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        attributes = (java.util.List)in.readObject();
        // After each list field is read (indices 0, 3 and 10), an attached manager is told so it
        // can replace the freshly deserialized list with its own tracked version.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 0);
        }
        className = (java.lang.String)in.readObject();
        deliveryMethod = (java.lang.String)in.readObject();
        documentServiceOutputs = (java.util.List)in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 3);
        }
        // Primitives use readBoolean, readLong and readInt to match the typed writes on the other
        // side.
        enabled = in.readBoolean();
        exchangePoint = (com.elronor.collaboration.transport.ExchangePoint)in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = (java.lang.String)in.readObject();
        nameLowercased = (java.lang.String)in.readObject();
        parameterSets = (java.util.List)in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 10);
        }
        processingStep = (com.elronor.collaboration.messagingprofile.ProcessingStep)in.readObject();
    }
    
    // Protected hook, empty here, that runs before the managed fields are read; an override must
    // read exactly what pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(final ObjectInput in) throws IOException, java.lang.ClassNotFoundException {
        // nothing to do in here
    }
    
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // An attached manager may write the whole object itself; when writeDetached returns true,
        // nothing more is written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        }
        else {
            // Unmanaged case: the detached state is written, then null in the StateManager slot,
            // which readExternal reads back as no manager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // This field order is what readExternal depends on; changing the order on only one side
        // breaks deserialization.
        out.writeObject(attributes);
        out.writeObject(className);
        out.writeObject(deliveryMethod);
        out.writeObject(documentServiceOutputs);
        out.writeBoolean(enabled);
        out.writeObject(exchangePoint);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(name);
        out.writeObject(nameLowercased);
        out.writeObject(parameterSets);
        out.writeObject(processingStep);
    }
    
    // Mirror of pcReadUnmanaged; runs before anything else is written.
    protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {
        // nothing to do in here
    }
    /*
     * END OPENJPA ENHANCER
     */
}
