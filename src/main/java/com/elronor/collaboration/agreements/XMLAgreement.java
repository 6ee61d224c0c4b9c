package com.elronor.collaboration.agreements;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.XMLMessagingId;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;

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
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Represents an agreement for use with the XML document standard.
 * 
 * <p>An XMLAgreement object contains some XML specific information required to
 * {@link com.elronor.collaboration.messagingprofile.Channel Channel} processing some
 * {@link com.elronor.collaboration.DocumentEnvelope DocumentEnvelope} objects.  The proper XMLAgreement must be available 
 * during the reception of a document to determine the authenticity of the senders identity, or 
 * the most appropriate Channel to use for outbound processing.
 * 
 * @see Agreement
 * @see com.elronor.collaboration.messagingprofile.Channel
 * @see AgreementStandard
 * @see AgreementsApi
 */
@Entity
@Table(name = "XMLAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class XMLAgreement
    extends AgreementStandard
    implements PersistenceCapable, Externalizable
{
    private static final long serialVersionUID = 3464049740288285213L;

    public static final String STANDARD = "XML";
    /**
     * Matches what Class.toString() returns for this class: "class " followed by the fully
     * qualified name.
     */
    public static final String CLASS_PACKAGE = "class com.elronor.collaboration.agreements.XMLAgreement";

    /**
     * Constructor defaults: both identification flags on, test flag "Yes", test-flag matching off.
     */
    @Column(name = "UseIdentificationSender")
    private boolean useIdentificationSender = true;
    @Column(name = "UseIdentificationReceiver")
    private boolean useIdentificationReceiver = true;
    @Column(name = "TestFlag")
    private String testFlag = "Yes";
    @Column(name = "UseTestFlag")
    private boolean useTestFlag = false;

    /**
     * Only persist cascades here, so removing the agreement leaves the enveloper step in place.
     * Copies made by copyInto share the same step.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "EnveloperProcessingStepOID")
    private ProcessingStep enveloper;

    /**
     * Each set's list position is stored in Sequence and its owner key in OwningComponentOID. Sets
     * are persisted and removed together with the agreement, and because they are dependent, a set
     * dropped from the list is deleted as well.
     */
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @ElementDependent(true)
    @JoinColumn(name = "OwningComponentOID")
    @OrderColumn(name = "Sequence")
    @SuppressWarnings("unchecked")
    private List<ProcessingStepParameterSet> parameterSets = new ArrayList();

    /**
     * Constructs a XMLAgreement with default configuration parameters.
     */
    public XMLAgreement() {
        super();
    }

    /**
     * Constructs a XMLAgreement from the parameters specified in the given Agreement. If any
     * of the parameters are not specified those properties will be defaulted.
     * 
     * @param agreement the Agreement from which this XMLAgreement should be constructed
     */
    public XMLAgreement(Agreement agreement) {
        super(agreement);
    }

    /**
     * Identifies if this party's company name/identifier should be sent as the EDI sender ID.
     * Default is True.
     * 
     * @return boolean representing if the Company's identifier should be used for document
     * sending
     */
    public boolean isUseIdentificationSender() {
        return pcGetuseIdentificationSender(this);
    }

    /**
     * Sets if this party's company name/identifier should be sent as the EDI sender ID.
     * Default is True.
     * 
     * @param use Boolean to denote if the Company's identifier should be used for document
     * sending.
     */
    public void setUseIdentificationSender(boolean use) {
        pcSetuseIdentificationSender(this, use);
    }

    /**
     * Identifies if this party's company name/identifier should be sent as the EDI receiver ID.
     * Default is True.
     * 
     * @return boolean representing if the Company's identifier should be used for document
     * receiving
     */
    public boolean isUseIdentificationReceiver() {
        return pcGetuseIdentificationReceiver(this);
    }

    /**
     * Sets if this party's company name/identifier should be sent as the EDI receiver ID.
     * Default is True.
     * 
     * @param use Boolean to denote if the Company's identifier should be used for document
     * receiving.
     */
    public void setUseIdentificationReceiver(boolean use) {
        pcSetuseIdentificationReceiver(this, use);
    }

    /**
     * Retrieves the XMLMessagingId value assigned to the current LocalParty or a RemoteRoutingId.
     * The value retrieved depends on the specific Agreement the specified routingID retrieved
     * is a part of.  This method is named getIdentification, but a better name would be
     * getXMLMessagingId or getMessagingKey.
     * 
     * @param sender if true, return the PartnerIdentifier that should be used for the sender 
     *         Agreement Party, if false return the PartnerIdentifier that should be used for the Receiver
     *         Agreement Party
     * @return The String representing the XMLMessagingId belonging to the current specified
     * routing ID
     */
    public String getIdentification(boolean sender) {
        return AgreementsApi.getInstance().getPartnerIdentifier(XMLMessagingId.class, "getId", this, sender);
    }

    /**
     * Retrieves the XMLMessagingId value assigned to the current LocalParty or a RemoteRoutingId.
     * The value retrieved depends on the specific Agreement the specified routingID retrieved
     * is a part of.  This method is named getIdentification, but a better name would be
     * getXMLMessagingId or getMessagingKey.
     * 
     * @param agreement the Sender Agreement if this value is to be used as a sender, or
     *        a receiver Agreement if this value is to be used as receiver
     * @param sender if true, return the PartnerIdentifier that should be used for the sender
     *         Agreement Party, if false return the PartnerIdentifier that should be used for the Receiver
     * @return The String representing the XMLMessagingId belonging to the current specified
     * routing ID
     */
    public String getIdentification(Agreement agreement, boolean sender) {
        return AgreementsApi.getInstance().getPartnerIdentifier(agreement, XMLMessagingId.class, "getId", sender);
    }

    /**
     * Retrieves the XMLMessagingId value assigned to the current LocalParty or a RemoteRoutingId.
     * The value retrieved depends on the specific Agreement the specified routingID retrieved
     * is a part of.  This method is named getIdentification, but a better name would be
     * getXMLMessagingId or getMessagingKey.
     * 
     * @param messagingId the remote party's MessagingId that is part of this sender/receiver pair
     * @return The String representing the partner identifier from the other party
     * routing ID
     */
    public String getIdentification(MessagingId messagingId) {
        return AgreementsApi.getInstance().getPartnerIdentifier(messagingId, XMLMessagingId.class, "getId");
    }

    /**
     * Returns whether or not the receiver's test flag indicator value should be compared to the
     * document's test flag indicator value.  If <code>true</code>, documented are only accepted
     * based on their test flag value as well as their organization and partner identification.
     * 
     * @return true if inbound documents must match the test flag found in the Agreement
     */
    public boolean isUseTestFlag() {
        return pcGetuseTestFlag(this);
    }

    /**
     * Sets the flag denoting whether the receiver's test flag indicator value should be compared
     * to the document's test flag.
     * 
     * @param use true if inbound documents must match the test flag found in the Agreement
     */
    public void setUseTestFlag(boolean use) {
        pcSetuseTestFlag(this, use);
    }

    /**
     * Identifies the test flag indicator that an XML document from this Agreement should belong
     * to.
     * 
     * @return String representing if the XML documents are meant to be production or test
     */
    public String getTestFlag() {
        return pcGettestFlag(this);
    }

    /**
     * Defines the value of the test flag to be included with all outbound XML documents, including
     * those sent using this remote party agreement.
     * 
     * @param testFlag String representing if the XML documents are meant to be production or
     *            test
     */
    public void setTestFlag(String testFlag) {
        pcSettestFlag(this, testFlag);
    }

    /**
     * Retrieves the ProcessingStep to be used as an enveloper by the Agreement's Channel.
     * 
     * @return the ProcessingStep to be used by the Channel as an enveloper
     */
    public ProcessingStep getEnveloper() {
        return pcGetenveloper(this);
    }

    /**
     * Sets the ProcessingStep to be used an an enveloper by the Agreement's Channel.
     * 
     * @param enveloper the ProcessingStep to be used by the Channel as an enveloper
     */
    public void setEnveloper(ProcessingStep enveloper) {
        pcSetenveloper(this, enveloper);
    }

    /**
     * Retrieves the ProcessingStepParameterSets of this agreement. <br>
     * <b>Note:</b> Do not use this method to add parameters. Instead, use the
     * addProcessingStepParameterSet method. The returned list is not a copy. Adding objects to the
     * returned list will not cause them to be linked to this object. It will, however, make them
     * members of this JPA transaction.
     * 
     * @return List containing the Agreement's ProcessingStepParameterSets
     */
    public List<ProcessingStepParameterSet> getParameterSets() {
        // Returns the live list, not a copy. With a state manager attached, reading it may load
        // the sets lazily.
        return pcGetparameterSets(this);
    }

    /**
     * A method to set ProcessingStepParameterSets on this agreement. <br>
     * <b>Note:</b> Do not use this method to add parameters. Instead, use the
     * addProcessingStepParameterSet method.
     * 
     * @param parameterSets the list of ProcessingStepParameterSet
     */
    public void setParameterSets(List<ProcessingStepParameterSet> parameterSets) {
        pcSetparameterSets(this, parameterSets);
    }

    /**
     * Convenience method used to add a ProcessingStepParameterSet to this agreement. A reference to
     * the owning agreement is set on the ProcessingStepParameterSet that was added. So, objects
     * added to this agreement using this method are effectively "owned" by this agreement.
     * 
     * @param agreementParameterSet A ProcessingStepParameterSet to add.
     */
    public void addProcessingStepParameterSet(ProcessingStepParameterSet agreementParameterSet) {
        // The list position becomes the set's Sequence value. A null argument is appended to the
        // list before setOwningComponent throws NullPointerException.
        pcGetparameterSets(this).add(agreementParameterSet);
        agreementParameterSet.setOwningComponent(this);
    }

    /**
     * Ensures that all parameter sets on this agreement are removed.
     */
    public void clearParameterSets() {
        // Sets are taken out through the iterator because removing them from the list directly
        // inside this loop would throw ConcurrentModificationException. Each set is unlinked from
        // the list before its own remove is called.
        Iterator<ProcessingStepParameterSet> iter = pcGetparameterSets(this).iterator();
        while (iter.hasNext()) {
            ProcessingStepParameterSet paramSet = iter.next();
            iter.remove();
            paramSet.remove();
        }
    }

    /**
     * Returns a copy of this object.
     */
    public Object copy() {
        // The new instance starts with the constructor defaults and an empty parameter list before
        // copyInto overwrites them.
        XMLAgreement theCopy = new XMLAgreement();
        this.copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the state of this object into the specified destination object.
     * The copy must be of the same type as this object.
     * @param destination
     */
    public void copyInto(Object destination) {
        // A null destination is ignored. A destination that is not an XMLAgreement throws
        // ClassCastException, but only after the superclass state has already been copied into it.
        if (destination == null) {
            return;
        }
        super.copyInto(destination);
        XMLAgreement theCopy = (XMLAgreement) destination;
        pcSetuseIdentificationSender(theCopy, pcGetuseIdentificationSender(this));
        pcSetuseIdentificationReceiver(theCopy, pcGetuseIdentificationReceiver(this));
        pcSetuseTestFlag(theCopy, pcGetuseTestFlag(this));
        // The enveloper is shared by reference, while each parameter set is copied and appended,
        // so sets already on the destination stay.
        pcSetenveloper(theCopy, pcGetenveloper(this));
        pcSettestFlag(theCopy, pcGettestFlag(this));
        for (ProcessingStepParameterSet pSet : (List<ProcessingStepParameterSet>) pcGetparameterSets(this)) {
            pcGetparameterSets(theCopy).add((ProcessingStepParameterSet) pSet.copy());
        }
    }

    /**
     * Compute the hashcode of the Routing Id portion of this object.
     * The ROuting ID portion is the portion of the parent class's Routing ID associated with
     * the parts of the Agreement that make it unique.  This is something like the classname
     * or the code used to make the agrement unique in a Community.  (Not including Organization,
     * and Partner Routing Id values.) 
     * @return The hash code to use for this object.
     */
    public int getIdentificationHashCode() {
        // Only the identification and test-flag settings are hashed. The enveloper, the parameter
        // sets and the inherited fields are left out.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(pcGetuseIdentificationSender(this));
        builder.append(pcGetuseIdentificationReceiver(this));
        builder.append(pcGetuseTestFlag(this));
        builder.append(pcGettestFlag(this));

        return builder.toHashCode();
    }

    /**
     * Only the enveloper's name is hashed, and a missing enveloper contributes 0. Two agreements
     * whose enveloper names match hash the same whatever else differs.
     */
    public int computeEnvelopingHashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(pcGetenveloper(this) == null ? Integer.valueOf(0) : pcGetenveloper(this).getName());

        return builder.toHashCode();
    }

    /** Used to implement OpenJPA interface. */
    static Class class$java$lang$String;
    static Class class$java$util$List;
    static Class class$com$elronor$collaboration$agreements$AgreementStandard;
    static Class class$com$elronor$collaboration$messagingprofile$ProcessingStep;
    static Class class$com$elronor$collaboration$agreements$XMLAgreement;

    /**
     * Names are in alphabetical order, and that order fixes each field's local index, from
     * enveloper at 0 to useTestFlag at 5. pcFieldTypes, pcFieldFlags, the switch cases and the
     * offsets in the pcGet/pcSet helpers all use the same positions and must be kept in step.
     */
    private static final String[] pcFieldNames = {
        "enveloper",
        "parameterSets",
        "testFlag",
        "useIdentificationReceiver",
        "useIdentificationSender",
        "useTestFlag"
    };
    /**
     * Each class$ field stays null until its first lookup through classForName and then caches the
     * Class. Those fields are declared above this initializer, so they already exist when it reads
     * them.
     */
    private static final Class[] pcFieldTypes = {
        (class$com$elronor$collaboration$messagingprofile$ProcessingStep != null) ? 
            class$com$elronor$collaboration$messagingprofile$ProcessingStep 
            : (class$com$elronor$collaboration$messagingprofile$ProcessingStep = 
                classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")),
        (class$java$util$List != null) ? 
            class$java$util$List : (class$java$util$List = classForName("java.util.List")),
        (class$java$lang$String != null) ? 
            class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")),
        Boolean.TYPE,
        Boolean.TYPE,
        Boolean.TYPE
    };
    /**
     * One entry per name in pcFieldNames, in the same order.
     */
    private static final byte[] pcFieldFlags = {
        21, // enveloper
        5, // parameterSets
        26, // testFlag
        26, // useIdentificationReceiver
        26, // useIdentificationSender
        26  // useTestFlag
    };

    private static final Class pcPCSuperclass = 
        (class$com$elronor$collaboration$agreements$AgreementStandard != null)
        ? class$com$elronor$collaboration$agreements$AgreementStandard
        : (class$com$elronor$collaboration$agreements$AgreementStandard = classForName("com.elronor.collaboration.agreements.AgreementStandard"));

    protected transient boolean pcVersionInit;

    /**
     * Own fields are numbered after the superclass's. An absolute index minus this count gives the
     * local index: with twelve inherited fields, 13 - 12 = 1 is parameterSets.
     */
    private static int pcInheritedFieldCount =
        AgreementStandard.pcGetManagedFieldCount();

    static {
        // Runs after every static field above has been initialized. Registering any earlier would
        // pass null arrays. It also builds one instance, so the constructor and the field defaults
        // run during class initialization.
        pcRegister();
    }

    /** Used to implement OpenJPA interface. */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /** 
     * Used to implement OpenJPA interface.
     * @param className The class whose instance should be returned.
     * @exception NoClassDefFoundError
     */
    static Class classForName(String className) {
      // Turns the checked ClassNotFoundException into an Error so that this method can be called
      // from static field initializers.
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
      }
    }

    /** Used to implement OpenJPA interface. */
    static void pcRegister() {
        // Registers the names, types and flags together with a template instance built with the
        // constructor defaults.
        PCRegistry.register(
                (class$com$elronor$collaboration$agreements$XMLAgreement != null)
                 ? class$com$elronor$collaboration$agreements$XMLAgreement
                 : (class$com$elronor$collaboration$agreements$XMLAgreement = 
                     classForName("com.elronor.collaboration.agreements.XMLAgreement")),
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags, 
                pcPCSuperclass,
                "XMLAgreement",
                new XMLAgreement()
            );
    }
    
    /**
     * Resets to the type's zero values, not to the constructor defaults (true, true, "Yes"). A
     * cleared instance holds nothing until the state manager fills it.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        enveloper = null;
        parameterSets = null;
        testFlag = null;
        useIdentificationReceiver = false;
        useIdentificationSender = false;
        useTestFlag = false;
    }
    /**
     * The constructor applies the defaults first, and clear=true then wipes them. The state
     * manager is attached before the key fields are copied from oid.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        XMLAgreement result = new XMLAgreement();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        XMLAgreement result = new XMLAgreement();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }
    
    /**
     * 6 is the length of pcFieldNames and must change with it.
     */
    protected static int pcGetManagedFieldCount() {
        return 6 + AgreementStandard.pcGetManagedFieldCount();
    }

    /** Method used to implement OpenJPA interface. */
    public void pcReplaceField(int index) {
        // A negative local index belongs to a superclass field and is handed up. A local index
        // past 5 throws IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                this.enveloper = (ProcessingStep) this.pcStateManager.replaceObjectField(this, index);
                return;
            case 1:
                this.parameterSets = (List) this.pcStateManager.replaceObjectField(this, index);
                return;
            case 2:
                this.testFlag = this.pcStateManager.replaceStringField(this, index);
                return;
            case 3:
                this.useIdentificationReceiver = this.pcStateManager.replaceBooleanField(this, index);
                return;
            case 4:
                this.useIdentificationSender = this.pcStateManager.replaceBooleanField(this, index);
                return;
            case 5:
                this.useTestFlag = this.pcStateManager.replaceBooleanField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }

    /** Used to implement OpenJPA interface */
    public void pcReplaceFields(int[] indexes) {
        // Indexes are handled in array order. An unknown index throws partway through, and the
        // fields before it have already been replaced.
        for (int i = 0; i < indexes.length; i++) {
            this.pcReplaceField(indexes[i]);
        }
    }
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                this.pcStateManager.providedObjectField(this, index, this.enveloper);
                return;
            case 1:
                this.pcStateManager.providedObjectField(this, index, this.parameterSets);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, index, this.testFlag);
                return;
            case 3:
                this.pcStateManager.providedBooleanField(this, index, this.useIdentificationReceiver);
                return;
            case 4:
                this.pcStateManager.providedBooleanField(this, index, this.useIdentificationSender);
                return;
            case 5:
                this.pcStateManager.providedBooleanField(this, index, this.useTestFlag);
                return;
        }
        throw new IllegalArgumentException();
    }
    public void pcProvideFields(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            this.pcProvideField(indexes[i]);
        }
    }

    protected void pcCopyField(XMLAgreement copy, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(copy, index);
            return;
        }
        switch (i) {
            case 0:
                this.enveloper = copy.enveloper;
                return;
            case 1:
                this.parameterSets = copy.parameterSets;
                return;
            case 2:
                this.testFlag = copy.testFlag;
                return;
            case 3:
                this.useIdentificationReceiver = copy.useIdentificationReceiver;
                return;
            case 4:
                this.useIdentificationSender = copy.useIdentificationSender;
                return;
            case 5:
                this.useTestFlag = copy.useTestFlag;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }
    public void pcCopyFields(Object fromObject, int[] indexes) {
        XMLAgreement sm = (XMLAgreement) fromObject;
        
        // Copying between instances is only allowed when both share one state manager, and never
        // without one.
        if (sm.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indexes.length; i++) {
            this.pcCopyField(sm, indexes[i]);
        }
    }

    /**
     * With no state manager (a new or detached instance) the field is read directly. Otherwise
     * accessingField lets the state manager load the lazily fetched value before it is returned.
     * The other getters below follow the same pattern.
     */
    private static final ProcessingStep pcGetenveloper(XMLAgreement sm) {
        if (sm.pcStateManager == null) {
            return sm.enveloper;
        }

        sm.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return sm.enveloper;
    }

    /**
     * Through the state manager the change is recorded for the next flush. A detached instance
     * just assigns the field.
     */
    private static final void pcSetenveloper(XMLAgreement sm, ProcessingStep val) {
        if (sm.pcStateManager == null) {
            sm.enveloper = val;
            return;
        }
        sm.pcStateManager.settingObjectField(sm, pcInheritedFieldCount + 0,
            sm.enveloper, val, 0);
    }

    private static final List pcGetparameterSets(XMLAgreement sm) {
        if (sm.pcStateManager == null) {
            return sm.parameterSets;
        }

        sm.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return sm.parameterSets;
    }

    private static final void pcSetparameterSets(XMLAgreement sm, List val) {
        if (sm.pcStateManager == null) {
            sm.parameterSets = val;
            return;
        }
        sm.pcStateManager.settingObjectField(sm, pcInheritedFieldCount + 1,
            sm.parameterSets, val, 0);
    }

    private static final String pcGettestFlag(XMLAgreement sm) {
        if (sm.pcStateManager == null) {
            return sm.testFlag;
        }

        sm.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return sm.testFlag;
    }

    private static final void pcSettestFlag(XMLAgreement sm, String val) {
        if (sm.pcStateManager == null) {
            sm.testFlag = val;
            return;
        }
        sm.pcStateManager.settingStringField(sm, pcInheritedFieldCount + 2,
            sm.testFlag, val, 0);
    }

    private static final boolean pcGetuseIdentificationReceiver(XMLAgreement
        sm) {
        
        if (sm.pcStateManager == null) {
            return sm.useIdentificationReceiver;
        }

        sm.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return sm.useIdentificationReceiver;
    }

    private static final void pcSetuseIdentificationReceiver(XMLAgreement sm, 
            boolean val) {
        
        if (sm.pcStateManager == null) {
            sm.useIdentificationReceiver = val;
            return;
        }
        sm.pcStateManager.settingBooleanField(sm, pcInheritedFieldCount + 3,
            sm.useIdentificationReceiver, val, 0);
    }

    private static final boolean pcGetuseIdentificationSender(XMLAgreement sm) {
        
        if (sm.pcStateManager == null) {
            return sm.useIdentificationSender;
        }

        sm.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return sm.useIdentificationSender;
    }

    private static final void pcSetuseIdentificationSender(XMLAgreement sm, boolean val) {
        
        if (sm.pcStateManager == null) {
            sm.useIdentificationSender = val;
            return;
        }
        sm.pcStateManager.settingBooleanField(sm, pcInheritedFieldCount + 4,
            sm.useIdentificationSender, val, 0);
    }

    private static final boolean pcGetuseTestFlag(XMLAgreement sm) {
        
        if (sm.pcStateManager == null) {
            return sm.useTestFlag;
        }

        sm.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return sm.useTestFlag;
    }

    private static final void pcSetuseTestFlag(XMLAgreement sm, boolean val) {
        
        if (sm.pcStateManager == null) {
            sm.useTestFlag = val;
            return;
        }
        sm.pcStateManager.settingBooleanField(sm, pcInheritedFieldCount + 5,
            sm.useTestFlag, val, 0);
    }

    /**
     * Reads in exactly the order writeExternal writes: detached state, state manager, the
     * inherited fields in alphabetical order, then this class's fields in alphabetical order. Any
     * field that is added or moved must change both methods the same way, or existing streams will
     * be misread.
     */
    public void readExternal(ObjectInput in)
        throws IOException,
            ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState (in.readObject());
        pcReplaceStateManager ( (StateManager) in.readObject());
        community = (LocalParty) in.readObject();
        communityRoutingId = (RoutingId) in.readObject();
        documentAgreements = (List) in.readObject();
        // The argument is the absolute index of the list field just read. In this read order
        // documentAgreements is field 2, groupingAgreements is field 4, and parameterSets is field
        // 13 (twelve inherited fields, enveloper at 12). Adding an inherited field shifts all
        // three numbers.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(2);
        }
        documentService = (DocumentService) in.readObject();
        groupingAgreements = (List) in.readObject();
        // Field 4 is groupingAgreements in the same read order.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(4);
        }
        isComplete = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = (String) in.readObject();
        owningAgreement = (Agreement) in.readObject();
        standard = (String) in.readObject();
        useDocumentService = in.readBoolean();
        enveloper = (ProcessingStep) in.readObject();
        parameterSets = (List) in.readObject();
        // Field 13 is parameterSets: 12 inherited fields plus local index 1.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(13);
        }
        testFlag = (String) in.readObject();
        useIdentificationReceiver = in.readBoolean();
        useIdentificationSender = in.readBoolean();
        useTestFlag = in.readBoolean();
    }

    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException,
            ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException {
        pcWriteUnmanaged(out);
        // With no state manager, the detached state and a null state manager are still written.
        // This way readExternal always finds two objects ahead of the field values.
        if (this.pcStateManager == null) {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        } else {
            // When the state manager reports that it wrote the detached form itself, the remaining
            // fields must not be written again, so the method stops here.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        }
        out.writeObject(community);
        out.writeObject(communityRoutingId);
        out.writeObject(documentAgreements);
        out.writeObject(documentService);
        out.writeObject(groupingAgreements);
        out.writeBoolean(isComplete);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(name);
        out.writeObject(owningAgreement);
        out.writeObject(standard);
        out.writeBoolean(useDocumentService);
        out.writeObject(enveloper);
        out.writeObject(parameterSets);
        out.writeObject(testFlag);
        out.writeBoolean(useIdentificationReceiver);
        out.writeBoolean(useIdentificationSender);
        out.writeBoolean(useTestFlag);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
