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
 * Contains properties for X12 messaging profiles: the interchange and group identification,
 * the envelope settings and the control number checks.
 */
@Entity
@Table(name = "MessagingProfilesX12")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X12 extends MessagingProfile implements EdiProfile, PersistenceCapable, Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "X12";

    @Column(name = "AcceptGroups")
    private boolean acceptGroups;

    @Column(name = "ApplicationId")
    private String applicationId;

    @Column(name = "AuthCode")
    private String authCode;

    @Column(name = "AuthCodeQualifier")
    private String authCodeQualifier;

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

    @Column(name = "CompositeElementSeperator")
    private String compositeElementSeperator;

    @Column(name = "CompositeElementSeperatorInbound")
    private String compositeElementSeperatorInbound;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "DupAction")
    private String dupAction;

    @Column(name = "DupCheckControlNumbs")
    private boolean dupCheckControlNumbs;

    @Column(name = "DupCheckGroupControlNumbs")
    private boolean dupCheckGroupControlNumbs;

    @Column(name = "ElementSeperator")
    private String elementSeperator;

    @Column(name = "EnvelopeTimeout")
    private String envelopeTimeout;

    @Column(name = "GenerateAckRule")
    private String generateAckRule;

    @Column(name = "GroupAckWaitTime")
    private String groupAckWaitTime;

    @Column(name = "GroupControlNumber")
    private String groupControlNumber;

    @Column(name = "GroupTimeFormat")
    private String groupTimeFormat;

    @Column(name = "GroupTimeout")
    private String groupTimeout;

    @Column(name = "GroupTimeoutAction")
    private String groupTimeoutAction;

    @Column(name = "GsOnlyMode")
    private boolean gsOnlyMode;

    @Column(name = "InterchangeControlNumber")
    private String interchangeControlNumber;

    @Column(name = "InterchangeControlVersion")
    private String interchangeControlVersion;

    @Column(name = "InterchangeSenderId")
    private String interchangeSenderId;

    @Column(name = "InterchangeSenderIdQualifier")
    private String interchangeSenderIdQualifier;

    @Column(name = "MaxNumbDocs")
    private String maxNumbDocs;

    @Column(name = "NextGroupControl")
    private String nextGroupControl;

    @Column(name = "NextInterchangeControl")
    private String nextInterchangeControl;

    @Column(name = "OutOfSeqAction")
    private String outOfSeqAction;

    @Column(name = "RejectionRule")
    private String rejectionRule;

    @Column(name = "RepetitionSeperator")
    private String repetitionSeperator;

    @Column(name = "RequestTa1Acks")
    private boolean requestTa1Acks;

    @Column(name = "ResponsibleAgencyCode")
    private String responsibleAgencyCode;

    @Column(name = "SecurityCode")
    private String securityCode;

    @Column(name = "SecurityCodeQualifier")
    private String securityCodeQualifier;

    @Column(name = "SegmentSeperator")
    private String segmentSeperator;

    @Column(name = "SeqCheckControlNumbs")
    private boolean seqCheckControlNumbs;

    @Column(name = "SeqCheckGroupControlNumbs")
    private boolean seqCheckGroupControlNumbs;

    @Column(name = "TransSetControlNumb")
    private String transSetControlNumb;

    @Column(name = "UseApplicationId")
    private boolean useApplicationId;

    /**
     * Should we use the specific community values.
     */
    @Column(name = "UseSpecifyCommunity")
    private boolean useSpecifyCommunity;

    @Column(name = "UseX12TestIndicator")
    private boolean useX12TestIndicator;

    @Column(name = "X12TestIndicator")
    private String x12TestIndicator;

    /**
     * Constructor for new messaging profiles.
     * @param name Name of the component.
     * @param messagingStandard Messaging standard of this component.
     * @param owningMessagingExtension Messaging Extension the component belongs to.
     */
    public X12(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
    }

    /**
     * Default constructor.
     */
    public X12() {
    }

    /**
     * The interchange (ISA) and functional group (GS) headers, or the group headers alone.
     */
    public enum MODE {
        ISA_GS, GS
    }

    /**
     * In GS-only mode the profile is complete once an application id has been set, otherwise once
     * the interchange sender id qualifier and id have been set.
     * @return whether the identifying properties are neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        if (pcGetgsOnlyMode(this)) {
            return !StringUtil.isNullEmptyOrBlank(pcGetapplicationId(this));
        }
        return !StringUtil.isNullEmptyOrBlank(pcGetinterchangeSenderIdQualifier(this))
                && !StringUtil.isNullEmptyOrBlank(pcGetinterchangeSenderId(this));
    }

    /**
     * Builds the routing id from the interchange sender id qualifier and id, the application id
     * and the GS-only mode, and sets it as the identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { pcGetinterchangeSenderIdQualifier(this), pcGetinterchangeSenderId(this), pcGetapplicationId(this),
                String.valueOf(pcGetgsOnlyMode(this)) };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }


    public void setInterchangeSenderIdQualifier(String interchangeSenderIdQualifier) {
        pcSetinterchangeSenderIdQualifier(this, interchangeSenderIdQualifier);
    }

    public void setInterchangeSenderId(String interchangeSenderId) {
        pcSetinterchangeSenderId(this, interchangeSenderId);
    }

    public void setApplicationId(String applicationId) {
        pcSetapplicationId(this, applicationId);
    }

    public String getX12TestIndicator() {
        return pcGetx12TestIndicator(this);
    }

    public String getGenerateAckRule() {
        return pcGetgenerateAckRule(this);
    }

    public String getCompositeElementSeperatorInbound() {
        return pcGetcompositeElementSeperatorInbound(this);
    }

    public String getNextInterchangeControl() {
        return pcGetnextInterchangeControl(this);
    }

    public void setNextInterchangeControl(String nextInterchangeControl) {
        pcSetnextInterchangeControl(this, nextInterchangeControl);
    }

    public String getNextGroupControl() {
        return pcGetnextGroupControl(this);
    }

    public void setNextGroupControl(String nextGroupControl) {
        pcSetnextGroupControl(this, nextGroupControl);
    }

    public String getRejectionRule() {
        return pcGetrejectionRule(this);
    }

    public String getCustomRejectionTypes() {
        return pcGetcustomRejectionTypes(this);
    }

    public String getOutOfSeqAction() {
        return pcGetoutOfSeqAction(this);
    }

    public void setOutOfSeqAction(String outOfSeqAction) {
        pcSetoutOfSeqAction(this, outOfSeqAction);
    }

    public String getDupAction() {
        return pcGetdupAction(this);
    }

    public void setDupAction(String dupAction) {
        pcSetdupAction(this, dupAction);
    }

    public String getInterchangeControlNumber() {
        return pcGetinterchangeControlNumber(this);
    }

    public String getGroupTimeFormat() {
        return pcGetgroupTimeFormat(this);
    }

    public String getGroupControlNumber() {
        return pcGetgroupControlNumber(this);
    }

    public String getTransSetControlNumb() {
        return pcGettransSetControlNumb(this);
    }

    public String getAuthCodeQualifier() {
        return pcGetauthCodeQualifier(this);
    }

    public String getAuthCode() {
        return pcGetauthCode(this);
    }

    public String getSecurityCodeQualifier() {
        return pcGetsecurityCodeQualifier(this);
    }

    public String getSecurityCode() {
        return pcGetsecurityCode(this);
    }

    public String getRepetitionSeperator() {
        return pcGetrepetitionSeperator(this);
    }

    public String getInterchangeControlVersion() {
        return pcGetinterchangeControlVersion(this);
    }

    public String getCompositeElementSeperator() {
        return pcGetcompositeElementSeperator(this);
    }

    public String getElementSeperator() {
        return pcGetelementSeperator(this);
    }

    public String getSegmentSeperator() {
        return pcGetsegmentSeperator(this);
    }

    public String getMaxNumbDocs() {
        return pcGetmaxNumbDocs(this);
    }

    public String getEnvelopeTimeout() {
        return pcGetenvelopeTimeout(this);
    }

    public String getGroupTimeout() {
        return pcGetgroupTimeout(this);
    }

    public String getGroupAckWaitTime() {
        return pcGetgroupAckWaitTime(this);
    }

    public String getGroupTimeoutAction() {
        return pcGetgroupTimeoutAction(this);
    }

    public String getResponsibleAgencyCode() {
        return pcGetresponsibleAgencyCode(this);
    }

    public boolean isGsOnlyMode() {
        return pcGetgsOnlyMode(this);
    }

    public void setGsOnlyMode(boolean gsOnlyMode) {
        pcSetgsOnlyMode(this, gsOnlyMode);
    }

    public boolean isUseApplicationId() {
        return pcGetuseApplicationId(this);
    }

    public boolean isUseX12TestIndicator() {
        return pcGetuseX12TestIndicator(this);
    }

    public boolean isSeqCheckControlNumbs() {
        return pcGetseqCheckControlNumbs(this);
    }

    public void setSeqCheckControlNumbs(boolean seqCheckControlNumbs) {
        pcSetseqCheckControlNumbs(this, seqCheckControlNumbs);
    }

    public boolean isDupCheckControlNumbs() {
        return pcGetdupCheckControlNumbs(this);
    }

    public void setDupCheckControlNumbs(boolean dupCheckControlNumbs) {
        pcSetdupCheckControlNumbs(this, dupCheckControlNumbs);
    }

    public boolean isSeqCheckGroupControlNumbs() {
        return pcGetseqCheckGroupControlNumbs(this);
    }

    public void setSeqCheckGroupControlNumbs(boolean seqCheckGroupControlNumbs) {
        pcSetseqCheckGroupControlNumbs(this, seqCheckGroupControlNumbs);
    }

    public boolean isDupCheckGroupControlNumbs() {
        return pcGetdupCheckGroupControlNumbs(this);
    }

    public void setDupCheckGroupControlNumbs(boolean dupCheckGroupControlNumbs) {
        pcSetdupCheckGroupControlNumbs(this, dupCheckGroupControlNumbs);
    }

    public boolean isRequestTa1Acks() {
        return pcGetrequestTa1Acks(this);
    }

    public boolean isAcceptGroups() {
        return pcGetacceptGroups(this);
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
    private static String[] pcFieldNames = new String[] { "acceptGroups", "applicationId", "authCode", "authCodeQualifier", "community", "communityMsgProfile", "compositeElementSeperator", "compositeElementSeperatorInbound", "customRejectionTypes", "dupAction", "dupCheckControlNumbs", "dupCheckGroupControlNumbs", "elementSeperator", "envelopeTimeout", "generateAckRule", "groupAckWaitTime", "groupControlNumber", "groupTimeFormat", "groupTimeout", "groupTimeoutAction", "gsOnlyMode", "interchangeControlNumber", "interchangeControlVersion", "interchangeSenderId", "interchangeSenderIdQualifier", "maxNumbDocs", "nextGroupControl", "nextInterchangeControl", "outOfSeqAction", "rejectionRule", "repetitionSeperator", "requestTa1Acks", "responsibleAgencyCode", "securityCode", "securityCodeQualifier", "segmentSeperator", "seqCheckControlNumbs", "seqCheckGroupControlNumbs", "transSetControlNumb", "useApplicationId", "useSpecifyCommunity", "useX12TestIndicator", "x12TestIndicator" };
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    static Class stringClass;
    static Class messagingProfileClass;
    static Class x12Class;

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
        pcFieldTypes = new Class[] { Boolean.TYPE, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE, Boolean.TYPE, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE, Boolean.TYPE, stringClass, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, stringClass };
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
        x12Class = (x12Class == null) ? classForName("com.elronor.collaboration.messagingprofile.X12") : x12Class;
        org.apache.openjpa.enhance.PCRegistry.register(x12Class, pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "X12", new X12());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected void pcClearFields() {
        super.pcClearFields();
        acceptGroups = false;
        applicationId = null;
        authCode = null;
        authCodeQualifier = null;
        community = null;
        communityMsgProfile = null;
        compositeElementSeperator = null;
        compositeElementSeperatorInbound = null;
        customRejectionTypes = null;
        dupAction = null;
        dupCheckControlNumbs = false;
        dupCheckGroupControlNumbs = false;
        elementSeperator = null;
        envelopeTimeout = null;
        generateAckRule = null;
        groupAckWaitTime = null;
        groupControlNumber = null;
        groupTimeFormat = null;
        groupTimeout = null;
        groupTimeoutAction = null;
        gsOnlyMode = false;
        interchangeControlNumber = null;
        interchangeControlVersion = null;
        interchangeSenderId = null;
        interchangeSenderIdQualifier = null;
        maxNumbDocs = null;
        nextGroupControl = null;
        nextInterchangeControl = null;
        outOfSeqAction = null;
        rejectionRule = null;
        repetitionSeperator = null;
        requestTa1Acks = false;
        responsibleAgencyCode = null;
        securityCode = null;
        securityCodeQualifier = null;
        segmentSeperator = null;
        seqCheckControlNumbs = false;
        seqCheckGroupControlNumbs = false;
        transSetControlNumb = null;
        useApplicationId = false;
        useSpecifyCommunity = false;
        useX12TestIndicator = false;
        x12TestIndicator = null;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
        X12 result = new X12();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        X12 result = new X12();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 43 + com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            this.acceptGroups = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 1:
            this.applicationId = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 2:
            this.authCode = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 3:
            this.authCodeQualifier = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 4:
            this.community = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 5:
            this.communityMsgProfile = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 6:
            this.compositeElementSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 7:
            this.compositeElementSeperatorInbound = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 8:
            this.customRejectionTypes = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 9:
            this.dupAction = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 10:
            this.dupCheckControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 11:
            this.dupCheckGroupControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 12:
            this.elementSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 13:
            this.envelopeTimeout = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 14:
            this.generateAckRule = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 15:
            this.groupAckWaitTime = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 16:
            this.groupControlNumber = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 17:
            this.groupTimeFormat = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 18:
            this.groupTimeout = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 19:
            this.groupTimeoutAction = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 20:
            this.gsOnlyMode = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 21:
            this.interchangeControlNumber = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 22:
            this.interchangeControlVersion = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 23:
            this.interchangeSenderId = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 24:
            this.interchangeSenderIdQualifier = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 25:
            this.maxNumbDocs = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 26:
            this.nextGroupControl = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 27:
            this.nextInterchangeControl = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 28:
            this.outOfSeqAction = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 29:
            this.rejectionRule = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 30:
            this.repetitionSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 31:
            this.requestTa1Acks = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 32:
            this.responsibleAgencyCode = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 33:
            this.securityCode = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 34:
            this.securityCodeQualifier = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 35:
            this.segmentSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 36:
            this.seqCheckControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 37:
            this.seqCheckGroupControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 38:
            this.transSetControlNumb = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 39:
            this.useApplicationId = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 40:
            this.useSpecifyCommunity = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 41:
            this.useX12TestIndicator = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 42:
            this.x12TestIndicator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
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
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.acceptGroups);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, fieldIndex, this.applicationId);
            return;
        case 2:
            this.pcStateManager.providedStringField(this, fieldIndex, this.authCode);
            return;
        case 3:
            this.pcStateManager.providedStringField(this, fieldIndex, this.authCodeQualifier);
            return;
        case 4:
            this.pcStateManager.providedStringField(this, fieldIndex, this.community);
            return;
        case 5:
            this.pcStateManager.providedStringField(this, fieldIndex, this.communityMsgProfile);
            return;
        case 6:
            this.pcStateManager.providedStringField(this, fieldIndex, this.compositeElementSeperator);
            return;
        case 7:
            this.pcStateManager.providedStringField(this, fieldIndex, this.compositeElementSeperatorInbound);
            return;
        case 8:
            this.pcStateManager.providedStringField(this, fieldIndex, this.customRejectionTypes);
            return;
        case 9:
            this.pcStateManager.providedStringField(this, fieldIndex, this.dupAction);
            return;
        case 10:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.dupCheckControlNumbs);
            return;
        case 11:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.dupCheckGroupControlNumbs);
            return;
        case 12:
            this.pcStateManager.providedStringField(this, fieldIndex, this.elementSeperator);
            return;
        case 13:
            this.pcStateManager.providedStringField(this, fieldIndex, this.envelopeTimeout);
            return;
        case 14:
            this.pcStateManager.providedStringField(this, fieldIndex, this.generateAckRule);
            return;
        case 15:
            this.pcStateManager.providedStringField(this, fieldIndex, this.groupAckWaitTime);
            return;
        case 16:
            this.pcStateManager.providedStringField(this, fieldIndex, this.groupControlNumber);
            return;
        case 17:
            this.pcStateManager.providedStringField(this, fieldIndex, this.groupTimeFormat);
            return;
        case 18:
            this.pcStateManager.providedStringField(this, fieldIndex, this.groupTimeout);
            return;
        case 19:
            this.pcStateManager.providedStringField(this, fieldIndex, this.groupTimeoutAction);
            return;
        case 20:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.gsOnlyMode);
            return;
        case 21:
            this.pcStateManager.providedStringField(this, fieldIndex, this.interchangeControlNumber);
            return;
        case 22:
            this.pcStateManager.providedStringField(this, fieldIndex, this.interchangeControlVersion);
            return;
        case 23:
            this.pcStateManager.providedStringField(this, fieldIndex, this.interchangeSenderId);
            return;
        case 24:
            this.pcStateManager.providedStringField(this, fieldIndex, this.interchangeSenderIdQualifier);
            return;
        case 25:
            this.pcStateManager.providedStringField(this, fieldIndex, this.maxNumbDocs);
            return;
        case 26:
            this.pcStateManager.providedStringField(this, fieldIndex, this.nextGroupControl);
            return;
        case 27:
            this.pcStateManager.providedStringField(this, fieldIndex, this.nextInterchangeControl);
            return;
        case 28:
            this.pcStateManager.providedStringField(this, fieldIndex, this.outOfSeqAction);
            return;
        case 29:
            this.pcStateManager.providedStringField(this, fieldIndex, this.rejectionRule);
            return;
        case 30:
            this.pcStateManager.providedStringField(this, fieldIndex, this.repetitionSeperator);
            return;
        case 31:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.requestTa1Acks);
            return;
        case 32:
            this.pcStateManager.providedStringField(this, fieldIndex, this.responsibleAgencyCode);
            return;
        case 33:
            this.pcStateManager.providedStringField(this, fieldIndex, this.securityCode);
            return;
        case 34:
            this.pcStateManager.providedStringField(this, fieldIndex, this.securityCodeQualifier);
            return;
        case 35:
            this.pcStateManager.providedStringField(this, fieldIndex, this.segmentSeperator);
            return;
        case 36:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.seqCheckControlNumbs);
            return;
        case 37:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.seqCheckGroupControlNumbs);
            return;
        case 38:
            this.pcStateManager.providedStringField(this, fieldIndex, this.transSetControlNumb);
            return;
        case 39:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useApplicationId);
            return;
        case 40:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useSpecifyCommunity);
            return;
        case 41:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useX12TestIndicator);
            return;
        case 42:
            this.pcStateManager.providedStringField(this, fieldIndex, this.x12TestIndicator);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(X12 obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
        case 0:
            this.acceptGroups = obj.acceptGroups;
            return;
        case 1:
            this.applicationId = obj.applicationId;
            return;
        case 2:
            this.authCode = obj.authCode;
            return;
        case 3:
            this.authCodeQualifier = obj.authCodeQualifier;
            return;
        case 4:
            this.community = obj.community;
            return;
        case 5:
            this.communityMsgProfile = obj.communityMsgProfile;
            return;
        case 6:
            this.compositeElementSeperator = obj.compositeElementSeperator;
            return;
        case 7:
            this.compositeElementSeperatorInbound = obj.compositeElementSeperatorInbound;
            return;
        case 8:
            this.customRejectionTypes = obj.customRejectionTypes;
            return;
        case 9:
            this.dupAction = obj.dupAction;
            return;
        case 10:
            this.dupCheckControlNumbs = obj.dupCheckControlNumbs;
            return;
        case 11:
            this.dupCheckGroupControlNumbs = obj.dupCheckGroupControlNumbs;
            return;
        case 12:
            this.elementSeperator = obj.elementSeperator;
            return;
        case 13:
            this.envelopeTimeout = obj.envelopeTimeout;
            return;
        case 14:
            this.generateAckRule = obj.generateAckRule;
            return;
        case 15:
            this.groupAckWaitTime = obj.groupAckWaitTime;
            return;
        case 16:
            this.groupControlNumber = obj.groupControlNumber;
            return;
        case 17:
            this.groupTimeFormat = obj.groupTimeFormat;
            return;
        case 18:
            this.groupTimeout = obj.groupTimeout;
            return;
        case 19:
            this.groupTimeoutAction = obj.groupTimeoutAction;
            return;
        case 20:
            this.gsOnlyMode = obj.gsOnlyMode;
            return;
        case 21:
            this.interchangeControlNumber = obj.interchangeControlNumber;
            return;
        case 22:
            this.interchangeControlVersion = obj.interchangeControlVersion;
            return;
        case 23:
            this.interchangeSenderId = obj.interchangeSenderId;
            return;
        case 24:
            this.interchangeSenderIdQualifier = obj.interchangeSenderIdQualifier;
            return;
        case 25:
            this.maxNumbDocs = obj.maxNumbDocs;
            return;
        case 26:
            this.nextGroupControl = obj.nextGroupControl;
            return;
        case 27:
            this.nextInterchangeControl = obj.nextInterchangeControl;
            return;
        case 28:
            this.outOfSeqAction = obj.outOfSeqAction;
            return;
        case 29:
            this.rejectionRule = obj.rejectionRule;
            return;
        case 30:
            this.repetitionSeperator = obj.repetitionSeperator;
            return;
        case 31:
            this.requestTa1Acks = obj.requestTa1Acks;
            return;
        case 32:
            this.responsibleAgencyCode = obj.responsibleAgencyCode;
            return;
        case 33:
            this.securityCode = obj.securityCode;
            return;
        case 34:
            this.securityCodeQualifier = obj.securityCodeQualifier;
            return;
        case 35:
            this.segmentSeperator = obj.segmentSeperator;
            return;
        case 36:
            this.seqCheckControlNumbs = obj.seqCheckControlNumbs;
            return;
        case 37:
            this.seqCheckGroupControlNumbs = obj.seqCheckGroupControlNumbs;
            return;
        case 38:
            this.transSetControlNumb = obj.transSetControlNumb;
            return;
        case 39:
            this.useApplicationId = obj.useApplicationId;
            return;
        case 40:
            this.useSpecifyCommunity = obj.useSpecifyCommunity;
            return;
        case 41:
            this.useX12TestIndicator = obj.useX12TestIndicator;
            return;
        case 42:
            this.x12TestIndicator = obj.x12TestIndicator;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObject, int[] fieldIndices) {
        X12 other = (X12) fromObject;
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcCopyField(other, fieldIndices[i]);
    }

    private static final boolean pcGetacceptGroups(X12 o) {
        if (o.pcStateManager == null)
            return o.acceptGroups;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.acceptGroups;
    }

    private static final void pcSetacceptGroups(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.acceptGroups = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 0, o.acceptGroups, val, 0);
    }

    private static final String pcGetapplicationId(X12 o) {
        if (o.pcStateManager == null)
            return o.applicationId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.applicationId;
    }

    private static final void pcSetapplicationId(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.applicationId = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 1, o.applicationId, val, 0);
    }

    private static final String pcGetauthCode(X12 o) {
        if (o.pcStateManager == null)
            return o.authCode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.authCode;
    }

    private static final void pcSetauthCode(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.authCode = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.authCode, val, 0);
    }

    private static final String pcGetauthCodeQualifier(X12 o) {
        if (o.pcStateManager == null)
            return o.authCodeQualifier;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.authCodeQualifier;
    }

    private static final void pcSetauthCodeQualifier(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.authCodeQualifier = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 3, o.authCodeQualifier, val, 0);
    }

    private static final String pcGetcommunity(X12 o) {
        if (o.pcStateManager == null)
            return o.community;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.community;
    }

    private static final void pcSetcommunity(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.community = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 4, o.community, val, 0);
    }

    private static final String pcGetcommunityMsgProfile(X12 o) {
        if (o.pcStateManager == null)
            return o.communityMsgProfile;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return o.communityMsgProfile;
    }

    private static final void pcSetcommunityMsgProfile(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.communityMsgProfile = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 5, o.communityMsgProfile, val, 0);
    }

    private static final String pcGetcompositeElementSeperator(X12 o) {
        if (o.pcStateManager == null)
            return o.compositeElementSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return o.compositeElementSeperator;
    }

    private static final void pcSetcompositeElementSeperator(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.compositeElementSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.compositeElementSeperator, val, 0);
    }

    private static final String pcGetcompositeElementSeperatorInbound(X12 o) {
        if (o.pcStateManager == null)
            return o.compositeElementSeperatorInbound;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return o.compositeElementSeperatorInbound;
    }

    private static final void pcSetcompositeElementSeperatorInbound(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.compositeElementSeperatorInbound = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 7, o.compositeElementSeperatorInbound, val, 0);
    }

    private static final String pcGetcustomRejectionTypes(X12 o) {
        if (o.pcStateManager == null)
            return o.customRejectionTypes;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return o.customRejectionTypes;
    }

    private static final void pcSetcustomRejectionTypes(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.customRejectionTypes = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 8, o.customRejectionTypes, val, 0);
    }

    private static final String pcGetdupAction(X12 o) {
        if (o.pcStateManager == null)
            return o.dupAction;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return o.dupAction;
    }

    private static final void pcSetdupAction(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.dupAction = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 9, o.dupAction, val, 0);
    }

    private static final boolean pcGetdupCheckControlNumbs(X12 o) {
        if (o.pcStateManager == null)
            return o.dupCheckControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return o.dupCheckControlNumbs;
    }

    private static final void pcSetdupCheckControlNumbs(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.dupCheckControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 10, o.dupCheckControlNumbs, val, 0);
    }

    private static final boolean pcGetdupCheckGroupControlNumbs(X12 o) {
        if (o.pcStateManager == null)
            return o.dupCheckGroupControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return o.dupCheckGroupControlNumbs;
    }

    private static final void pcSetdupCheckGroupControlNumbs(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.dupCheckGroupControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 11, o.dupCheckGroupControlNumbs, val, 0);
    }

    private static final String pcGetelementSeperator(X12 o) {
        if (o.pcStateManager == null)
            return o.elementSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return o.elementSeperator;
    }

    private static final void pcSetelementSeperator(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.elementSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 12, o.elementSeperator, val, 0);
    }

    private static final String pcGetenvelopeTimeout(X12 o) {
        if (o.pcStateManager == null)
            return o.envelopeTimeout;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return o.envelopeTimeout;
    }

    private static final void pcSetenvelopeTimeout(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.envelopeTimeout = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 13, o.envelopeTimeout, val, 0);
    }

    private static final String pcGetgenerateAckRule(X12 o) {
        if (o.pcStateManager == null)
            return o.generateAckRule;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 14);
        return o.generateAckRule;
    }

    private static final void pcSetgenerateAckRule(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.generateAckRule = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 14, o.generateAckRule, val, 0);
    }

    private static final String pcGetgroupAckWaitTime(X12 o) {
        if (o.pcStateManager == null)
            return o.groupAckWaitTime;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 15);
        return o.groupAckWaitTime;
    }

    private static final void pcSetgroupAckWaitTime(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.groupAckWaitTime = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 15, o.groupAckWaitTime, val, 0);
    }

    private static final String pcGetgroupControlNumber(X12 o) {
        if (o.pcStateManager == null)
            return o.groupControlNumber;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 16);
        return o.groupControlNumber;
    }

    private static final void pcSetgroupControlNumber(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.groupControlNumber = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 16, o.groupControlNumber, val, 0);
    }

    private static final String pcGetgroupTimeFormat(X12 o) {
        if (o.pcStateManager == null)
            return o.groupTimeFormat;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 17);
        return o.groupTimeFormat;
    }

    private static final void pcSetgroupTimeFormat(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.groupTimeFormat = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 17, o.groupTimeFormat, val, 0);
    }

    private static final String pcGetgroupTimeout(X12 o) {
        if (o.pcStateManager == null)
            return o.groupTimeout;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 18);
        return o.groupTimeout;
    }

    private static final void pcSetgroupTimeout(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.groupTimeout = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 18, o.groupTimeout, val, 0);
    }

    private static final String pcGetgroupTimeoutAction(X12 o) {
        if (o.pcStateManager == null)
            return o.groupTimeoutAction;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 19);
        return o.groupTimeoutAction;
    }

    private static final void pcSetgroupTimeoutAction(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.groupTimeoutAction = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 19, o.groupTimeoutAction, val, 0);
    }

    private static final boolean pcGetgsOnlyMode(X12 o) {
        if (o.pcStateManager == null)
            return o.gsOnlyMode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 20);
        return o.gsOnlyMode;
    }

    private static final void pcSetgsOnlyMode(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.gsOnlyMode = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 20, o.gsOnlyMode, val, 0);
    }

    private static final String pcGetinterchangeControlNumber(X12 o) {
        if (o.pcStateManager == null)
            return o.interchangeControlNumber;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 21);
        return o.interchangeControlNumber;
    }

    private static final void pcSetinterchangeControlNumber(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.interchangeControlNumber = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 21, o.interchangeControlNumber, val, 0);
    }

    private static final String pcGetinterchangeControlVersion(X12 o) {
        if (o.pcStateManager == null)
            return o.interchangeControlVersion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 22);
        return o.interchangeControlVersion;
    }

    private static final void pcSetinterchangeControlVersion(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.interchangeControlVersion = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 22, o.interchangeControlVersion, val, 0);
    }

    private static final String pcGetinterchangeSenderId(X12 o) {
        if (o.pcStateManager == null)
            return o.interchangeSenderId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 23);
        return o.interchangeSenderId;
    }

    private static final void pcSetinterchangeSenderId(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.interchangeSenderId = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 23, o.interchangeSenderId, val, 0);
    }

    private static final String pcGetinterchangeSenderIdQualifier(X12 o) {
        if (o.pcStateManager == null)
            return o.interchangeSenderIdQualifier;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 24);
        return o.interchangeSenderIdQualifier;
    }

    private static final void pcSetinterchangeSenderIdQualifier(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.interchangeSenderIdQualifier = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 24, o.interchangeSenderIdQualifier, val, 0);
    }

    private static final String pcGetmaxNumbDocs(X12 o) {
        if (o.pcStateManager == null)
            return o.maxNumbDocs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 25);
        return o.maxNumbDocs;
    }

    private static final void pcSetmaxNumbDocs(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.maxNumbDocs = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 25, o.maxNumbDocs, val, 0);
    }

    private static final String pcGetnextGroupControl(X12 o) {
        if (o.pcStateManager == null)
            return o.nextGroupControl;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 26);
        return o.nextGroupControl;
    }

    private static final void pcSetnextGroupControl(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.nextGroupControl = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 26, o.nextGroupControl, val, 0);
    }

    private static final String pcGetnextInterchangeControl(X12 o) {
        if (o.pcStateManager == null)
            return o.nextInterchangeControl;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 27);
        return o.nextInterchangeControl;
    }

    private static final void pcSetnextInterchangeControl(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.nextInterchangeControl = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 27, o.nextInterchangeControl, val, 0);
    }

    private static final String pcGetoutOfSeqAction(X12 o) {
        if (o.pcStateManager == null)
            return o.outOfSeqAction;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 28);
        return o.outOfSeqAction;
    }

    private static final void pcSetoutOfSeqAction(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.outOfSeqAction = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 28, o.outOfSeqAction, val, 0);
    }

    private static final String pcGetrejectionRule(X12 o) {
        if (o.pcStateManager == null)
            return o.rejectionRule;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 29);
        return o.rejectionRule;
    }

    private static final void pcSetrejectionRule(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.rejectionRule = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 29, o.rejectionRule, val, 0);
    }

    private static final String pcGetrepetitionSeperator(X12 o) {
        if (o.pcStateManager == null)
            return o.repetitionSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 30);
        return o.repetitionSeperator;
    }

    private static final void pcSetrepetitionSeperator(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.repetitionSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 30, o.repetitionSeperator, val, 0);
    }

    private static final boolean pcGetrequestTa1Acks(X12 o) {
        if (o.pcStateManager == null)
            return o.requestTa1Acks;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 31);
        return o.requestTa1Acks;
    }

    private static final void pcSetrequestTa1Acks(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.requestTa1Acks = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 31, o.requestTa1Acks, val, 0);
    }

    private static final String pcGetresponsibleAgencyCode(X12 o) {
        if (o.pcStateManager == null)
            return o.responsibleAgencyCode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 32);
        return o.responsibleAgencyCode;
    }

    private static final void pcSetresponsibleAgencyCode(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.responsibleAgencyCode = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 32, o.responsibleAgencyCode, val, 0);
    }

    private static final String pcGetsecurityCode(X12 o) {
        if (o.pcStateManager == null)
            return o.securityCode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 33);
        return o.securityCode;
    }

    private static final void pcSetsecurityCode(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.securityCode = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 33, o.securityCode, val, 0);
    }

    private static final String pcGetsecurityCodeQualifier(X12 o) {
        if (o.pcStateManager == null)
            return o.securityCodeQualifier;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 34);
        return o.securityCodeQualifier;
    }

    private static final void pcSetsecurityCodeQualifier(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.securityCodeQualifier = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 34, o.securityCodeQualifier, val, 0);
    }

    private static final String pcGetsegmentSeperator(X12 o) {
        if (o.pcStateManager == null)
            return o.segmentSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 35);
        return o.segmentSeperator;
    }

    private static final void pcSetsegmentSeperator(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.segmentSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 35, o.segmentSeperator, val, 0);
    }

    private static final boolean pcGetseqCheckControlNumbs(X12 o) {
        if (o.pcStateManager == null)
            return o.seqCheckControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 36);
        return o.seqCheckControlNumbs;
    }

    private static final void pcSetseqCheckControlNumbs(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.seqCheckControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 36, o.seqCheckControlNumbs, val, 0);
    }

    private static final boolean pcGetseqCheckGroupControlNumbs(X12 o) {
        if (o.pcStateManager == null)
            return o.seqCheckGroupControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 37);
        return o.seqCheckGroupControlNumbs;
    }

    private static final void pcSetseqCheckGroupControlNumbs(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.seqCheckGroupControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 37, o.seqCheckGroupControlNumbs, val, 0);
    }

    private static final String pcGettransSetControlNumb(X12 o) {
        if (o.pcStateManager == null)
            return o.transSetControlNumb;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 38);
        return o.transSetControlNumb;
    }

    private static final void pcSettransSetControlNumb(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.transSetControlNumb = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 38, o.transSetControlNumb, val, 0);
    }

    private static final boolean pcGetuseApplicationId(X12 o) {
        if (o.pcStateManager == null)
            return o.useApplicationId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 39);
        return o.useApplicationId;
    }

    private static final void pcSetuseApplicationId(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.useApplicationId = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 39, o.useApplicationId, val, 0);
    }

    private static final boolean pcGetuseSpecifyCommunity(X12 o) {
        if (o.pcStateManager == null)
            return o.useSpecifyCommunity;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 40);
        return o.useSpecifyCommunity;
    }

    private static final void pcSetuseSpecifyCommunity(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.useSpecifyCommunity = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 40, o.useSpecifyCommunity, val, 0);
    }

    private static final boolean pcGetuseX12TestIndicator(X12 o) {
        if (o.pcStateManager == null)
            return o.useX12TestIndicator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 41);
        return o.useX12TestIndicator;
    }

    private static final void pcSetuseX12TestIndicator(X12 o, boolean val) {
        if (o.pcStateManager == null) {
            o.useX12TestIndicator = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 41, o.useX12TestIndicator, val, 0);
    }

    private static final String pcGetx12TestIndicator(X12 o) {
        if (o.pcStateManager == null)
            return o.x12TestIndicator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 42);
        return o.x12TestIndicator;
    }

    private static final void pcSetx12TestIndicator(X12 o, String val) {
        if (o.pcStateManager == null) {
            o.x12TestIndicator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 42, o.x12TestIndicator, val, 0);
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
        this.acceptGroups = in.readBoolean();
        this.applicationId = (String) in.readObject();
        this.authCode = (String) in.readObject();
        this.authCodeQualifier = (String) in.readObject();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.compositeElementSeperator = (String) in.readObject();
        this.compositeElementSeperatorInbound = (String) in.readObject();
        this.customRejectionTypes = (String) in.readObject();
        this.dupAction = (String) in.readObject();
        this.dupCheckControlNumbs = in.readBoolean();
        this.dupCheckGroupControlNumbs = in.readBoolean();
        this.elementSeperator = (String) in.readObject();
        this.envelopeTimeout = (String) in.readObject();
        this.generateAckRule = (String) in.readObject();
        this.groupAckWaitTime = (String) in.readObject();
        this.groupControlNumber = (String) in.readObject();
        this.groupTimeFormat = (String) in.readObject();
        this.groupTimeout = (String) in.readObject();
        this.groupTimeoutAction = (String) in.readObject();
        this.gsOnlyMode = in.readBoolean();
        this.interchangeControlNumber = (String) in.readObject();
        this.interchangeControlVersion = (String) in.readObject();
        this.interchangeSenderId = (String) in.readObject();
        this.interchangeSenderIdQualifier = (String) in.readObject();
        this.maxNumbDocs = (String) in.readObject();
        this.nextGroupControl = (String) in.readObject();
        this.nextInterchangeControl = (String) in.readObject();
        this.outOfSeqAction = (String) in.readObject();
        this.rejectionRule = (String) in.readObject();
        this.repetitionSeperator = (String) in.readObject();
        this.requestTa1Acks = in.readBoolean();
        this.responsibleAgencyCode = (String) in.readObject();
        this.securityCode = (String) in.readObject();
        this.securityCodeQualifier = (String) in.readObject();
        this.segmentSeperator = (String) in.readObject();
        this.seqCheckControlNumbs = in.readBoolean();
        this.seqCheckGroupControlNumbs = in.readBoolean();
        this.transSetControlNumb = (String) in.readObject();
        this.useApplicationId = in.readBoolean();
        this.useSpecifyCommunity = in.readBoolean();
        this.useX12TestIndicator = in.readBoolean();
        this.x12TestIndicator = (String) in.readObject();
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
        out.writeBoolean(this.acceptGroups);
        out.writeObject(this.applicationId);
        out.writeObject(this.authCode);
        out.writeObject(this.authCodeQualifier);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.compositeElementSeperator);
        out.writeObject(this.compositeElementSeperatorInbound);
        out.writeObject(this.customRejectionTypes);
        out.writeObject(this.dupAction);
        out.writeBoolean(this.dupCheckControlNumbs);
        out.writeBoolean(this.dupCheckGroupControlNumbs);
        out.writeObject(this.elementSeperator);
        out.writeObject(this.envelopeTimeout);
        out.writeObject(this.generateAckRule);
        out.writeObject(this.groupAckWaitTime);
        out.writeObject(this.groupControlNumber);
        out.writeObject(this.groupTimeFormat);
        out.writeObject(this.groupTimeout);
        out.writeObject(this.groupTimeoutAction);
        out.writeBoolean(this.gsOnlyMode);
        out.writeObject(this.interchangeControlNumber);
        out.writeObject(this.interchangeControlVersion);
        out.writeObject(this.interchangeSenderId);
        out.writeObject(this.interchangeSenderIdQualifier);
        out.writeObject(this.maxNumbDocs);
        out.writeObject(this.nextGroupControl);
        out.writeObject(this.nextInterchangeControl);
        out.writeObject(this.outOfSeqAction);
        out.writeObject(this.rejectionRule);
        out.writeObject(this.repetitionSeperator);
        out.writeBoolean(this.requestTa1Acks);
        out.writeObject(this.responsibleAgencyCode);
        out.writeObject(this.securityCode);
        out.writeObject(this.securityCodeQualifier);
        out.writeObject(this.segmentSeperator);
        out.writeBoolean(this.seqCheckControlNumbs);
        out.writeBoolean(this.seqCheckGroupControlNumbs);
        out.writeObject(this.transSetControlNumb);
        out.writeBoolean(this.useApplicationId);
        out.writeBoolean(this.useSpecifyCommunity);
        out.writeBoolean(this.useX12TestIndicator);
        out.writeObject(this.x12TestIndicator);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
