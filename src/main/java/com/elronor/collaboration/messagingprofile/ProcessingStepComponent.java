/*
 * Persistent OpenJPA entity that describes an external processing step plugin by name, file path
 * and type, and owns an ordered list of parameter sets whose arguments it can stamp onto other
 * owners. The copyParams overloads build fresh parameter sets of the target's own kind, with
 * copied arguments, and replace the target's list. The updateParams overloads instead walk this
 * component's sets by position against the target's existing sets, overwriting or adding only the
 * arguments that ProcessingStepsApi.shouldParamBeUpdated allows. Each read or write of a
 * persistent field goes through a static pcGet or pcSet helper that informs the attached
 * StateManager, which makes lazy loading and change tracking work; with no StateManager the field
 * is used directly. The remaining methods implement the PersistenceCapable contract with a fixed
 * field numbering, plus Externalizable serialization that reads fields back in the order they are
 * written.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.elronor.collaboration.agreements.AgreementParameterSet;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.InHouseAgreement;
import com.elronor.collaboration.agreements.XMLAgreement;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Mapped to table ProcessingStepComponents; the findbugs suppressions cover the persistence
 * methods further down, such as pcIsDetached returning null and pcGetVersion boxing with the
 * Integer constructor.
 */
@Entity
@Table(name = "ProcessingStepComponents")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ProcessingStepComponent extends AbstractPersistableObject
        implements Copyable, PersistenceCapable, Externalizable {
    // Primary key assigned by the persistence provider on insert; it stays 0 on a new unsaved
    // instance and is the value carried inside the LongId object id.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version maintained by JPA; pcIsDetached treats a nonzero value as proof that
    // the instance was managed before.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "Name")
    private String name;

    @Column(name = "AbsoluteFilePath")
    private String absoluteFilePath;

    // Free-form type string; the two-argument constructor leaves it null, and copyInto carries it
    // across to the copy.
    @Column(name = "Type")
    private String type;

    // Children hold the foreign key OwningComponentOID and their list position is stored in
    // Sequence, so order survives a reload, which the positional updateParams methods depend on.
    // Persist and remove cascade to the sets, ElementDependent makes OpenJPA delete a set dropped
    // from the list, and the list is loaded on first access.
    @JoinColumn(name = "OwningComponentOID")
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    private List<ProcessingStepParameterSet> parameterSets;

    /**
     * Constructs a processing step component with the given name and plugin path. The type
     * is not initialized and there are no parameter sets.
     * 
     * @param name represents the user supplied name for this processing step component.
     * @param absoluteFilePath represents an absolute path pointing to an external processing
     * step plugin.
     */
    public ProcessingStepComponent(String name, String absoluteFilePath) {
        super();
        // Starts with an empty mutable list, so adding and iterating work before the entity is
        // persisted; the no-arg constructor leaves this field null instead.
        this.parameterSets = new ArrayList<ProcessingStepParameterSet>();
        this.name = name;

        this.absoluteFilePath = absoluteFilePath;
    }

    /**
     * @return System generated jpaId value of this processing step component.
     */
    public long getJpaId() {
        // Read through the helper so an attached StateManager can load the field before it is
        // returned.
        return pcGetjpaId(this);
    }

    /**
     * @return System generated jpaVersion value of this processing step component.
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * @return The parameter sets associated with this processing step component.
     */
    public List<ProcessingStepParameterSet> getParameterSets() {
        // Returns the field's own list rather than a copy, so changes made by callers act on this
        // entity's sets directly.
        return pcGetparameterSets(this);
    }

    /**
     * Get reference to the {@link ProcessingStepParameterSet} by provided name.
     * 
     * @param name
     *            The name of {@link ProcessingStepParameterSet} to reference.
     * @return The associated {@link ProcessingStepParameterSet} reference, or null if none matches.
     */
    public ProcessingStepParameterSet getParameterSetByName(String name) {
        // Linear scan that returns the first set whose name equals the argument; with duplicate
        // names later sets are never reached, and an empty list yields null.
        for (ProcessingStepParameterSet paramSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            if (paramSet.getName().equals(name)) {
                return paramSet;
            }
        }

        return null;
    }

    /**
     * Replaces the current parameter sets with the provided parameter sets.
     * 
     * @param parameterSets list of parameterSets to be associated to the processing step component.
     */
    public void setParameterSets(List<ProcessingStepParameterSet> parameterSets) {
        // Swaps in the list reference itself; unlike addProcessingStepParameterSet, the owning
        // component of the given sets is not touched here.
        pcSetparameterSets(this, parameterSets);
    }

    /**
     * Adds a {@link ProcessingStepParameterSet} to this component and sets this
     * {@link ProcessingStepComponent} as the owning component of the parameter set.
     * 
     * @param processingStepParameterSet
     *            ProcessingStepParameterSet to add to this {@link ProcessingStepComponent}
     */
    public void addProcessingStepParameterSet(
            ProcessingStepComponentParameterSet processingStepParameterSet) {
        // Only ProcessingStepComponentParameterSet is accepted, and the owner link is set right
        // after the add so both sides of the relationship point at each other.
        pcGetparameterSets(this).add(processingStepParameterSet);
        // we need to keep the relationship
        // in check, Set the owning component.
        processingStepParameterSet.setOwningComponent(this);
    }

    /**
     * Removes the processing step parameter sets from this processing step component.
     */
    public void clearParameterSets() {
        // Each set's own remove() runs before it leaves the list, and removal goes through the
        // iterator so the loop can keep walking the list it shrinks; the result is an empty list,
        // not null.
        Iterator<ProcessingStepParameterSet> iter = pcGetparameterSets(this).iterator();
        while (iter.hasNext()) {
            iter.next().remove();
            iter.remove();
        }
    }

    /**
     * Copies the params into a MessagingProfile.
     * 
     * @param mp messaging profile to copy the parameter sets into
     */
    public void copyParams(MessagingProfile mp) {
        // A complete new list is built first and handed over in one call, so the profile's
        // previous sets are replaced rather than merged.
        List<ProcessingStepParameterSet> paramSets = new ArrayList<ProcessingStepParameterSet>();

        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            // Each new set keeps name, type and description, is owned by the profile, and receives
            // the copy() result of every argument instead of the original argument objects.
            MessagingProfileParameterSet mpParamSet = new MessagingProfileParameterSet(psParamSet.getName(),
                    psParamSet.getType(), psParamSet.getDescription());
            mpParamSet.setOwningComponent(mp);

            paramSets.add(mpParamSet);

            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                mpParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
            }
        }

        // Dispatch is on the profile's type string: "XML" casts to XML and "INHOUSE" to InHouse;
        // any other value, null included, throws IllegalArgumentException after the list was
        // built, leaving the profile unchanged.
        if ("XML".equals(mp.getType())) {
            ((XML) mp).setParameterSets(paramSets);
        } else if ("INHOUSE".equals(mp.getType())) {
            ((InHouse) mp).setParameterSets(paramSets);
        } else {
            throw new IllegalArgumentException("Unable to copy parameter sets. Invalid Messaging ID type: " + mp.getType());
        }
    }

    /**
     * Copies the params into a application extension.
     * 
     * @param appExt application extension to copy the parameter sets into.
     */
    public void copyParams(ApplicationExtension appExt) {
        // Same copy as the MessagingProfile overload, producing ApplicationExtensionParameterSet
        // objects; there is no type check because ApplicationExtension takes the list directly.
        List<ProcessingStepParameterSet> paramSets = new ArrayList<ProcessingStepParameterSet>();

        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            ApplicationExtensionParameterSet mpParamSet = new ApplicationExtensionParameterSet(psParamSet.getName(),
                    psParamSet.getType(), psParamSet.getDescription());
            mpParamSet.setOwningComponent(appExt);

            paramSets.add(mpParamSet);

            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                mpParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
            }
        }

        // Replaces the extension's entire set list; an empty source list leaves it with no sets.
        appExt.setParameterSets(paramSets);
    }
    
    /**
     * Copies the params into a DocumentServiceOutputProcessingStep.
     * 
     * @param step DocumentServiceOutputProcessingStep to copy the parameter sets into
     */
    public void copyParams(DocumentServiceOutputProcessingStep step) {
        // Same pattern again with DocumentServiceOutputProcessingStepParameterSet, each owned by
        // the given step.
        List<ProcessingStepParameterSet> paramSets = new ArrayList<ProcessingStepParameterSet>();

        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            DocumentServiceOutputProcessingStepParameterSet dsopsParamSet = new DocumentServiceOutputProcessingStepParameterSet(psParamSet.getName(),
                    psParamSet.getType(), psParamSet.getDescription());
            dsopsParamSet.setOwningComponent(step);

            paramSets.add(dsopsParamSet);

            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                dsopsParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
            }
        }

        step.setParameterSets(paramSets);
    }

    /**
     * Copies the params into a DocumentService.
     * 
     * @param docService DocumentService to copy the parameter sets into
     */
    public void copyParams(DocumentService docService) {
        // Replaces all of the service's sets; copyParam below adds a single set without discarding
        // the others.
        List<ProcessingStepParameterSet> paramSets = new ArrayList<ProcessingStepParameterSet>();

        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            DocumentServiceParameterSet dsParamSet = new DocumentServiceParameterSet(psParamSet.getName(),
                    psParamSet.getType(), psParamSet.getDescription());
            dsParamSet.setOwningComponent(docService);

            paramSets.add(dsParamSet);

            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                dsParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
            }
        }

        docService.setParameterSets(paramSets);
    }
    
    /**
     * Copies a single parameter set into a DocumentService. A parameter set of type "116" is
     * inserted at position 1, any other is appended.
     * 
     * @param psParamSet parameter set to copy
     * @param docService DocumentService to copy the parameter set into
     */
    public void copyParam(ProcessingStepParameterSet psParamSet, DocumentService docService) {
            // Builds one DocumentServiceParameterSet owned by the service, with copies of the
            // source set's arguments, before deciding where it goes.
            DocumentServiceParameterSet dsParamSet = new DocumentServiceParameterSet(psParamSet.getName(),
                    psParamSet.getType(), psParamSet.getDescription());
            dsParamSet.setOwningComponent(docService);

            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                dsParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
            }
            // A set whose type string is "116" goes straight into position 1 of the service's live
            // list and shifts later sets down; this needs at least one set already present,
            // otherwise add(1, ...) throws IndexOutOfBoundsException. Any other type is appended
            // through addProcessingStepParameterSet. Example: existing sets [a, b] plus a "116"
            // set s give [a, s, b].
            if ("116".equals(dsParamSet.getType()))
                docService.getParameterSets().add(1, dsParamSet);
            else
                docService.addProcessingStepParameterSet(dsParamSet);
    }

    /**
     * Copies the params into a agreement standard.
     * 
     * @param agreementStandard AgreementStandard to copy the parameter sets into
     */
    public void copyParams(AgreementStandard agreementStandard) {
        // Builds AgreementParameterSet copies owned by the agreement standard, then lets addParams
        // pick the concrete agreement class to receive them.
        List<ProcessingStepParameterSet> paramSets = new ArrayList<ProcessingStepParameterSet>();

        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            AgreementParameterSet agreementParamSet = new AgreementParameterSet(psParamSet.getName(),
                    psParamSet.getType(), psParamSet.getDescription());
            agreementParamSet.setOwningComponent(agreementStandard);

            paramSets.add(agreementParamSet);

            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                agreementParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
            }
        }

        addParams(agreementStandard, paramSets);
    }

    // Chooses the agreement class by getStandard(): "XML" means XMLAgreement and "INHOUSE" means
    // InHouseAgreement; any other standard, null included, throws IllegalArgumentException and
    // nothing is set.
    private void addParams(AgreementStandard agreementStandard,
            List<ProcessingStepParameterSet> paramSets) {
        if ("XML".equals(agreementStandard.getStandard())) {
            ((XMLAgreement) agreementStandard).setParameterSets(paramSets);
        } else if ("INHOUSE".equals(agreementStandard.getStandard())) {
            ((InHouseAgreement) agreementStandard).setParameterSets(paramSets);
        } else {
            throw new IllegalArgumentException("Unable to copy parameter sets. Invalid agreement type: " + agreementStandard.getStandard());
        }
    }

    /**
     * Update the params for docService with
     * values from all the parameter sets of this processing step component.
     * Only the arguments that may be changed for the parameter set type are updated;
     * missing arguments are added.
     * 
     * @param docService DocumentService to update from this processing step component's parameter sets
     */
    public void updateParams(DocumentService docService) {
        // Sets are paired by position, not by name: this component's i-th set updates the
        // service's i-th set, so the service needs at least as many sets in the same order or
        // get() throws IndexOutOfBoundsException. Service sets beyond this component's count are
        // left alone.
        List<ProcessingStepParameterSet> docServiceParamSets = docService.getParameterSets();
        int paramSetIndex = 0;
        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            ProcessingStepParameterSet docServiceParamSet = docServiceParamSets.get(paramSetIndex++);
            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                // The processing step's type, the set type parsed as an int (a non-numeric type
                // throws NumberFormatException) and the argument itself decide whether this
                // argument may be pushed to the service.
                if (ProcessingStepsApi.shouldParamBeUpdated(docService.getProcessingStep().getType(),
                        Integer.parseInt(psParamSet.getType()), psArg)) {
                    // An argument with the same name gets the new value; a missing one is added as
                    // a copy. Example: the source set has A=1 and B=2 and the target set only A=0;
                    // if both are allowed, the target ends with A=1 and a new B=2.
                    ProcessingStepArgument docServiceArg = getPsArgByName(docServiceParamSet, psArg.getName());
                    if (docServiceArg != null) {
                        docServiceArg.setValue(psArg.getValue());
                    }
                    else {
                        docServiceParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
                    }
                }
            }
        }
    }
 
    /**
     * Update the post detection params for partnerDocService with
     * values from all the parameter sets of this processing step component.
     * Only the arguments that may be changed for the parameter set type are updated;
     * missing arguments are added.
     * 
     * @param partnerDocService PartnerDocumentService to update from this processing step component's parameter sets
     */
    public void updateParams(PartnerDocumentService partnerDocService) {
        // Same positional update as the DocumentService overload, but applied to the
        // post-detection sets and judged by the post-detection component's type.
        List<ProcessingStepParameterSet> docServiceParamSets = partnerDocService.getPostDetectionParameterSets();
        int paramSetIndex = 0;
        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            ProcessingStepParameterSet docServiceParamSet = docServiceParamSets.get(paramSetIndex++);
            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                if (ProcessingStepsApi.shouldParamBeUpdated(partnerDocService.getPostDetectionComponent().getType(),
                        Integer.parseInt(psParamSet.getType()), psArg)) {
                    ProcessingStepArgument docServiceArg = getPsArgByName(docServiceParamSet, psArg.getName());
                    if (docServiceArg != null) {
                        docServiceArg.setValue(psArg.getValue());
                    }
                    else {
                        docServiceParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
                    }
                }
            }
        }
    }

    
    /**
     * Update the params for agreement standard with
     * values from all the parameter sets of this processing step component.
     * Only the arguments that may be changed for the parameter set type are updated;
     * missing arguments are added.
     * 
     * @param agreementStandard agreement standard to update from this processing step component's parameter sets
     */
    public void updateParams(AgreementStandard agreementStandard) {
        // An unknown standard gives null and an empty list leaves nothing to pair with, so both
        // cases return quietly here, whereas copyParams throws for an unknown standard.
        List<ProcessingStepParameterSet> agreementParamSets = getAgreementParamSets(agreementStandard);
        if (agreementParamSets == null || agreementParamSets.size() == 0) {
            // can't update if the agreement doesn't have param sets
            return;
        }
        int paramSetIndex = 0;
        for (ProcessingStepParameterSet psParamSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            // Positional pairing as in the other overloads; the agreement must hold at least as
            // many sets as this component.
            ProcessingStepParameterSet agreementParamSet = agreementParamSets.get(paramSetIndex++);
            for (ProcessingStepArgument psArg : psParamSet.getProcessingStepArguments()) {
                // The component type passed is the fixed string "Enveloper", not a value read from
                // the agreement.
                if (ProcessingStepsApi.shouldParamBeUpdated("Enveloper", Integer.parseInt(psParamSet.getType()), psArg)) {
                    ProcessingStepArgument agreementArg = getPsArgByName(agreementParamSet, psArg.getName());
                    if (agreementArg != null) {
                        agreementArg.setValue(psArg.getValue());
                    }
                    else {
                        agreementParamSet.addProcessingStepArgument((ProcessingStepArgument) psArg.copy());
                    }
                }
            }
        }
    }

    // Returns the live list of an XML or INHOUSE agreement, or null for any other standard, which
    // the caller treats as nothing to update.
    private List<ProcessingStepParameterSet> getAgreementParamSets(
            AgreementStandard agreementStandard) {
        List<ProcessingStepParameterSet> agreementParamSets = null;
        if ("XML".equals(agreementStandard.getStandard())) {
            agreementParamSets = ((XMLAgreement) agreementStandard).getParameterSets();
        } else if ("INHOUSE".equals(agreementStandard.getStandard())) {
            agreementParamSets = ((InHouseAgreement) agreementStandard).getParameterSets();
        }
        return agreementParamSets;
    }

    // Linear search by exact name; the first match wins and null means the argument is missing,
    // which the callers answer by adding a copy.
    private ProcessingStepArgument getPsArgByName(
            ProcessingStepParameterSet docServiceParamSet, String psArgName) {
        for (ProcessingStepArgument docServiceArg : docServiceParamSet.getProcessingStepArguments()) {
            if (docServiceArg.getName().equals(psArgName)) {
                return docServiceArg;
            }
        }
        return null;
    }

    /**
     * @return the name of this processing step component
     */
    public String getName() {
        return pcGetname(this);
    }

    /**
     * @param name name of the processing step component user would like to use to identify this component.
     */
    public void setName(String name) {
        pcSetname(this, name);
    }

    /**
     * @return the absolute file path of where the plugin is located.
     */
    public String getAbsoluteFilePath() {
        return pcGetabsoluteFilePath(this);
    }

    /**
     * @param absoluteFilePath absolute file path of where the plugin should be located.
     */
    public void setAbsoluteFilePath(String absoluteFilePath) {
        pcSetabsoluteFilePath(this, absoluteFilePath);
    }

    /**
     * @return type associated with this processing step component.
     */
    public String getType() {
        return pcGettype(this);
    }

    /**
     * @param type type to associate to this processing step component.
     */
    public void setType(String type) {
        pcSettype(this, type);
    }

    /**
     * @see com.elronor.lang.Copyable#copy()
     */
    @Override
    public Object copy() {
        // The constructor already sets name and path; copyInto sets them again and adds type and
        // parameter sets, so jpaId and jpaVersion of the copy stay at their defaults.
        ProcessingStepComponent theCopy = new ProcessingStepComponent(pcGetname(this), pcGetabsoluteFilePath(this));
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the current contents of this ProcessingStepComponent into another instance
     * 
     * @param destination Object of type ProcessingStepComponent to which the values are copied.
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored; a destination that is not a ProcessingStepComponent fails
        // with ClassCastException at the cast below.
        if (destination == null) {
            return;
        }

        ProcessingStepComponent theCopy = (ProcessingStepComponent) destination;

        theCopy.setName(pcGetname(this));
        theCopy.setAbsoluteFilePath(pcGetabsoluteFilePath(this));
        theCopy.setType(pcGettype(this));

        // Only sets that are ProcessingStepComponentParameterSet are copied and other subclasses
        // in the list are skipped; copies are appended to whatever sets the destination already
        // holds, each owned by the destination.
        for (ProcessingStepParameterSet paramSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            if (paramSet instanceof ProcessingStepComponentParameterSet) {
                theCopy.addProcessingStepParameterSet((ProcessingStepComponentParameterSet) paramSet.copy());
            }
        }
    }

    // ======================================================================
    // OpenJPA enhancer methods
    // ======================================================================
    public int pcGetEnhancementContractVersion() {
        // Reports to OpenJPA which enhancement contract this class implements.
        return 2;
    }

    // Used by pcNewInstance and the static registration; it leaves parameterSets null, so list
    // methods on such an instance work only after a StateManager or setParameterSets supplies a
    // list.
    public ProcessingStepComponent() {
    }

    // Resets every managed field to its default when pcNewInstance is asked to clear.
    protected void pcClearFields() {
        this.absoluteFilePath = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.name = null;
        this.parameterSets = null;
        this.type = null;
    }

    // Creates a blank instance bound to sm, optionally cleared, and takes jpaId out of the oid,
    // which must be a LongId or the cast fails.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        ProcessingStepComponent result = new ProcessingStepComponent();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        ProcessingStepComponent result = new ProcessingStepComponent();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Six managed fields, numbered 0 to 5 in the alphabetical order of pcFieldNames, after any
    // inherited fields.
    protected static int pcGetManagedFieldCount() {
        return 6;
    }

    // Subtracting pcInheritedFieldCount gives the local slot; for example, with no inherited
    // fields, absolute index 4 loads parameterSets. Slots below 0 or above 5 throw
    // IllegalArgumentException.
    public void pcReplaceField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch (index) {
        case 0:
            this.absoluteFilePath = this.pcStateManager.replaceStringField(this, pcInheritedFieldCount
                    + index);
            break;
        case 1:
            this.jpaId = this.pcStateManager.replaceLongField(this, pcInheritedFieldCount + index);
            break;
        case 2:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, pcInheritedFieldCount + index);
            // Records that a version was loaded, which pcIsDetached checks even when the loaded
            // version is 0.
            this.pcVersionInit = true;
            break;
        case 3:
            this.name = this.pcStateManager.replaceStringField(this, pcInheritedFieldCount + index);
            break;
        case 4:
            this.parameterSets = (List) this.pcStateManager.replaceObjectField(this, pcInheritedFieldCount + index);
            break;
        case 5:
            this.type = this.pcStateManager.replaceStringField(this, pcInheritedFieldCount + index);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    // Mirror of pcReplaceField: hands the current value of one slot to the StateManager instead of
    // taking a value from it.
    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch (index) {
        case 0:
            this.pcStateManager.providedStringField(this, pcInheritedFieldCount + index, this.absoluteFilePath);
            break;
        case 1:
            this.pcStateManager.providedLongField(this, pcInheritedFieldCount + index, this.jpaId);
            break;
        case 2:
            this.pcStateManager.providedIntField(this, pcInheritedFieldCount + index, this.jpaVersion);
            break;
        case 3:
            this.pcStateManager.providedStringField(this, pcInheritedFieldCount + index, this.name);
            break;
        case 4:
            this.pcStateManager.providedObjectField(this, pcInheritedFieldCount + index, this.parameterSets);
            break;
        case 5:
            this.pcStateManager.providedStringField(this, pcInheritedFieldCount + index, this.type);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    // Copies one slot straight from another instance with no StateManager calls; for slot 4 the
    // list reference is shared, not duplicated.
    protected void pcCopyField(ProcessingStepComponent fromObject, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch (index) {
        case 0:
            this.absoluteFilePath = fromObject.absoluteFilePath;
            break;
        case 1:
            this.jpaId = fromObject.jpaId;
            break;
        case 2:
            this.jpaVersion = fromObject.jpaVersion;
            break;
        case 3:
            this.name = fromObject.name;
            break;
        case 4:
            this.parameterSets = fromObject.parameterSets;
            break;
        case 5:
            this.type = fromObject.type;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Both instances must share the same non-null StateManager; otherwise IllegalArgumentException
    // or IllegalStateException is thrown before any slot is copied.
    public void pcCopyFields(Object fromObject, int[] indices) {
        ProcessingStepComponent other = (ProcessingStepComponent) fromObject;
        if (other.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(other, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }

    // RedefinitionHelper.dirtyCheck runs first so OpenJPA can register changes before isDirty
    // answers.
    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // Unmanaged instances report their own version boxed as an Integer; managed ones defer to the
    // StateManager.
    public Object pcGetVersion() {
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }

    // Synchronized so concurrent replacements happen one at a time; an existing StateManager
    // decides what takes its place, while a null one is simply overwritten.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else
            this.pcStateManager = sm;
    }

    // Always throws InternalException; object ids for this class are built by
    // pcNewObjectIdInstance from jpaId instead.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objID) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objID) {
        throw new InternalException();
    }

    // Slot pcInheritedFieldCount + 1 is jpaId, matching the numbering used by pcReplaceField.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objID) {
        LongId oid = (LongId) objID;
        consumer.storeLongField(pcInheritedFieldCount + 1, oid.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objID) {
        LongId oid = (LongId) objID;
        this.jpaId = oid.getId();
    }

    // Builds a LongId from its string form, so param must be a String.
    public Object pcNewObjectIdInstance(Object param) {
        return new LongId(ProcessingStepComponent.class, (String) param);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(ProcessingStepComponent.class, this.jpaId);
    }

    // Loads a class by name for the lazily filled Class caches below, turning
    // ClassNotFoundException into NoClassDefFoundError.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Pattern shared by all six read helpers: unmanaged instances read the field directly;
    // otherwise accessingField is called first so an unloaded field, such as the lazy
    // parameterSets, is fetched before being returned.
    private static final String pcGetabsoluteFilePath(ProcessingStepComponent sv) {
        if (sv.pcStateManager == null)
            return sv.absoluteFilePath;
        sv.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return sv.absoluteFilePath;
    }

    // Pattern shared by all six write helpers: unmanaged instances assign the field, while managed
    // ones pass the old and new value to the StateManager and leave the write and change tracking
    // to it.
    private static final void pcSetabsoluteFilePath(ProcessingStepComponent sv, String v) {
        if (sv.pcStateManager == null) {
            sv.absoluteFilePath = v;
        } else
            sv.pcStateManager.settingStringField(sv, pcInheritedFieldCount + 0, sv.absoluteFilePath, v, 0);
    }

    private static final long pcGetjpaId(ProcessingStepComponent sv) {
        if (sv.pcStateManager == null)
            return sv.jpaId;
        sv.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return sv.jpaId;
    }

    private static final void pcSetjpaId(ProcessingStepComponent sv, long v) {
        if (sv.pcStateManager == null) {
            sv.jpaId = v;
        } else
            sv.pcStateManager.settingLongField(sv, pcInheritedFieldCount + 1, sv.jpaId, v, 0);
    }

    private static final int pcGetjpaVersion(ProcessingStepComponent sv) {
        if (sv.pcStateManager == null)
            return sv.jpaVersion;
        sv.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return sv.jpaVersion;
    }

    // Unmanaged version writes also set pcVersionInit, keeping pcIsDetached consistent with
    // pcReplaceField.
    private static final void pcSetjpaVersion(ProcessingStepComponent sv, int v) {
        if (sv.pcStateManager == null) {
            sv.jpaVersion = v;
            sv.pcVersionInit = true;
        } else
            sv.pcStateManager.settingIntField(sv, pcInheritedFieldCount + 2, sv.jpaVersion, v, 0);
    }

    private static final String pcGetname(ProcessingStepComponent sv) {
        if (sv.pcStateManager == null)
            return sv.name;
        sv.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return sv.name;
    }

    private static final void pcSetname(ProcessingStepComponent sv, String v) {
        if (sv.pcStateManager == null) {
            sv.name = v;
        } else
            sv.pcStateManager.settingStringField(sv, pcInheritedFieldCount + 3, sv.name, v, 0);
    }

    private static final List pcGetparameterSets(ProcessingStepComponent sv) {
        if (sv.pcStateManager == null)
            return sv.parameterSets;
        sv.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return sv.parameterSets;
    }

    private static final void pcSetparameterSets(ProcessingStepComponent sv, List v) {
        if (sv.pcStateManager == null) {
            sv.parameterSets = v;
        } else
            sv.pcStateManager.settingObjectField(sv, pcInheritedFieldCount + 4, sv.parameterSets, v, 0);
    }

    private static final String pcGettype(ProcessingStepComponent sv) {
        if (sv.pcStateManager == null)
            return sv.type;
        sv.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return sv.type;
    }

    private static final void pcSettype(ProcessingStepComponent sv, String v) {
        if (sv.pcStateManager == null) {
            sv.type = v;
        } else
            sv.pcStateManager.settingStringField(sv, pcInheritedFieldCount + 5, sv.type, v, 0);
    }

    // These are transient, so default serialization skips them; writeExternal and readExternal
    // handle detached state and the StateManager explicitly.
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    private static int pcInheritedFieldCount;
    static Class stringClass;
    static Class listClass;
    static Class componentClass;
    private static Class pcPCSuperclass;
    // Names in slot order; pcFieldTypes and pcFieldFlags must stay aligned with this array and
    // with the switch cases above.
    private static String[] pcFieldNames = { "absoluteFilePath", "jpaId", "jpaVersion", "name", "parameterSets",
            "type" };
    // Class objects for String and List are resolved once and cached in stringClass and listClass.
    private static Class[] pcFieldTypes = {
            stringClass != null ? stringClass : (stringClass = class$("java.lang.String")),
            long.class,
            int.class,
            stringClass != null ? stringClass : (stringClass = class$("java.lang.String")),
            listClass != null ? listClass : (listClass = class$("java.util.List")),
            stringClass != null ? stringClass : (stringClass = class$("java.lang.String")) };
    private static byte[] pcFieldFlags = { 26, 26, 21, 26, 5, 26 };
    private transient Object pcDetachedState;

    // Registers the metadata once the field tables above are initialized.
    static {
        // Runs after the static tables above are set because static initializers execute in
        // textual order; a prototype from the no-arg constructor is registered with them.
        PCRegistry.register(
                componentClass != null ? componentClass
                        : (componentClass = class$("com.elronor.collaboration.messagingprofile.ProcessingStepComponent")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ProcessingStepComponent",
                new ProcessingStepComponent());
    }

    // Three-valued: a StateManager gives a definite answer; otherwise stored detached state other
    // than the DESERIALIZED marker, a nonzero version or an initialized version mean detached, and
    // null means it cannot tell.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (this.jpaVersion != 0)
            return Boolean.TRUE;
        if (this.pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    // Reads in exactly the order writeExternal writes: unmanaged hook, detached state,
    // StateManager, then the six fields in slot order; when a StateManager came back, slot 4 is
    // re-proxied right after the list is read.
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.absoluteFilePath = (String) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.name = (String) in.readObject();
        this.parameterSets = (List) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(4);
        this.type = (String) in.readObject();
    }

    // Empty hook for subclasses to read extra unmanaged state; it must consume what
    // pcWriteUnmanaged writes, in the same order.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    // When a StateManager writes the detached form itself it returns true and nothing more is
    // written. Without one, the detached state and a null placeholder for the StateManager are
    // written so readExternal finds both before the fields.
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(this.absoluteFilePath);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.name);
        out.writeObject(this.parameterSets);
        out.writeObject(this.type);
    }

    // Empty hook for subclasses to write extra unmanaged state ahead of everything else in the
    // stream.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }
}
