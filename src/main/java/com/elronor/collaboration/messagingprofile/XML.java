package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.MessagingExtension;

import java.io.Externalizable;
import java.util.ArrayList;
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
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Contains properties for XML messaging profiles: the identification, the enveloper and the
 * parameter sets of the messaging profile processing steps.
 */
@Entity
@Table(name = "MessagingProfilesXml")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class XML extends MessagingProfile implements PersistenceCapable, Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "XML";

    /**
     * The community name to associate with this messaging profile
     */
    @Column(name = "Community")
    private String community;

    /**
     * The community messaging profile to associate with this messaging profile
     */
    @Column(name = "CommunityMsgProfile")
    private String communityMsgProfile;

    /**
     * Enveloper processing step for the message.
     */
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "EnveloperProcessingStepOID")
    private ProcessingStep enveloper;

    /**
     * Identification with the method used.
     */
    @Column(name = "Identification")
    private String identification;

    /**
     * Parameter sets associated with messaging profile processing steps.
     */
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @ElementDependent(true)
    @JoinColumn(name = "OwningComponentOID")
    private List<ProcessingStepParameterSet> parameterSets;

    /**
     * Is this a test messaging profile or production.
     */
    @Column(name = "TestFlag")
    private boolean testFlag;

    /**
     * Should we use the specific community values.
     */
    @Column(name = "UseSpecifyCommunity")
    private boolean useSpecifyCommunity;

    /**
     * Constructor for new messaging profiles.
     * @param name Name of the component.
     * @param messagingStandard Messaging standard of this component.
     * @param owningMessagingExtension Messaging Extension the component belongs to.
     */
    public XML(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
        parameterSets = new ArrayList<ProcessingStepParameterSet>();
    }

    /**
     * Default constructor.
     */
    public XML() {
    }

    /**
     * The profile is complete once an identification has been set.
     * @return true if the identification is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(pcGetidentification(this));
    }

    /**
     * Builds the routing id from the identification and sets it as the
     * identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { pcGetidentification(this) };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }

    /**
     * Adds a parameter set to this messaging profile.
     * @param messagingProfileParameterSet parameter set to add to the existing parameter sets associated with this messaging profile.
     */
    public void addProcessingStepParameterSet(ProcessingStepParameterSet messagingProfileParameterSet) {
        getParameterSets().add(messagingProfileParameterSet);
        messagingProfileParameterSet.setOwningComponent(this);
    }


    public void setIdentification(String identification) {
        pcSetidentification(this, identification);
    }

    public ProcessingStep getEnveloper() {
        return pcGetenveloper(this);
    }

    public boolean isTestFlag() {
        return pcGettestFlag(this);
    }

    public List<ProcessingStepParameterSet> getParameterSets() {
        return pcGetparameterSets(this);
    }

    public void setParameterSets(List<ProcessingStepParameterSet> parameterSets) {
        pcSetparameterSets(this, parameterSets);
    }

    @Override
    public boolean isUseSpecifyCommunity() {
        return pcGetuseSpecifyCommunity(this);
    }

    @Override
    public String getCommunity() {
        return pcGetcommunity(this);
    }

    public void setCommunity(String community) {
        pcSetcommunity(this, community);
    }

    @Override
    public String getCommunityMsgProfile() {
        return pcGetcommunityMsgProfile(this);
    }

    ////////////////////////////////////////////////////////////////
    // All following methods are generated by an enhancer utility //
    ////////////////////////////////////////////////////////////////

    private static int pcInheritedFieldCount = com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
    private static String[] pcFieldNames = new String[] { "community", "communityMsgProfile", "enveloper", "identification", "parameterSets", "testFlag", "useSpecifyCommunity" };
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    static Class stringClass;
    static Class processingStepClass;
    static Class listClass;
    static Class messagingProfileClass;
    static Class xmlClass;

    /**
     * Looks up java.lang.Class object associated with the given className.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        stringClass = (stringClass == null) ? classForName("java.lang.String") : stringClass;
        processingStepClass = (processingStepClass == null) ? classForName("com.elronor.collaboration.messagingprofile.ProcessingStep") : processingStepClass;
        listClass = (listClass == null) ? classForName("java.util.List") : listClass;
        messagingProfileClass = (messagingProfileClass == null) ? classForName("com.elronor.collaboration.messagingprofile.MessagingProfile") : messagingProfileClass;
        pcPCSuperclass = messagingProfileClass;
        pcFieldTypes = new Class[] { stringClass, stringClass, processingStepClass, stringClass, listClass, Boolean.TYPE, Boolean.TYPE };
        pcFieldFlags = new byte[] { 26, 26, 21, 26, 5, 26, 26 };
        xmlClass = (xmlClass == null) ? classForName("com.elronor.collaboration.messagingprofile.XML") : xmlClass;
        org.apache.openjpa.enhance.PCRegistry.register(xmlClass, pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "XML", new XML());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected void pcClearFields() {
        super.pcClearFields();
        community = null;
        communityMsgProfile = null;
        enveloper = null;
        identification = null;
        parameterSets = null;
        testFlag = false;
        useSpecifyCommunity = false;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
        XML result = new XML();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        XML result = new XML();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 7 + com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            this.community = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 1:
            this.communityMsgProfile = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 2:
            this.enveloper = (ProcessingStep) this.pcStateManager.replaceObjectField(this, fieldIndex);
            return;
        case 3:
            this.identification = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 4:
            this.parameterSets = (List) this.pcStateManager.replaceObjectField(this, fieldIndex);
            return;
        case 5:
            this.testFlag = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 6:
            this.useSpecifyCommunity = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcReplaceField(fieldIndices[i]);
    }

    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            this.pcStateManager.providedStringField(this, fieldIndex, this.community);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, fieldIndex, this.communityMsgProfile);
            return;
        case 2:
            this.pcStateManager.providedObjectField(this, fieldIndex, this.enveloper);
            return;
        case 3:
            this.pcStateManager.providedStringField(this, fieldIndex, this.identification);
            return;
        case 4:
            this.pcStateManager.providedObjectField(this, fieldIndex, this.parameterSets);
            return;
        case 5:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.testFlag);
            return;
        case 6:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useSpecifyCommunity);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(XML obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
        case 0:
            this.community = obj.community;
            return;
        case 1:
            this.communityMsgProfile = obj.communityMsgProfile;
            return;
        case 2:
            this.enveloper = obj.enveloper;
            return;
        case 3:
            this.identification = obj.identification;
            return;
        case 4:
            this.parameterSets = obj.parameterSets;
            return;
        case 5:
            this.testFlag = obj.testFlag;
            return;
        case 6:
            this.useSpecifyCommunity = obj.useSpecifyCommunity;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObject, int[] fieldIndices) {
        XML other = (XML) fromObject;
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcCopyField(other, fieldIndices[i]);
    }

    private static final String pcGetcommunity(XML o) {
        if (o.pcStateManager == null)
            return o.community;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.community;
    }

    private static final void pcSetcommunity(XML o, String val) {
        if (o.pcStateManager == null) {
            o.community = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.community, val, 0);
    }

    private static final String pcGetcommunityMsgProfile(XML o) {
        if (o.pcStateManager == null)
            return o.communityMsgProfile;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.communityMsgProfile;
    }

    private static final void pcSetcommunityMsgProfile(XML o, String val) {
        if (o.pcStateManager == null) {
            o.communityMsgProfile = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 1, o.communityMsgProfile, val, 0);
    }

    private static final ProcessingStep pcGetenveloper(XML o) {
        if (o.pcStateManager == null)
            return o.enveloper;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.enveloper;
    }

    private static final void pcSetenveloper(XML o, ProcessingStep val) {
        if (o.pcStateManager == null) {
            o.enveloper = val;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2, o.enveloper, val, 0);
    }

    private static final String pcGetidentification(XML o) {
        if (o.pcStateManager == null)
            return o.identification;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.identification;
    }

    private static final void pcSetidentification(XML o, String val) {
        if (o.pcStateManager == null) {
            o.identification = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 3, o.identification, val, 0);
    }

    private static final List pcGetparameterSets(XML o) {
        if (o.pcStateManager == null)
            return o.parameterSets;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.parameterSets;
    }

    private static final void pcSetparameterSets(XML o, List val) {
        if (o.pcStateManager == null) {
            o.parameterSets = val;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 4, o.parameterSets, val, 0);
    }

    private static final boolean pcGettestFlag(XML o) {
        if (o.pcStateManager == null)
            return o.testFlag;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return o.testFlag;
    }

    private static final void pcSettestFlag(XML o, boolean val) {
        if (o.pcStateManager == null) {
            o.testFlag = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 5, o.testFlag, val, 0);
    }

    private static final boolean pcGetuseSpecifyCommunity(XML o) {
        if (o.pcStateManager == null)
            return o.useSpecifyCommunity;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return o.useSpecifyCommunity;
    }

    private static final void pcSetuseSpecifyCommunity(XML o, boolean val) {
        if (o.pcStateManager == null) {
            o.useSpecifyCommunity = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 6, o.useSpecifyCommunity, val, 0);
    }

    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
        this.agreementIdentifier = (String) in.readObject();
        this.attributes = (ArrayList) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(1);
        this.defaultMessagingID = in.readBoolean();
        this.documentProfiles = (List) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(3);
        this.documentService = (DocumentService) in.readObject();
        this.enabled = in.readBoolean();
        this.external = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.messagingProfileOutputs = (List) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(9);
        this.messagingStandard = (String) in.readObject();
        this.messagingStandardDescription = (String) in.readObject();
        this.name = (String) in.readObject();
        this.nameLowercased = (String) in.readObject();
        this.owningMessagingExtension = (com.elronor.collaboration.MessagingExtension) in.readObject();
        this.routingId = (String) in.readObject();
        this.type = (String) in.readObject();
        this.useDocumentService = in.readBoolean();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.enveloper = (ProcessingStep) in.readObject();
        this.identification = (String) in.readObject();
        this.parameterSets = (List) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(22);
        this.testFlag = in.readBoolean();
        this.useSpecifyCommunity = in.readBoolean();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(this.agreementIdentifier);
        out.writeObject(this.attributes);
        out.writeBoolean(this.defaultMessagingID);
        out.writeObject(this.documentProfiles);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeBoolean(this.external);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.messagingProfileOutputs);
        out.writeObject(this.messagingStandard);
        out.writeObject(this.messagingStandardDescription);
        out.writeObject(this.name);
        out.writeObject(this.nameLowercased);
        out.writeObject(this.owningMessagingExtension);
        out.writeObject(this.routingId);
        out.writeObject(this.type);
        out.writeBoolean(this.useDocumentService);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.enveloper);
        out.writeObject(this.identification);
        out.writeObject(this.parameterSets);
        out.writeBoolean(this.testFlag);
        out.writeBoolean(this.useSpecifyCommunity);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
