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
 * Contains properties for IDOC messaging profiles.
 */
@Entity
@Table(name = "MessagingProfilesIdoc")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Idoc extends MessagingProfile implements PersistenceCapable, Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "IDOC";

    /**
     * Client.
     */
    @Column(name = "Client")
    private String client;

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
     * EDI standard flag.
     */
    @Column(name = "EdiStandardFlag")
    private String ediStandardFlag;

    /**
     * EDI version.
     */
    @Column(name = "EdiVersion")
    private String ediVersion;

    /**
     * Partner number.
     */
    @Column(name = "PartnerNumber")
    private String partnerNumber;

    /**
     * Partner port.
     */
    @Column(name = "PartnerPort")
    private String partnerPort;

    /**
     * Partner type.
     */
    @Column(name = "PartnerType")
    private String partnerType;

    /**
     * Whether this is a test profile.
     */
    @Column(name = "TestIndicator")
    private boolean testIndicator;

    /**
     * Whether the client is used.
     */
    @Column(name = "UseClient")
    private boolean useClient;

    /**
     * Whether the EDI standard flag is used.
     */
    @Column(name = "UseEdiStandardFlag")
    private boolean useEdiStandardFlag;

    /**
     * Whether the EDI version is used.
     */
    @Column(name = "UseEdiVersion")
    private boolean useEdiVersion;

    /**
     * Should we use the specific community values.
     */
    @Column(name = "UseSpecifyCommunity")
    private boolean useSpecifyCommunity;

    /**
     * Whether the test indicator is used.
     */
    @Column(name = "UseTestIndicator")
    private boolean useTestIndicator;

    /**
     * Constructor for new messaging profiles.
     * @param name Name of the component.
     * @param messagingStandard Messaging standard of this component.
     * @param owningMessagingExtension Messaging Extension the component belongs to.
     */
    public Idoc(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
    }

    /**
     * Default constructor.
     */
    public Idoc() {
    }

    /**
     * The profile is complete once a partner number has been set.
     * @return true if the partner number is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(pcGetpartnerNumber(this));
    }

    /**
     * Builds the routing id from the partner number, port and type, in the order of
     * IdocMessagingProfileRoutingId, and sets it as the identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { pcGetpartnerNumber(this), pcGetpartnerPort(this), pcGetpartnerType(this) };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }


    public void setPartnerNumber(String partnerNumber) {
        pcSetpartnerNumber(this, partnerNumber);
    }

    public void setPartnerPort(String partnerPort) {
        pcSetpartnerPort(this, partnerPort);
    }

    public void setPartnerType(String partnerType) {
        pcSetpartnerType(this, partnerType);
    }

    public String getEdiVersion() {
        return pcGetediVersion(this);
    }

    public boolean isUseEdiVersion() {
        return pcGetuseEdiVersion(this);
    }

    public String getEdiStandardFlag() {
        return pcGetediStandardFlag(this);
    }

    public boolean isUseEdiStandardFlag() {
        return pcGetuseEdiStandardFlag(this);
    }

    public String getClient() {
        return pcGetclient(this);
    }

    public boolean isUseClient() {
        return pcGetuseClient(this);
    }

    public boolean isTestIndicator() {
        return pcGettestIndicator(this);
    }

    public boolean isUseTestIndicator() {
        return pcGetuseTestIndicator(this);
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
    private static String[] pcFieldNames = new String[] { "client", "community", "communityMsgProfile", "ediStandardFlag", "ediVersion", "partnerNumber", "partnerPort", "partnerType", "testIndicator", "useClient", "useEdiStandardFlag", "useEdiVersion", "useSpecifyCommunity", "useTestIndicator" };
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    static Class stringClass;
    static Class messagingProfileClass;
    static Class idocClass;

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
        pcFieldTypes = new Class[] { stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE };
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
        idocClass = (idocClass == null) ? classForName("com.elronor.collaboration.messagingprofile.Idoc") : idocClass;
        org.apache.openjpa.enhance.PCRegistry.register(idocClass, pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "Idoc", new Idoc());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected void pcClearFields() {
        super.pcClearFields();
        client = null;
        community = null;
        communityMsgProfile = null;
        ediStandardFlag = null;
        ediVersion = null;
        partnerNumber = null;
        partnerPort = null;
        partnerType = null;
        testIndicator = false;
        useClient = false;
        useEdiStandardFlag = false;
        useEdiVersion = false;
        useSpecifyCommunity = false;
        useTestIndicator = false;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
        Idoc result = new Idoc();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        Idoc result = new Idoc();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 14 + com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            this.client = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 1:
            this.community = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 2:
            this.communityMsgProfile = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 3:
            this.ediStandardFlag = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 4:
            this.ediVersion = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 5:
            this.partnerNumber = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 6:
            this.partnerPort = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 7:
            this.partnerType = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 8:
            this.testIndicator = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 9:
            this.useClient = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 10:
            this.useEdiStandardFlag = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 11:
            this.useEdiVersion = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 12:
            this.useSpecifyCommunity = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 13:
            this.useTestIndicator = this.pcStateManager.replaceBooleanField(this, fieldIndex);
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
            this.pcStateManager.providedStringField(this, fieldIndex, this.client);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, fieldIndex, this.community);
            return;
        case 2:
            this.pcStateManager.providedStringField(this, fieldIndex, this.communityMsgProfile);
            return;
        case 3:
            this.pcStateManager.providedStringField(this, fieldIndex, this.ediStandardFlag);
            return;
        case 4:
            this.pcStateManager.providedStringField(this, fieldIndex, this.ediVersion);
            return;
        case 5:
            this.pcStateManager.providedStringField(this, fieldIndex, this.partnerNumber);
            return;
        case 6:
            this.pcStateManager.providedStringField(this, fieldIndex, this.partnerPort);
            return;
        case 7:
            this.pcStateManager.providedStringField(this, fieldIndex, this.partnerType);
            return;
        case 8:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.testIndicator);
            return;
        case 9:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useClient);
            return;
        case 10:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useEdiStandardFlag);
            return;
        case 11:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useEdiVersion);
            return;
        case 12:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useSpecifyCommunity);
            return;
        case 13:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useTestIndicator);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(Idoc obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
        case 0:
            this.client = obj.client;
            return;
        case 1:
            this.community = obj.community;
            return;
        case 2:
            this.communityMsgProfile = obj.communityMsgProfile;
            return;
        case 3:
            this.ediStandardFlag = obj.ediStandardFlag;
            return;
        case 4:
            this.ediVersion = obj.ediVersion;
            return;
        case 5:
            this.partnerNumber = obj.partnerNumber;
            return;
        case 6:
            this.partnerPort = obj.partnerPort;
            return;
        case 7:
            this.partnerType = obj.partnerType;
            return;
        case 8:
            this.testIndicator = obj.testIndicator;
            return;
        case 9:
            this.useClient = obj.useClient;
            return;
        case 10:
            this.useEdiStandardFlag = obj.useEdiStandardFlag;
            return;
        case 11:
            this.useEdiVersion = obj.useEdiVersion;
            return;
        case 12:
            this.useSpecifyCommunity = obj.useSpecifyCommunity;
            return;
        case 13:
            this.useTestIndicator = obj.useTestIndicator;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObject, int[] fieldIndices) {
        Idoc other = (Idoc) fromObject;
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcCopyField(other, fieldIndices[i]);
    }

    private static final String pcGetclient(Idoc o) {
        if (o.pcStateManager == null)
            return o.client;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.client;
    }

    private static final void pcSetclient(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.client = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.client, val, 0);
    }

    private static final String pcGetcommunity(Idoc o) {
        if (o.pcStateManager == null)
            return o.community;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.community;
    }

    private static final void pcSetcommunity(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.community = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 1, o.community, val, 0);
    }

    private static final String pcGetcommunityMsgProfile(Idoc o) {
        if (o.pcStateManager == null)
            return o.communityMsgProfile;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.communityMsgProfile;
    }

    private static final void pcSetcommunityMsgProfile(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.communityMsgProfile = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.communityMsgProfile, val, 0);
    }

    private static final String pcGetediStandardFlag(Idoc o) {
        if (o.pcStateManager == null)
            return o.ediStandardFlag;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.ediStandardFlag;
    }

    private static final void pcSetediStandardFlag(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.ediStandardFlag = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 3, o.ediStandardFlag, val, 0);
    }

    private static final String pcGetediVersion(Idoc o) {
        if (o.pcStateManager == null)
            return o.ediVersion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.ediVersion;
    }

    private static final void pcSetediVersion(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.ediVersion = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 4, o.ediVersion, val, 0);
    }

    private static final String pcGetpartnerNumber(Idoc o) {
        if (o.pcStateManager == null)
            return o.partnerNumber;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return o.partnerNumber;
    }

    private static final void pcSetpartnerNumber(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.partnerNumber = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 5, o.partnerNumber, val, 0);
    }

    private static final String pcGetpartnerPort(Idoc o) {
        if (o.pcStateManager == null)
            return o.partnerPort;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return o.partnerPort;
    }

    private static final void pcSetpartnerPort(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.partnerPort = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.partnerPort, val, 0);
    }

    private static final String pcGetpartnerType(Idoc o) {
        if (o.pcStateManager == null)
            return o.partnerType;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return o.partnerType;
    }

    private static final void pcSetpartnerType(Idoc o, String val) {
        if (o.pcStateManager == null) {
            o.partnerType = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 7, o.partnerType, val, 0);
    }

    private static final boolean pcGettestIndicator(Idoc o) {
        if (o.pcStateManager == null)
            return o.testIndicator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return o.testIndicator;
    }

    private static final void pcSettestIndicator(Idoc o, boolean val) {
        if (o.pcStateManager == null) {
            o.testIndicator = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 8, o.testIndicator, val, 0);
    }

    private static final boolean pcGetuseClient(Idoc o) {
        if (o.pcStateManager == null)
            return o.useClient;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return o.useClient;
    }

    private static final void pcSetuseClient(Idoc o, boolean val) {
        if (o.pcStateManager == null) {
            o.useClient = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 9, o.useClient, val, 0);
    }

    private static final boolean pcGetuseEdiStandardFlag(Idoc o) {
        if (o.pcStateManager == null)
            return o.useEdiStandardFlag;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return o.useEdiStandardFlag;
    }

    private static final void pcSetuseEdiStandardFlag(Idoc o, boolean val) {
        if (o.pcStateManager == null) {
            o.useEdiStandardFlag = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 10, o.useEdiStandardFlag, val, 0);
    }

    private static final boolean pcGetuseEdiVersion(Idoc o) {
        if (o.pcStateManager == null)
            return o.useEdiVersion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return o.useEdiVersion;
    }

    private static final void pcSetuseEdiVersion(Idoc o, boolean val) {
        if (o.pcStateManager == null) {
            o.useEdiVersion = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 11, o.useEdiVersion, val, 0);
    }

    private static final boolean pcGetuseSpecifyCommunity(Idoc o) {
        if (o.pcStateManager == null)
            return o.useSpecifyCommunity;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return o.useSpecifyCommunity;
    }

    private static final void pcSetuseSpecifyCommunity(Idoc o, boolean val) {
        if (o.pcStateManager == null) {
            o.useSpecifyCommunity = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 12, o.useSpecifyCommunity, val, 0);
    }

    private static final boolean pcGetuseTestIndicator(Idoc o) {
        if (o.pcStateManager == null)
            return o.useTestIndicator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return o.useTestIndicator;
    }

    private static final void pcSetuseTestIndicator(Idoc o, boolean val) {
        if (o.pcStateManager == null) {
            o.useTestIndicator = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 13, o.useTestIndicator, val, 0);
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
        this.client = (String) in.readObject();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.ediStandardFlag = (String) in.readObject();
        this.ediVersion = (String) in.readObject();
        this.partnerNumber = (String) in.readObject();
        this.partnerPort = (String) in.readObject();
        this.partnerType = (String) in.readObject();
        this.testIndicator = in.readBoolean();
        this.useClient = in.readBoolean();
        this.useEdiStandardFlag = in.readBoolean();
        this.useEdiVersion = in.readBoolean();
        this.useSpecifyCommunity = in.readBoolean();
        this.useTestIndicator = in.readBoolean();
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
        out.writeObject(this.client);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.ediStandardFlag);
        out.writeObject(this.ediVersion);
        out.writeObject(this.partnerNumber);
        out.writeObject(this.partnerPort);
        out.writeObject(this.partnerType);
        out.writeBoolean(this.testIndicator);
        out.writeBoolean(this.useClient);
        out.writeBoolean(this.useEdiStandardFlag);
        out.writeBoolean(this.useEdiVersion);
        out.writeBoolean(this.useSpecifyCommunity);
        out.writeBoolean(this.useTestIndicator);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
