package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.MessagingExtension;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Contains properties for TRADACOMS messaging profiles.
 */
@Entity
@Table(name = "MessagingProfilesTradacoms")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Tradacoms extends MessagingProfile implements PersistenceCapable, Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "TRADACOMS";

    /**
     * Application reference.
     */
    @Column(name = "ApplicationRef")
    private String applicationRef;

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
     * Transmission reference used when sending.
     */
    @Column(name = "SenderTransmissionRef")
    private String senderTransmissionRef;

    /**
     * Syntax rules identifier.
     */
    @Column(name = "SyntaxRuleId")
    private String syntaxRuleId;

    /**
     * Syntax rules version.
     */
    @Column(name = "SyntaxRuleVersion")
    private String syntaxRuleVersion;

    /**
     * Transmission code (STX sender or recipient code).
     */
    @Column(name = "TransmissionCode")
    private String transmissionCode;

    /**
     * Transmission name (STX sender or recipient name).
     */
    @Column(name = "TransmissionName")
    private String transmissionName;

    /**
     * Transmission priority code.
     */
    @Column(name = "TransmissionPriorityCode")
    private String transmissionPriorityCode;

    /**
     * Transmission reference of the partner.
     */
    @Column(name = "TransmissionRef")
    private String transmissionRef;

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
    public Tradacoms(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
    }

    /**
     * Default constructor.
     */
    public Tradacoms() {
    }

    /**
     * The profile is complete once a transmission code has been set.
     * @return true if the transmission code is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(pcGettransmissionCode(this));
    }

    /**
     * Builds the routing id from the transmission code, name and reference and the application
     * reference, in the order of TradacomsMessagingProfileRoutingId, and sets it as the
     * identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { pcGettransmissionCode(this), pcGettransmissionName(this), pcGettransmissionRef(this),
                pcGetapplicationRef(this) };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }


    public void setTransmissionCode(String transmissionCode) {
        pcSettransmissionCode(this, transmissionCode);
    }

    public void setTransmissionName(String transmissionName) {
        pcSettransmissionName(this, transmissionName);
    }

    public String getTransmissionRef() {
        return pcGettransmissionRef(this);
    }

    public void setTransmissionRef(String transmissionRef) {
        pcSettransmissionRef(this, transmissionRef);
    }

    public String getSenderTransmissionRef() {
        return pcGetsenderTransmissionRef(this);
    }

    public String getApplicationRef() {
        return pcGetapplicationRef(this);
    }

    public void setApplicationRef(String applicationRef) {
        pcSetapplicationRef(this, applicationRef);
    }

    public String getSyntaxRuleId() {
        return pcGetsyntaxRuleId(this);
    }

    public String getSyntaxRuleVersion() {
        return pcGetsyntaxRuleVersion(this);
    }

    public String getTransmissionPriorityCode() {
        return pcGettransmissionPriorityCode(this);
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
    private static String[] pcFieldNames = new String[] { "applicationRef", "community", "communityMsgProfile", "senderTransmissionRef", "syntaxRuleId", "syntaxRuleVersion", "transmissionCode", "transmissionName", "transmissionPriorityCode", "transmissionRef", "useSpecifyCommunity" };
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    static Class stringClass;
    static Class messagingProfileClass;
    static Class tradacomsClass;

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
        messagingProfileClass = (messagingProfileClass == null) ? classForName("com.elronor.collaboration.messagingprofile.MessagingProfile") : messagingProfileClass;
        pcPCSuperclass = messagingProfileClass;
        pcFieldTypes = new Class[] { stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE };
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
        tradacomsClass = (tradacomsClass == null) ? classForName("com.elronor.collaboration.messagingprofile.Tradacoms") : tradacomsClass;
        org.apache.openjpa.enhance.PCRegistry.register(tradacomsClass, pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "Tradacoms", new Tradacoms());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected void pcClearFields() {
        super.pcClearFields();
        applicationRef = null;
        community = null;
        communityMsgProfile = null;
        senderTransmissionRef = null;
        syntaxRuleId = null;
        syntaxRuleVersion = null;
        transmissionCode = null;
        transmissionName = null;
        transmissionPriorityCode = null;
        transmissionRef = null;
        useSpecifyCommunity = false;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
        Tradacoms result = new Tradacoms();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        Tradacoms result = new Tradacoms();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 11 + com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            this.applicationRef = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 1:
            this.community = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 2:
            this.communityMsgProfile = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 3:
            this.senderTransmissionRef = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 4:
            this.syntaxRuleId = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 5:
            this.syntaxRuleVersion = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 6:
            this.transmissionCode = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 7:
            this.transmissionName = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 8:
            this.transmissionPriorityCode = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 9:
            this.transmissionRef = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 10:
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
            this.pcStateManager.providedStringField(this, fieldIndex, this.applicationRef);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, fieldIndex, this.community);
            return;
        case 2:
            this.pcStateManager.providedStringField(this, fieldIndex, this.communityMsgProfile);
            return;
        case 3:
            this.pcStateManager.providedStringField(this, fieldIndex, this.senderTransmissionRef);
            return;
        case 4:
            this.pcStateManager.providedStringField(this, fieldIndex, this.syntaxRuleId);
            return;
        case 5:
            this.pcStateManager.providedStringField(this, fieldIndex, this.syntaxRuleVersion);
            return;
        case 6:
            this.pcStateManager.providedStringField(this, fieldIndex, this.transmissionCode);
            return;
        case 7:
            this.pcStateManager.providedStringField(this, fieldIndex, this.transmissionName);
            return;
        case 8:
            this.pcStateManager.providedStringField(this, fieldIndex, this.transmissionPriorityCode);
            return;
        case 9:
            this.pcStateManager.providedStringField(this, fieldIndex, this.transmissionRef);
            return;
        case 10:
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

    protected void pcCopyField(Tradacoms obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
        case 0:
            this.applicationRef = obj.applicationRef;
            return;
        case 1:
            this.community = obj.community;
            return;
        case 2:
            this.communityMsgProfile = obj.communityMsgProfile;
            return;
        case 3:
            this.senderTransmissionRef = obj.senderTransmissionRef;
            return;
        case 4:
            this.syntaxRuleId = obj.syntaxRuleId;
            return;
        case 5:
            this.syntaxRuleVersion = obj.syntaxRuleVersion;
            return;
        case 6:
            this.transmissionCode = obj.transmissionCode;
            return;
        case 7:
            this.transmissionName = obj.transmissionName;
            return;
        case 8:
            this.transmissionPriorityCode = obj.transmissionPriorityCode;
            return;
        case 9:
            this.transmissionRef = obj.transmissionRef;
            return;
        case 10:
            this.useSpecifyCommunity = obj.useSpecifyCommunity;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObject, int[] fieldIndices) {
        Tradacoms other = (Tradacoms) fromObject;
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcCopyField(other, fieldIndices[i]);
    }

    private static final String pcGetapplicationRef(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.applicationRef;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.applicationRef;
    }

    private static final void pcSetapplicationRef(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.applicationRef = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.applicationRef, val, 0);
    }

    private static final String pcGetcommunity(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.community;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.community;
    }

    private static final void pcSetcommunity(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.community = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 1, o.community, val, 0);
    }

    private static final String pcGetcommunityMsgProfile(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.communityMsgProfile;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.communityMsgProfile;
    }

    private static final void pcSetcommunityMsgProfile(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.communityMsgProfile = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.communityMsgProfile, val, 0);
    }

    private static final String pcGetsenderTransmissionRef(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.senderTransmissionRef;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.senderTransmissionRef;
    }

    private static final void pcSetsenderTransmissionRef(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.senderTransmissionRef = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 3, o.senderTransmissionRef, val, 0);
    }

    private static final String pcGetsyntaxRuleId(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.syntaxRuleId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.syntaxRuleId;
    }

    private static final void pcSetsyntaxRuleId(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.syntaxRuleId = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 4, o.syntaxRuleId, val, 0);
    }

    private static final String pcGetsyntaxRuleVersion(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.syntaxRuleVersion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return o.syntaxRuleVersion;
    }

    private static final void pcSetsyntaxRuleVersion(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.syntaxRuleVersion = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 5, o.syntaxRuleVersion, val, 0);
    }

    private static final String pcGettransmissionCode(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.transmissionCode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return o.transmissionCode;
    }

    private static final void pcSettransmissionCode(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.transmissionCode = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.transmissionCode, val, 0);
    }

    private static final String pcGettransmissionName(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.transmissionName;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return o.transmissionName;
    }

    private static final void pcSettransmissionName(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.transmissionName = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 7, o.transmissionName, val, 0);
    }

    private static final String pcGettransmissionPriorityCode(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.transmissionPriorityCode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return o.transmissionPriorityCode;
    }

    private static final void pcSettransmissionPriorityCode(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.transmissionPriorityCode = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 8, o.transmissionPriorityCode, val, 0);
    }

    private static final String pcGettransmissionRef(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.transmissionRef;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return o.transmissionRef;
    }

    private static final void pcSettransmissionRef(Tradacoms o, String val) {
        if (o.pcStateManager == null) {
            o.transmissionRef = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 9, o.transmissionRef, val, 0);
    }

    private static final boolean pcGetuseSpecifyCommunity(Tradacoms o) {
        if (o.pcStateManager == null)
            return o.useSpecifyCommunity;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return o.useSpecifyCommunity;
    }

    private static final void pcSetuseSpecifyCommunity(Tradacoms o, boolean val) {
        if (o.pcStateManager == null) {
            o.useSpecifyCommunity = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 10, o.useSpecifyCommunity, val, 0);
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
        this.applicationRef = (String) in.readObject();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.senderTransmissionRef = (String) in.readObject();
        this.syntaxRuleId = (String) in.readObject();
        this.syntaxRuleVersion = (String) in.readObject();
        this.transmissionCode = (String) in.readObject();
        this.transmissionName = (String) in.readObject();
        this.transmissionPriorityCode = (String) in.readObject();
        this.transmissionRef = (String) in.readObject();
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
        out.writeObject(this.applicationRef);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.senderTransmissionRef);
        out.writeObject(this.syntaxRuleId);
        out.writeObject(this.syntaxRuleVersion);
        out.writeObject(this.transmissionCode);
        out.writeObject(this.transmissionName);
        out.writeObject(this.transmissionPriorityCode);
        out.writeObject(this.transmissionRef);
        out.writeBoolean(this.useSpecifyCommunity);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
