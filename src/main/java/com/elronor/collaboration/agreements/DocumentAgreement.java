/*
 * Persists a document agreement as a JPA entity in the DocumentAgreements table: a document name,
 * type and version, an enabled flag, a document service, an owning agreement standard, an ordered
 * list of outputs and a list of attribute values. The public getters and setters go through
 * private static pcGet/pcSet helpers. These read or write the field directly when no OpenJPA
 * StateManager is attached, and otherwise tell the StateManager first so it can load or track the
 * field. A StateManager is attached through pcNewInstance or pcReplaceStateManager, then pulls and
 * pushes values by field index through pcProvideField and pcReplaceField, where each index follows
 * the order of pcFieldNames. isComplete combines the service check, the attribute template check
 * and per-output checks, and writeExternal and readExternal stream the same fields in the same
 * order.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.IAttributesHolder;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.messagingprofile.DocumentService;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.HashCodeBuilder;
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

/**
 * Entity with a Class discriminator column filled by OpenJPA's class-name strategy. It implements
 * PersistenceCapable and Externalizable itself, so the field access, state queries and
 * serialization below are all handled in this class.
 */
@Entity
@Table(name = "DocumentAgreements")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"},justification = "these are OpenJpa findbug errors")
public class DocumentAgreement extends AbstractPersistableObject implements Copyable,IAttributesHolder,PersistenceCapable, Externalizable {

	// Primary key in column OID, assigned by the provider on persist. pcCopyKeyFieldsFromObjectId
	// and pcNewObjectIdInstance move it into and out of a LongId.
	@Id
	@Column(name="OID")
	@GeneratedValue
	long jpaId;
	
	// Optimistic-lock version in column JdoVersion. A non-zero value is one of the signs
	// pcIsDetached uses to report a detached instance.
	@Version
	@Column(name="JdoVersion")
	int jpaVersion;	

	// Set to true by the no-arg constructor; equals and hashCode both include it.
	@Column(name = "Enabled")
    boolean enabled;

    // Not part of equals, hashCode or getDocumentAgreementHashCode, so two agreements that differ
    // only in document compare equal.
    @Column(name = "Document")
    String document;

    // Takes part in equals, hashCode and getDocumentAgreementHashCode.
    @Column(name = "Type")
    String type;

    // Takes part in equals, hashCode and getDocumentAgreementHashCode, alongside type.
    @Column(name = "Version")
    String version;

    // Lazily fetched reference, and persisting this agreement cascades a persist to it. isComplete
    // treats a null service as incomplete.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "DocumentServiceOID")
    DocumentService documentService;

    // Outputs are linked by the OwningDocumentAgreementOID foreign key on the output rows and kept
    // in list order by the Sequence column. Persist and remove cascade, and ElementDependent makes
    // OpenJPA delete an output that leaves this list.
    @JoinColumn(name = "OwningDocumentAgreementOID",nullable=false)
    @OneToMany(cascade = {CascadeType.PERSIST,CascadeType.REMOVE},fetch = FetchType.LAZY)
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    List<DocumentAgreementOutput> documentAgreementOutputs;

    // Many agreements can point at the same AgreementStandard. copyInto shares this reference
    // rather than copying it.
    @ManyToOne(cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name = "OwningAgreementStandardOID")
    AgreementStandard owningAgreementStandard;
    
    // Mapped by the values' owningParent field, so the value rows hold the foreign key. The field
    // initializer gives a fresh instance an empty LinkedList so addAttribute works at once;
    // pcClearFields sets it back to null.
    @OneToMany(cascade={CascadeType.PERSIST,CascadeType.REMOVE},fetch = FetchType.LAZY,mappedBy="owningParent")
    @ElementDependent(true)
    List<PropertyFieldValue.DocumentAgreementAttributeFieldValue> attributes = new LinkedList<PropertyFieldValue.DocumentAgreementAttributeFieldValue>();

	// The outputs list starts as an empty ArrayList; attributes is already set by its field
	// initializer before this body runs.
	public DocumentAgreement(){
		enabled = true;
		documentAgreementOutputs = new ArrayList<DocumentAgreementOutput>();
	}

	// Calls the no-arg constructor first so the enabled flag and the empty outputs list are in
	// place before the four given values are stored. The owning agreement standard stays null.
	public DocumentAgreement(String document, String version, String type, DocumentService documentService){
		this();
		this.version = version;
		this.document = document;
		this.type = type;
		this.documentService = documentService;
	}

	// Reads through pcGetjpaId so an attached StateManager is told about the access before the
	// value is returned. Every getter and setter down to setOwningAgreementStandard follows the
	// same pattern through its own helper.
	public long getJpaId(){
		return pcGetjpaId(this);
	}
	
	public int getJpaVersion(){
		return pcGetjpaVersion(this);
	}

    public boolean isEnabled() {
        return pcGetenabled(this);
    }

    public void setEnabled(boolean enabled) {
        pcSetenabled(this, enabled);
    }

    public String getDocument() {
        return pcGetdocument(this);
    }

    public void setDocument(String document) {
        pcSetdocument(this, document);
    }

    public String getType() {
        return pcGettype(this);
    }

    public void setType(String type) {
        pcSettype(this, type);
    }

    public String getVersion() {
        return pcGetversion(this);
    }

    public void setVersion(String version) {
        pcSetversion(this, version);
    }

    public DocumentService getDocumentService() {
        return pcGetdocumentService(this);
    }

    public void setDocumentService(DocumentService documentService) {
        pcSetdocumentService(this, documentService);
    }

    // Returns the list held in the field itself, so a caller that modifies it changes this
    // agreement's outputs directly.
    public List<DocumentAgreementOutput> getDocumentAgreementOutputs() {
        return pcGetdocumentAgreementOutputs(this);
    }

    // Appends in place to the list from pcGetdocumentAgreementOutputs and returns List.add's
    // result, which is true for the ArrayList set by the constructor.
    public boolean addDocumentAgreementOutput(DocumentAgreementOutput output) {
        return pcGetdocumentAgreementOutputs(this).add(output);
    }

    // Removes the first element equal to the given output and returns false when none matched. For
    // a managed agreement, ElementDependent then has OpenJPA delete the removed output.
    public boolean removeDocumentAgreementOutput(DocumentAgreementOutput output) {
        return pcGetdocumentAgreementOutputs(this).remove(output);
    }

    // Walks the outputs, detaching each one from the list and then calling its own remove.
    // Clearing the list in one call would skip those per-output remove calls.
    public void clearDocumentAgreementOutputs() {
    	Iterator<DocumentAgreementOutput> iter = pcGetdocumentAgreementOutputs(this).iterator();
    	DocumentAgreementOutput output;
    	while(iter.hasNext()){
    		output = iter.next();
    		// Removing through the iterator keeps the loop valid. Changing the list any other way
    		// inside this loop would make the next iter.next throw
    		// ConcurrentModificationException.
    		iter.remove();
    		output.remove();
    	}
    }
    
    // Linear search in list order that returns the first output whose name equals the given one,
    // or null when none does. A null argument matches no output.
    public DocumentAgreementOutput getDocumentAgreementOutput(String name) {
		DocumentAgreementOutput retval = null;
		for (DocumentAgreementOutput output : getDocumentAgreementOutputs()) {
			if (output.getName().equals(name)) {
				retval = output;
				break;
			}
		}
		return retval;
	}
    
    // Returns the standard this agreement belongs to, which may be null, as after the
    // four-argument constructor.
    public AgreementStandard getOwningAgreementStandard() {
		return pcGetowningAgreementStandard(this);
	}

	public void setOwningAgreementStandard(AgreementStandard owningAgreementStandard) {
		pcSetowningAgreementStandard(this, owningAgreementStandard);
	}
	
	// Returns the live attributes list, so changes made by a caller apply to this agreement.
	public List<PropertyFieldValue.DocumentAgreementAttributeFieldValue> getAttributes() {
		return pcGetattributes(this);
	}

	// Wraps the field and values in a new value object whose parent is this agreement, and appends
	// it. An earlier value for the same field is not replaced, and getAttributeValueObject keeps
	// returning that earlier one.
	public void addAttribute(PropertyField propertyField, List<String> values) {
		pcGetattributes(this).add(new PropertyFieldValue.DocumentAgreementAttributeFieldValue(this,
				propertyField,values));
	}
	
	// The cast makes any other PropertyFieldValue subtype throw ClassCastException. Removal
	// matches by the value object's equals.
	public void removeAttribute(PropertyFieldValue propertyFieldValue) {
		pcGetattributes(this).remove((PropertyFieldValue.DocumentAgreementAttributeFieldValue)propertyFieldValue);
	}
	
	// Delegates to PropertyTemplateManager with the fixed template name
	// DefaultDocumentAgreementAttributeTemplate, passing this agreement as the attribute holder.
	public boolean isARequiredAttributeValueMissing(){
		return PropertyTemplateManager.isARequiredAttributeValueMissing(
				"DefaultDocumentAgreementAttributeTemplate",
				this);
	}

	// Returns null when this agreement has no value for the field, otherwise the value object's
	// own string form.
	public String getValuesOfAttribute(PropertyField propertyField) {
		PropertyFieldValue propertyValue = getAttributeValueObject(propertyField);
		return (propertyValue == null) ? null : propertyValue.getValuesAsString();
	}
	
	// Never returns null: a missing value gives Boolean.FALSE. The && short-circuits, so
	// isValueSelected is only called on a value that was found.
	public Boolean isAttributeValueSelected(PropertyField propertyField, String propertyValue) {
		PropertyFieldValue attributeValue = getAttributeValueObject(propertyField);
		return attributeValue != null && attributeValue.isValueSelected(propertyValue);
	}
	
	// Matches on the fields' JPA ids rather than object identity, so a PropertyField instance
	// loaded elsewhere still finds its value. Returns the first match in list order, or null.
	public PropertyFieldValue getAttributeValueObject(PropertyField field) {
		// field must be non-null; its id is read once before the loop.
		long fieldId = field.getJpaId();
		for (PropertyFieldValue property : (List<PropertyFieldValue>) pcGetattributes(this)) {
			if (fieldId == property.getPropertyField().getJpaId()) {
				return property;
			}
		}
		return null;
	}
	
	/**
     * Checks that a document service is set, that no required attribute value is missing and that
     * every output has complete outbound agreement standards and a complete transport receiver override,
     * and has outbound agreements when enveloping with outbound agreements enabled.
     *
     * @return true if this agreement is complete
     */
    public boolean isComplete(){
        // Starts true and is only ever set to false, so any single failing check decides the
        // result.
        boolean isComplete = true;
        // A missing service or a missing required attribute skips the per-output checks entirely.
        // With both passing and no outputs, the agreement counts as complete.
        if ((pcGetdocumentService(this) != null) && !isARequiredAttributeValueMissing()){
            for (DocumentAgreementOutput output : (List<DocumentAgreementOutput>) pcGetdocumentAgreementOutputs(this)){
                // The break below only leaves this inner loop, so the later checks on the same
                // output still run; they cannot turn a false result back to true.
                for (AgreementInfo agreementInfo : output.getOutboundAgreements()){
                    if (!agreementInfo.getAgreement().getAgreementStandard().getIsComplete()) {
                        isComplete = false;
                        break;
                    }
                }
                // An output failing the receiver override check stops the scan of further outputs.
                if (!isTransportReceiverOverrideComplete(output)){
                    isComplete = false;
                    break;
                }

                // Both flags must be on for an empty outbound list to count as incomplete. If
                // either flag is off, an output with no outbound agreements passes.
                if (output.isUseEnvelopingProfile() && output.isEnableOutboundAgreements()){
                    if (output.getOutboundAgreements().isEmpty()) {
                        isComplete = false;
                        break;
                    }
                }
            }
        } else {
            isComplete = false;
        }
        return isComplete;
    }
    
    // Returns true whenever the override flag is off, whatever the receiver fields hold. Example:
    // override on, receiver set and routing id null gives false.
    private boolean isTransportReceiverOverrideComplete(DocumentAgreementOutput output){
        if (output.isOverrideTransportReceiver()) {
            // Must have a value for TransportReceiver and Transport Receiver Routing ID
            return (output.getTransportReceiver() != null) && (output.getTransportReceiverRoutingId() != null);
        }
        return true;
    }

    /**
     *
     * @return a copy of this object.
     */
    public Object copy(){
        // The no-arg constructor gives the copy no StateManager, jpaId 0 and jpaVersion 0, so it
        // is a separate, unsaved instance that copyInto then fills.
        DocumentAgreement theCopy = new DocumentAgreement();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * copy into another object
     * @param destination Object to copy into
     */
    public void copyInto(Object destination){
        // A null destination is silently ignored, while a destination that is not a
        // DocumentAgreement throws ClassCastException at the cast below.
        if(null==destination){
            return;
        }
        DocumentAgreement theCopy = (DocumentAgreement) destination;

        // The flag, strings, service and owning standard are shared with the source, not cloned.
        // Id and version are not copied, so the destination keeps its own identity.
        pcSetenabled(theCopy, pcGetenabled(this));
        pcSetdocument(theCopy, pcGetdocument(this));
        pcSettype(theCopy, pcGettype(this));
        pcSetversion(theCopy, pcGetversion(this));
        pcSetdocumentService(theCopy, pcGetdocumentService(this));
        pcSetowningAgreementStandard(theCopy, pcGetowningAgreementStandard(this));
        // Each output is copied through its own copy and appended to whatever the destination
        // already holds. Copying twice into the same target therefore doubles its outputs.
        for(DocumentAgreementOutput output:(List<DocumentAgreementOutput>) pcGetdocumentAgreementOutputs(this)){
            theCopy.addDocumentAgreementOutput((DocumentAgreementOutput)output.copy());
        }
        PropertyFieldValue.DocumentAgreementAttributeFieldValue attributeCopy = null;
        // Each attribute copy is re-parented to the destination before it is appended, so it
        // belongs to the copy and not to this agreement. It goes straight into the list rather
        // than through addAttribute, which would build a fresh value object.
        for(PropertyFieldValue attribute:(List<PropertyFieldValue>) pcGetattributes(this)){
        	attributeCopy = (PropertyFieldValue.DocumentAgreementAttributeFieldValue)attribute.copy();
        	attributeCopy.setParent(theCopy);
            pcGetattributes(theCopy).add(attributeCopy);
        }
    }

    /**
     *
     * @param o Object to compare.
     * @return true if the objects are equal.
     */
    @Override
    public boolean equals(Object o) {
        // Only the service, type, version and enabled flag are compared, each read through the
        // pcGet helpers on both sides. A null value on this side skips that comparison.
        if (this == o){
            return true;
        }


        if (!(o instanceof DocumentAgreement)){
            return false;
        }

        final DocumentAgreement that = (DocumentAgreement) o;
        if ((pcGetdocumentService(this) != null) && !pcGetdocumentService(this).equals(pcGetdocumentService(that))){
            return false;
        }

        if ((pcGettype(this) != null) && !pcGettype(this).equals(pcGettype(that))){
            return false;
        }

        if ((pcGetversion(this) != null) && !pcGetversion(this).equals(pcGetversion(that))){
            return false;
        }

        if (pcGetenabled(this) != pcGetenabled(that)){
            return false;
        }

        return true;
    }
  
    /**
     *
     * @return Hasheable int.
     */
    @Override
    public int hashCode() {
        // Combines type, version, service and enabled with the multiply-by-31 scheme, counting
        // null as 0. Example: null type, null version, no service and enabled true give
        // ((0*31+0)*31+0)*31+1 = 1.
        int result;
        result = (pcGettype(this) != null) ? pcGettype(this).hashCode() : 0;
        result = (31 * result) + ((pcGetversion(this) != null) ? pcGetversion(this).hashCode() : 0);
        result = (31 * result) + ((pcGetdocumentService(this) != null) ? pcGetdocumentService(this).hashCode() : 0);
        result = (31 * result) + (pcGetenabled(this) ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Calls isComplete, which runs the attribute template check and reaches into the outputs
        // and their outbound agreements. Building this string therefore touches lazy fields, not
        // just simple values.
        StringBuilder result = new StringBuilder();
        result.append("Document Agreement Document:").append(getDocument());
        result.append(" Type:").append(getType());
        result.append(" Version:").append(getVersion());
        result.append(" Enabled").append(isEnabled());
        result.append(" Complete").append(isComplete());
        result.append(" DocumentService:").append((getDocumentService()==null)?"NONE":getDocumentService().toString());
        result.append(" Document Agreement Outputs:");
        // NONE is written only for an empty list; otherwise each output's toString is appended
        // with no separator.
        if (pcGetdocumentAgreementOutputs(this).size()==0){
            result.append("NONE");
        }
        for (DocumentAgreementOutput output : (List<DocumentAgreementOutput>) pcGetdocumentAgreementOutputs(this)){
            result.append(output.toString());
        }
        return result.toString();
    }
    
    /**
     *
     * @return document agreement hash code based on document agreement type and version only.
     */
    public int getDocumentAgreementHashCode(){
        // Uses only type and version, so agreements for the same type and version share this value
        // even when their service or enabled flag differ, unlike hashCode.
        return new HashCodeBuilder().append(getType()).append(getVersion()).toHashCode();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // This and the following static Class fields start null and are filled through loadClass the
    // first time one of the ?: expressions below needs them.
    static Class listClass;

    static Class stringClass;

    static Class documentServiceClass;

    static Class agreementStandardClass;

    static Class documentAgreementClass;
    
    // Zero, so the field numbers the StateManager uses equal positions in pcFieldNames. Every
    // index subtraction and addition below applies this offset.
    private static int pcInheritedFieldCount = 0;

    // Names in alphabetical order. This order fixes every field index used below, e.g. enabled is
    // 4, jpaId 5 and jpaVersion 6.
    private static String[] pcFieldNames = new String[] { "attributes",
            "document", "documentAgreementOutputs", "documentService",
            "enabled", "jpaId", "jpaVersion", "owningAgreementStandard",
            "type", "version" };
    // Declared types in the same order as pcFieldNames, using Boolean.TYPE, Long.TYPE and
    // Integer.TYPE for the primitive fields.
    private static Class[] pcFieldTypes = new Class[] {
            (listClass == null) ? listClass = loadClass("java.util.List") : listClass, (stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass, (listClass == null) ? listClass = loadClass("java.util.List") : listClass, (documentServiceClass == null) ? documentServiceClass = loadClass("com.elronor.collaboration.messagingprofile.DocumentService") : documentServiceClass,
            Boolean.TYPE, Long.TYPE, Integer.TYPE,
            (agreementStandardClass == null) ? agreementStandardClass = loadClass("com.elronor.collaboration.agreements.AgreementStandard") : agreementStandardClass,
            (stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass,
            (stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass };
    // One flag byte per field in pcFieldNames order, handed to PCRegistry together with the names
    // and types.
    private static byte[] pcFieldFlags = new byte[] { 5, 26, 5, 21, 26, 26, 21,
            21, 26, 26 };
    // Left null here and passed to PCRegistry as the persistence-capable superclass.
    private static Class pcPCSuperclass;
    // pcClearFields
    protected void pcClearFields() {
        // Resets each managed field to its Java default, undoing the constructor's enabled=true
        // and the initialised lists. pcNewInstance calls it when clear is requested, before the
        // StateManager supplies loaded values.
        this.attributes = null;
        this.document = null;
        this.documentAgreementOutputs = null;
        this.documentService = null;
        this.enabled = false;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.owningAgreementStandard = null;
        this.type = null;
        this.version = null;

    }

    static {
        // Runs at class initialisation, after the static arrays above are built, because static
        // initialisers run in textual order. Registers the metadata with a prototype instance on
        // whose pcNewInstance methods further instances can be created.
        PCRegistry.register(
                ((documentAgreementClass == null) ? documentAgreementClass = loadClass("com.elronor.collaboration.agreements.DocumentAgreement")
                        : documentAgreementClass), pcFieldNames, pcFieldTypes,
                pcFieldFlags, pcPCSuperclass, "DocumentAgreement",
                new DocumentAgreement());
    }

    // Turns a missing class into NoClassDefFoundError, an unchecked error, so it can be called
    // from static field initialisers.
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // pcNewInstance(StateManager, objectId, boolean)
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
            boolean clear) {
        // Builds an instance through the public constructor and optionally clears all fields. It
        // then assigns the given StateManager directly rather than through pcReplaceStateManager
        // and copies the id from oid, which must be a LongId.
        DocumentAgreement result = new DocumentAgreement();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // pcNewInstance(StateManager, boolean)
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Like the variant above but without an object id, so jpaId stays 0.
        DocumentAgreement result = new DocumentAgreement();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Ten, matching the length of pcFieldNames and the cases in the switches below.
    protected static int pcGetManagedFieldCount() {
        return 10;
    }

    // pcReplaceField(int)
    public void pcReplaceField(int field) {
        // Pulls one field's value from the StateManager and assigns the raw field directly, not
        // through the pcSet helpers. An index below 0 or above 9 throws IllegalArgumentException.
        int index = field - pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
        case 0:
            this.attributes = ((List) this.pcStateManager.replaceObjectField(
                    this, field));
            return;
        case 1:
            this.document = this.pcStateManager.replaceStringField(
                    this, field);
            return;
        case 2:
            this.documentAgreementOutputs = ((List) this.pcStateManager
                    .replaceObjectField(this, field));
            return;
        case 3:
            this.documentService = ((DocumentService) this.pcStateManager
                    .replaceObjectField(this, field));
            return;
        case 4:
            this.enabled = this.pcStateManager.replaceBooleanField(this, field);
            return;
        case 5:
            this.jpaId = this.pcStateManager.replaceLongField(this, field);
            return;
        case 6:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, field);
            // Marks the version as known, so pcIsDetached reports detached even when the loaded
            // version is 0.
            pcVersionInit = true;
            return;
        case 7:
            this.owningAgreementStandard = ((AgreementStandard) this.pcStateManager
                    .replaceObjectField(this, field));
            return;
        case 8:
            this.type = this.pcStateManager.replaceStringField(this,
                    field);
            return;
        case 9:
            this.version = this.pcStateManager.replaceStringField(
                    this, field);
            return;
        }
        throw new IllegalArgumentException();
    }

    // pcReplaceFields(int[])
    public void pcReplaceFields(int[] indices) {
        // Replaces in array order. An invalid index throws after the earlier indices have already
        // been replaced.
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    // pcProvideField(int)
    public void pcProvideField(int field) {
        // The reverse of pcReplaceField: hands the current raw value of one field to the
        // StateManager, e.g. index 4 passes enabled through providedBooleanField.
        int index = field - pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
        case 0:
            this.pcStateManager.providedObjectField(this, field, this.attributes);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, field, this.document);
            return;
        case 2:
            this.pcStateManager.providedObjectField(this, field,
                    this.documentAgreementOutputs);
            return;
        case 3:
            this.pcStateManager.providedObjectField(this, field,
                    this.documentService);
            return;
        case 4:
            this.pcStateManager.providedBooleanField(this, field, this.enabled);
            return;
        case 5:
            this.pcStateManager.providedLongField(this, field, this.jpaId);
            return;
        case 6:
            this.pcStateManager.providedIntField(this, field, this.jpaVersion);
            return;
        case 7:
            this.pcStateManager.providedObjectField(this, field,
                    this.owningAgreementStandard);
            return;
        case 8:
            this.pcStateManager.providedStringField(this, field, this.type);
            return;
        case 9:
            this.pcStateManager.providedStringField(this, field, this.version);
            return;
        }
        throw new IllegalArgumentException();
    }

    // pcProvideFields(int[])
    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    // (DocumentAgreement, int)
    protected void pcCopyField(DocumentAgreement sm, int index) {
        // Copies one raw field from another instance by index. Lists and references end up shared
        // between the two instances, not duplicated.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            this.attributes = sm.attributes;
            return;
        case 1:
            this.document = sm.document;
            return;
        case 2:
            this.documentAgreementOutputs = sm.documentAgreementOutputs;
            return;
        case 3:
            this.documentService = sm.documentService;
            return;
        case 4:
            this.enabled = sm.enabled;
            return;
        case 5:
            this.jpaId = sm.jpaId;
            return;
        case 6:
            this.jpaVersion = sm.jpaVersion;
            return;
        case 7:
            this.owningAgreementStandard = sm.owningAgreementStandard;
            return;
        case 8:
            this.type = sm.type;
            return;
        case 9:
            this.version = sm.version;
            return;
        }
        throw new IllegalArgumentException();
    }

    // The source must be a DocumentAgreement with the same StateManager as this one, and that
    // StateManager must be non-null; otherwise nothing is copied.
    public void pcCopyFields(Object o, int[] indices) {
        DocumentAgreement sm = (DocumentAgreement) o;
        if (sm.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(sm, indices[i]);
        }
    }

    // This and the state queries below answer from the attached StateManager and fall back to null
    // or false for an unmanaged instance, such as one returned by copy().
    public Object pcGetGenericContext() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    // pcIsDirty()
    public boolean pcIsDirty() {
        StateManager sm = this.pcStateManager;
        if (sm == null) {
            return false;
        }
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    // pcIsPersistent()
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    // Marks the named field dirty when managed; without a StateManager the call does nothing.
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }

    // pcGetStateManager()
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // pcGetVersion()
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            // With no StateManager, the raw version field is boxed and returned.
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    // synchronized pcReplaceStateManager(StateManager)
    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        // The first StateManager is installed directly. Later ones go through the current
        // manager's replaceStateManager, which decides which manager ends up attached;
        // synchronized so concurrent calls install one at a time.
        if (this.pcStateManager == null) {
            this.pcStateManager = sm;
        } else {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        }
    }

    // (FieldSupplier, Object)
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs,
            Object o) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object o) {
        throw new InternalException();
    }

    // (FieldConsumer, Object)
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc,
            Object o) {
        // Stores the LongId's value into field number pcInheritedFieldCount + 5, which is jpaId,
        // through the consumer instead of assigning it.
        LongId oid = (LongId) o;
        fc.storeLongField(pcInheritedFieldCount + 5, oid.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object o) {
        LongId oid = (LongId) o;
        // Direct assignment used by pcNewInstance; a non-LongId argument throws
        // ClassCastException.
        this.jpaId = oid.getId();
    }

    // pcNewObjectIdInstance(Object)
    public Object pcNewObjectIdInstance(Object o) {
        // Builds a LongId for this class from a string form of the id; an argument of any other
        // type throws ClassCastException at the cast.
        return new LongId(
                ((documentAgreementClass == null) ? documentAgreementClass = loadClass("com.elronor.collaboration.agreements.DocumentAgreement")
                        : documentAgreementClass), (String) o);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the raw jpaId, read without notifying the StateManager.
        return new LongId(
                ((documentAgreementClass == null) ? documentAgreementClass = loadClass("com.elronor.collaboration.agreements.DocumentAgreement")
                        : documentAgreementClass), this.jpaId);
    }

    private static final List pcGetattributes(DocumentAgreement instance)
    {
        // Unmanaged instances get the field as is. Otherwise accessingField comes first so the
        // StateManager can load a lazily fetched list before it is read. The other pcGet helpers
        // follow this shape with their own index.
        if (instance.pcStateManager == null)
            return instance.attributes;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.attributes;
    }

    private static final void pcSetattributes(DocumentAgreement instance,
            List val)
    {
        // When managed, the field is not assigned here. The StateManager receives both the old and
        // the new value and handles the change; the other pcSet helpers work the same way.
        if (instance.pcStateManager == null) {
            instance.attributes = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount
                + 0, instance.attributes, val, 0);
    }

    private static final String pcGetdocument(DocumentAgreement instance) {
        if (instance.pcStateManager == null)
            return instance.document;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.document;
    }

    private static final void pcSetdocument(DocumentAgreement instance,
            String val)
    {
        if (instance.pcStateManager == null) {
            instance.document = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount
                + 1, instance.document, val, 0);
    }

    private static final List pcGetdocumentAgreementOutputs(DocumentAgreement
            instance)
    {
        if (instance.pcStateManager == null)
            return instance.documentAgreementOutputs;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.documentAgreementOutputs;
    }

    private static final void pcSetdocumentAgreementOutputs(DocumentAgreement
            instance, List val)
    {
        if (instance.pcStateManager == null) {
            instance.documentAgreementOutputs = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount
                + 2, instance.documentAgreementOutputs, val, 0);
    }

    private static final DocumentService pcGetdocumentService(
            DocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
            return instance.documentService;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.documentService;
    }

    private static final void pcSetdocumentService(DocumentAgreement instance,
            DocumentService val)
    {
        if (instance.pcStateManager == null) {
            instance.documentService = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount
                + 3, instance.documentService, val, 0);
    }

    private static final boolean pcGetenabled(DocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
            return instance.enabled;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return instance.enabled;
    }

    private static final void pcSetenabled(DocumentAgreement instance,
            boolean val)
    {
        if (instance.pcStateManager == null) {
            instance.enabled = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance,
                pcInheritedFieldCount + 4, instance.enabled, val, 0);
    }

    private static final long pcGetjpaId(DocumentAgreement instance) {
        if (instance.pcStateManager == null)
            return instance.jpaId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(DocumentAgreement instance, long val)
    {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount
                + 5, instance.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(DocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
            return instance.jpaVersion;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(DocumentAgreement instance,
            int val)
    {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // Unlike the other setters, the unmanaged path also sets pcVersionInit, so
            // pcIsDetached treats the version as known.
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount
                + 6, instance.jpaVersion, val, 0);
    }

    private static final AgreementStandard pcGetowningAgreementStandard(
            DocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
            return instance.owningAgreementStandard;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return instance.owningAgreementStandard;
    }

    private static final void pcSetowningAgreementStandard(
            DocumentAgreement instance, AgreementStandard val)
    {
        if (instance.pcStateManager == null) {
            instance.owningAgreementStandard = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount
                + 7, instance.owningAgreementStandard, val, 0);
    }

    private static final String pcGettype(DocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
            return instance.type;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return instance.type;
    }

    private static final void pcSettype(DocumentAgreement instance, String val)
    {
        if (instance.pcStateManager == null) {
            instance.type = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount
                + 8, instance.type, val, 0);
    }

    private static final String pcGetversion(DocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
            return instance.version;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return instance.version;
    }

    private static final void pcSetversion(DocumentAgreement instance,
            String val)
    {
        if (instance.pcStateManager == null) {
            instance.version = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount
                + 9, instance.version, val, 0);
    }

    // Set by pcReplaceField for the version field and by pcSetjpaVersion. writeExternal does not
    // write it, so a deserialised instance starts with false.
    protected transient boolean pcVersionInit;

    // The attached OpenJPA StateManager, or null while the instance is unmanaged; nearly every pc
    // method branches on it.
    protected transient StateManager pcStateManager;

    // pcIsDetached()
    public Boolean pcIsDetached() {
        // Checks in order: an attached StateManager answers; otherwise detached state other than
        // DESERIALIZED, a non-zero version or an initialised version each mean detached. If none
        // applies the result is null, meaning unknown; a fresh copy() result returns null.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if ((pcGetDetachedState() != null)
                && (pcGetDetachedState() != DESERIALIZED)) {
            return Boolean.TRUE;
        }
        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    // Detached-state marker written by writeExternal when no StateManager is attached and read
    // back first by readExternal.
    private transient Object pcDetachedState;

    // pcGetDetachedState()
    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    // pcSetDetachedState(Object)
    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    // Hook with an empty body that readExternal calls first; pcWriteUnmanaged is its counterpart
    // on the write side.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: detached state, StateManager, then the
        // ten fields in pcFieldNames order. Changing the order on either side corrupts the stream.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.attributes = ((List) in.readObject());
        // Lets the StateManager re-wrap the attributes list, field 0, right after it is read; the
        // outputs list, field 2, gets the same call below.
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(0);
        this.document = ((String) in.readObject());
        this.documentAgreementOutputs = ((List) in.readObject());
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(2);
        this.documentService = ((DocumentService) in.readObject());
        this.enabled = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.owningAgreementStandard = ((AgreementStandard) in.readObject());
        this.type = ((String) in.readObject());
        this.version = ((String) in.readObject());
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Calls the empty write hook before anything else, mirroring readExternal.
        pcWriteUnmanaged(out);
        // With a StateManager attached, writeDetached may write the whole object and return true,
        // which ends this method. Without one, the detached state and a null StateManager are
        // written so the two leading readObject calls in readExternal line up.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields go out in pcFieldNames order, with writeBoolean, writeLong and writeInt for
        // enabled, jpaId and jpaVersion to match the primitive reads in readExternal.
        out.writeObject(this.attributes);
        out.writeObject(this.document);
        out.writeObject(this.documentAgreementOutputs);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.owningAgreementStandard);
        out.writeObject(this.type);
        out.writeObject(this.version);
    }

}
