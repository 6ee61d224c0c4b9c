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
 * Contains properties for EDIFACT messaging profiles: the syntax version, the interchange
 * identification, the envelope settings and the control number checks.
 */
@Entity
@Table(name = "MessagingProfilesEdifact")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Edifact extends MessagingProfile implements EdiProfile, PersistenceCapable, Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "EDIFACT";

    @Column(name = "Acceptgroups")
    private boolean acceptgroups;

    @Column(name = "AckTimeout")
    private String ackTimeout;

    @Column(name = "AppRef")
    private String appRef;

    @Column(name = "CharEncodingCoded")
    private String charEncodingCoded;

    @Column(name = "CommunicationsAgreementId")
    private String communicationsAgreementId;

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

    @Column(name = "ComponentElementSeperator")
    private String componentElementSeperator;

    @Column(name = "ControlReference")
    private String controlReference;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "DecimalMark")
    private String decimalMark;

    @Column(name = "DocumentControlNumber")
    private String documentControlNumber;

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

    @Column(name = "ForceGenerateUNA")
    private boolean forceGenerateUNA;

    @Column(name = "GenerateAckRule")
    private String generateAckRule;

    @Column(name = "GenerateAckType")
    private String generateAckType;

    @Column(name = "GroupTimeout")
    private String groupTimeout;

    @Column(name = "GroupTimeoutAction")
    private String groupTimeoutAction;

    @Column(name = "IdCodeQualifier")
    private String idCodeQualifier;

    @Column(name = "MaxNumbDocs")
    private int maxNumbDocs;

    @Column(name = "NextGroupControl")
    private String nextGroupControl;

    @Column(name = "NextInterchangeControl")
    private String nextInterchangeControl;

    @Column(name = "OutOfSeqAction")
    private String outOfSeqAction;

    @Column(name = "PartnerId")
    private String partnerId;

    @Column(name = "PartnerIdInternalId")
    private String partnerIdInternalId;

    @Column(name = "PartnerIdInternalSubId")
    private String partnerIdInternalSubId;

    @Column(name = "ProcessingPriorityCode")
    private String processingPriorityCode;

    @Column(name = "RecipientRefPassword")
    private String recipientRefPassword;

    @Column(name = "RecipientRefPasswordQualifier")
    private String recipientRefPasswordQualifier;

    @Column(name = "RejectionRule")
    private String rejectionRule;

    @Column(name = "ReleaseChar")
    private String releaseChar;

    @Column(name = "RepeatingElementSeperator")
    private String repeatingElementSeperator;

    @Column(name = "RequestAcks")
    private boolean requestAcks;

    @Column(name = "SegmentSeperator")
    private String segmentSeperator;

    @Column(name = "SeqCheckControlNumbs")
    private boolean seqCheckControlNumbs;

    @Column(name = "SeqCheckGroupControlNumbs")
    private boolean seqCheckGroupControlNumbs;

    @Column(name = "ServiceCodeDirNumber")
    private int serviceCodeDirNumber;

    @Column(name = "SyntaxIdentifier")
    private String syntaxIdentifier;

    @Column(name = "TestIndicator")
    private String testIndicator;

    @Column(name = "UseApplicationReference")
    private boolean useApplicationReference;

    @Column(name = "UseCommunicationAgreementId")
    private boolean useCommunicationAgreementId;

    @Column(name = "UseDefaultSyntax")
    private boolean useDefaultSyntax;

    /**
     * Should we use the specific community values.
     */
    @Column(name = "UseSpecifyCommunity")
    private boolean useSpecifyCommunity;

    @Column(name = "UseSyntaxIdentifier")
    private boolean useSyntaxIdentifier;

    @Column(name = "UseTestIndicator")
    private boolean useTestIndicator;

    @Column(name = "Version")
    private String version;

    @Column(name = "VersionGroup")
    private String versionGroup;

    /**
     * Default constructor.
     */
    public Edifact() {
    }

    /**
     * Constructor for new messaging profiles of a syntax version.
     * @param name Name of the component.
     * @param messagingStandard Messaging standard of this component.
     * @param version The syntax version.
     * @param versionGroup The syntax version group.
     * @param owningMessagingExtension Messaging Extension the component belongs to.
     */
    public Edifact(String name, String messagingStandard, String version, String versionGroup,
            MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
        pcSetversion(this, version);
        pcSetversionGroup(this, versionGroup);
    }

    /**
     * The profile is complete once a partner id has been set.
     * @return true if the partner id is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(pcGetpartnerId(this));
    }

    /**
     * Builds the routing id from the version group, the partner id, its code qualifier and its
     * internal id and sub-id, and sets it as the identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { pcGetversionGroup(this), pcGetpartnerId(this), pcGetidCodeQualifier(this), pcGetpartnerIdInternalId(this),
                pcGetpartnerIdInternalSubId(this) };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }


    public String getVersionGroup() {
        return pcGetversionGroup(this);
    }

    public String getVersion() {
        return pcGetversion(this);
    }

    public String getSyntaxIdentifier() {
        return pcGetsyntaxIdentifier(this);
    }

    public String getAppRef() {
        return pcGetappRef(this);
    }

    public String getCommunicationsAgreementId() {
        return pcGetcommunicationsAgreementId(this);
    }

    public String getTestIndicator() {
        return pcGettestIndicator(this);
    }

    public String getGenerateAckRule() {
        return pcGetgenerateAckRule(this);
    }

    public String getGenerateAckType() {
        return pcGetgenerateAckType(this);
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

    public String getControlReference() {
        return pcGetcontrolReference(this);
    }

    public String getAckTimeout() {
        return pcGetackTimeout(this);
    }

    public String getEnvelopeTimeout() {
        return pcGetenvelopeTimeout(this);
    }

    public String getRecipientRefPasswordQualifier() {
        return pcGetrecipientRefPasswordQualifier(this);
    }

    public String getRecipientRefPassword() {
        return pcGetrecipientRefPassword(this);
    }

    public String getProcessingPriorityCode() {
        return pcGetprocessingPriorityCode(this);
    }

    public String getDocumentControlNumber() {
        return pcGetdocumentControlNumber(this);
    }

    public String getCharEncodingCoded() {
        return pcGetcharEncodingCoded(this);
    }

    public String getComponentElementSeperator() {
        return pcGetcomponentElementSeperator(this);
    }

    public String getElementSeperator() {
        return pcGetelementSeperator(this);
    }

    public String getDecimalMark() {
        return pcGetdecimalMark(this);
    }

    public String getReleaseChar() {
        return pcGetreleaseChar(this);
    }

    public String getSegmentSeperator() {
        return pcGetsegmentSeperator(this);
    }

    public String getRepeatingElementSeperator() {
        return pcGetrepeatingElementSeperator(this);
    }

    public String getGroupTimeout() {
        return pcGetgroupTimeout(this);
    }

    public String getGroupTimeoutAction() {
        return pcGetgroupTimeoutAction(this);
    }

    public void setIdCodeQualifier(String idCodeQualifier) {
        pcSetidCodeQualifier(this, idCodeQualifier);
    }

    public void setPartnerId(String partnerId) {
        pcSetpartnerId(this, partnerId);
    }

    public void setPartnerIdInternalId(String partnerIdInternalId) {
        pcSetpartnerIdInternalId(this, partnerIdInternalId);
    }

    public void setPartnerIdInternalSubId(String partnerIdInternalSubId) {
        pcSetpartnerIdInternalSubId(this, partnerIdInternalSubId);
    }

    public int getMaxNumbDocs() {
        return pcGetmaxNumbDocs(this);
    }

    public int getServiceCodeDirNumber() {
        return pcGetserviceCodeDirNumber(this);
    }

    public boolean isUseSyntaxIdentifier() {
        return pcGetuseSyntaxIdentifier(this);
    }

    public boolean isUseApplicationReference() {
        return pcGetuseApplicationReference(this);
    }

    public boolean isUseCommunicationAgreementId() {
        return pcGetuseCommunicationAgreementId(this);
    }

    public boolean isUseTestIndicator() {
        return pcGetuseTestIndicator(this);
    }

    public boolean isSeqCheckControlNumbs() {
        return pcGetseqCheckControlNumbs(this);
    }

    public void setSeqCheckControlNumbs(boolean seqCheckControlNumbs) {
        pcSetseqCheckControlNumbs(this, seqCheckControlNumbs);
    }

    public boolean isSeqCheckGroupControlNumbs() {
        return pcGetseqCheckGroupControlNumbs(this);
    }

    public void setSeqCheckGroupControlNumbs(boolean seqCheckGroupControlNumbs) {
        pcSetseqCheckGroupControlNumbs(this, seqCheckGroupControlNumbs);
    }

    public boolean isDupCheckControlNumbs() {
        return pcGetdupCheckControlNumbs(this);
    }

    public void setDupCheckControlNumbs(boolean dupCheckControlNumbs) {
        pcSetdupCheckControlNumbs(this, dupCheckControlNumbs);
    }

    public boolean isDupCheckGroupControlNumbs() {
        return pcGetdupCheckGroupControlNumbs(this);
    }

    public void setDupCheckGroupControlNumbs(boolean dupCheckGroupControlNumbs) {
        pcSetdupCheckGroupControlNumbs(this, dupCheckGroupControlNumbs);
    }

    public boolean isUseDefaultSyntax() {
        return pcGetuseDefaultSyntax(this);
    }

    public boolean isForceGenerateUNA() {
        return pcGetforceGenerateUNA(this);
    }

    public boolean isRequestAcks() {
        return pcGetrequestAcks(this);
    }

    public boolean isAcceptgroups() {
        return pcGetacceptgroups(this);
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
    private static String[] pcFieldNames = new String[] { "acceptgroups", "ackTimeout", "appRef", "charEncodingCoded", "communicationsAgreementId", "community", "communityMsgProfile", "componentElementSeperator", "controlReference", "customRejectionTypes", "decimalMark", "documentControlNumber", "dupAction", "dupCheckControlNumbs", "dupCheckGroupControlNumbs", "elementSeperator", "envelopeTimeout", "forceGenerateUNA", "generateAckRule", "generateAckType", "groupTimeout", "groupTimeoutAction", "idCodeQualifier", "maxNumbDocs", "nextGroupControl", "nextInterchangeControl", "outOfSeqAction", "partnerId", "partnerIdInternalId", "partnerIdInternalSubId", "processingPriorityCode", "recipientRefPassword", "recipientRefPasswordQualifier", "rejectionRule", "releaseChar", "repeatingElementSeperator", "requestAcks", "segmentSeperator", "seqCheckControlNumbs", "seqCheckGroupControlNumbs", "serviceCodeDirNumber", "syntaxIdentifier", "testIndicator", "useApplicationReference", "useCommunicationAgreementId", "useDefaultSyntax", "useSpecifyCommunity", "useSyntaxIdentifier", "useTestIndicator", "version", "versionGroup" };
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    static Class stringClass;
    static Class messagingProfileClass;
    static Class edifactClass;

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
        pcFieldTypes = new Class[] { Boolean.TYPE, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE, Boolean.TYPE, stringClass, stringClass, Boolean.TYPE, stringClass, stringClass, stringClass, stringClass, stringClass, Integer.TYPE, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, stringClass, Boolean.TYPE, stringClass, Boolean.TYPE, Boolean.TYPE, Integer.TYPE, stringClass, stringClass, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, stringClass, stringClass };
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
        edifactClass = (edifactClass == null) ? classForName("com.elronor.collaboration.messagingprofile.Edifact") : edifactClass;
        org.apache.openjpa.enhance.PCRegistry.register(edifactClass, pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "Edifact", new Edifact());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected void pcClearFields() {
        super.pcClearFields();
        acceptgroups = false;
        ackTimeout = null;
        appRef = null;
        charEncodingCoded = null;
        communicationsAgreementId = null;
        community = null;
        communityMsgProfile = null;
        componentElementSeperator = null;
        controlReference = null;
        customRejectionTypes = null;
        decimalMark = null;
        documentControlNumber = null;
        dupAction = null;
        dupCheckControlNumbs = false;
        dupCheckGroupControlNumbs = false;
        elementSeperator = null;
        envelopeTimeout = null;
        forceGenerateUNA = false;
        generateAckRule = null;
        generateAckType = null;
        groupTimeout = null;
        groupTimeoutAction = null;
        idCodeQualifier = null;
        maxNumbDocs = 0;
        nextGroupControl = null;
        nextInterchangeControl = null;
        outOfSeqAction = null;
        partnerId = null;
        partnerIdInternalId = null;
        partnerIdInternalSubId = null;
        processingPriorityCode = null;
        recipientRefPassword = null;
        recipientRefPasswordQualifier = null;
        rejectionRule = null;
        releaseChar = null;
        repeatingElementSeperator = null;
        requestAcks = false;
        segmentSeperator = null;
        seqCheckControlNumbs = false;
        seqCheckGroupControlNumbs = false;
        serviceCodeDirNumber = 0;
        syntaxIdentifier = null;
        testIndicator = null;
        useApplicationReference = false;
        useCommunicationAgreementId = false;
        useDefaultSyntax = false;
        useSpecifyCommunity = false;
        useSyntaxIdentifier = false;
        useTestIndicator = false;
        version = null;
        versionGroup = null;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
        Edifact result = new Edifact();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        Edifact result = new Edifact();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 51 + com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            this.acceptgroups = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 1:
            this.ackTimeout = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 2:
            this.appRef = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 3:
            this.charEncodingCoded = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 4:
            this.communicationsAgreementId = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 5:
            this.community = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 6:
            this.communityMsgProfile = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 7:
            this.componentElementSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 8:
            this.controlReference = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 9:
            this.customRejectionTypes = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 10:
            this.decimalMark = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 11:
            this.documentControlNumber = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 12:
            this.dupAction = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 13:
            this.dupCheckControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 14:
            this.dupCheckGroupControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 15:
            this.elementSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 16:
            this.envelopeTimeout = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 17:
            this.forceGenerateUNA = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 18:
            this.generateAckRule = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 19:
            this.generateAckType = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 20:
            this.groupTimeout = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 21:
            this.groupTimeoutAction = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 22:
            this.idCodeQualifier = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 23:
            this.maxNumbDocs = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        case 24:
            this.nextGroupControl = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 25:
            this.nextInterchangeControl = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 26:
            this.outOfSeqAction = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 27:
            this.partnerId = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 28:
            this.partnerIdInternalId = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 29:
            this.partnerIdInternalSubId = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 30:
            this.processingPriorityCode = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 31:
            this.recipientRefPassword = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 32:
            this.recipientRefPasswordQualifier = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 33:
            this.rejectionRule = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 34:
            this.releaseChar = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 35:
            this.repeatingElementSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 36:
            this.requestAcks = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 37:
            this.segmentSeperator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 38:
            this.seqCheckControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 39:
            this.seqCheckGroupControlNumbs = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 40:
            this.serviceCodeDirNumber = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        case 41:
            this.syntaxIdentifier = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 42:
            this.testIndicator = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 43:
            this.useApplicationReference = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 44:
            this.useCommunicationAgreementId = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 45:
            this.useDefaultSyntax = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 46:
            this.useSpecifyCommunity = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 47:
            this.useSyntaxIdentifier = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 48:
            this.useTestIndicator = this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 49:
            this.version = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 50:
            this.versionGroup = (String) this.pcStateManager.replaceStringField(this, fieldIndex);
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
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.acceptgroups);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, fieldIndex, this.ackTimeout);
            return;
        case 2:
            this.pcStateManager.providedStringField(this, fieldIndex, this.appRef);
            return;
        case 3:
            this.pcStateManager.providedStringField(this, fieldIndex, this.charEncodingCoded);
            return;
        case 4:
            this.pcStateManager.providedStringField(this, fieldIndex, this.communicationsAgreementId);
            return;
        case 5:
            this.pcStateManager.providedStringField(this, fieldIndex, this.community);
            return;
        case 6:
            this.pcStateManager.providedStringField(this, fieldIndex, this.communityMsgProfile);
            return;
        case 7:
            this.pcStateManager.providedStringField(this, fieldIndex, this.componentElementSeperator);
            return;
        case 8:
            this.pcStateManager.providedStringField(this, fieldIndex, this.controlReference);
            return;
        case 9:
            this.pcStateManager.providedStringField(this, fieldIndex, this.customRejectionTypes);
            return;
        case 10:
            this.pcStateManager.providedStringField(this, fieldIndex, this.decimalMark);
            return;
        case 11:
            this.pcStateManager.providedStringField(this, fieldIndex, this.documentControlNumber);
            return;
        case 12:
            this.pcStateManager.providedStringField(this, fieldIndex, this.dupAction);
            return;
        case 13:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.dupCheckControlNumbs);
            return;
        case 14:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.dupCheckGroupControlNumbs);
            return;
        case 15:
            this.pcStateManager.providedStringField(this, fieldIndex, this.elementSeperator);
            return;
        case 16:
            this.pcStateManager.providedStringField(this, fieldIndex, this.envelopeTimeout);
            return;
        case 17:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.forceGenerateUNA);
            return;
        case 18:
            this.pcStateManager.providedStringField(this, fieldIndex, this.generateAckRule);
            return;
        case 19:
            this.pcStateManager.providedStringField(this, fieldIndex, this.generateAckType);
            return;
        case 20:
            this.pcStateManager.providedStringField(this, fieldIndex, this.groupTimeout);
            return;
        case 21:
            this.pcStateManager.providedStringField(this, fieldIndex, this.groupTimeoutAction);
            return;
        case 22:
            this.pcStateManager.providedStringField(this, fieldIndex, this.idCodeQualifier);
            return;
        case 23:
            this.pcStateManager.providedIntField(this, fieldIndex, this.maxNumbDocs);
            return;
        case 24:
            this.pcStateManager.providedStringField(this, fieldIndex, this.nextGroupControl);
            return;
        case 25:
            this.pcStateManager.providedStringField(this, fieldIndex, this.nextInterchangeControl);
            return;
        case 26:
            this.pcStateManager.providedStringField(this, fieldIndex, this.outOfSeqAction);
            return;
        case 27:
            this.pcStateManager.providedStringField(this, fieldIndex, this.partnerId);
            return;
        case 28:
            this.pcStateManager.providedStringField(this, fieldIndex, this.partnerIdInternalId);
            return;
        case 29:
            this.pcStateManager.providedStringField(this, fieldIndex, this.partnerIdInternalSubId);
            return;
        case 30:
            this.pcStateManager.providedStringField(this, fieldIndex, this.processingPriorityCode);
            return;
        case 31:
            this.pcStateManager.providedStringField(this, fieldIndex, this.recipientRefPassword);
            return;
        case 32:
            this.pcStateManager.providedStringField(this, fieldIndex, this.recipientRefPasswordQualifier);
            return;
        case 33:
            this.pcStateManager.providedStringField(this, fieldIndex, this.rejectionRule);
            return;
        case 34:
            this.pcStateManager.providedStringField(this, fieldIndex, this.releaseChar);
            return;
        case 35:
            this.pcStateManager.providedStringField(this, fieldIndex, this.repeatingElementSeperator);
            return;
        case 36:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.requestAcks);
            return;
        case 37:
            this.pcStateManager.providedStringField(this, fieldIndex, this.segmentSeperator);
            return;
        case 38:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.seqCheckControlNumbs);
            return;
        case 39:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.seqCheckGroupControlNumbs);
            return;
        case 40:
            this.pcStateManager.providedIntField(this, fieldIndex, this.serviceCodeDirNumber);
            return;
        case 41:
            this.pcStateManager.providedStringField(this, fieldIndex, this.syntaxIdentifier);
            return;
        case 42:
            this.pcStateManager.providedStringField(this, fieldIndex, this.testIndicator);
            return;
        case 43:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useApplicationReference);
            return;
        case 44:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useCommunicationAgreementId);
            return;
        case 45:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useDefaultSyntax);
            return;
        case 46:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useSpecifyCommunity);
            return;
        case 47:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useSyntaxIdentifier);
            return;
        case 48:
            this.pcStateManager.providedBooleanField(this, fieldIndex, this.useTestIndicator);
            return;
        case 49:
            this.pcStateManager.providedStringField(this, fieldIndex, this.version);
            return;
        case 50:
            this.pcStateManager.providedStringField(this, fieldIndex, this.versionGroup);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(Edifact obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
        case 0:
            this.acceptgroups = obj.acceptgroups;
            return;
        case 1:
            this.ackTimeout = obj.ackTimeout;
            return;
        case 2:
            this.appRef = obj.appRef;
            return;
        case 3:
            this.charEncodingCoded = obj.charEncodingCoded;
            return;
        case 4:
            this.communicationsAgreementId = obj.communicationsAgreementId;
            return;
        case 5:
            this.community = obj.community;
            return;
        case 6:
            this.communityMsgProfile = obj.communityMsgProfile;
            return;
        case 7:
            this.componentElementSeperator = obj.componentElementSeperator;
            return;
        case 8:
            this.controlReference = obj.controlReference;
            return;
        case 9:
            this.customRejectionTypes = obj.customRejectionTypes;
            return;
        case 10:
            this.decimalMark = obj.decimalMark;
            return;
        case 11:
            this.documentControlNumber = obj.documentControlNumber;
            return;
        case 12:
            this.dupAction = obj.dupAction;
            return;
        case 13:
            this.dupCheckControlNumbs = obj.dupCheckControlNumbs;
            return;
        case 14:
            this.dupCheckGroupControlNumbs = obj.dupCheckGroupControlNumbs;
            return;
        case 15:
            this.elementSeperator = obj.elementSeperator;
            return;
        case 16:
            this.envelopeTimeout = obj.envelopeTimeout;
            return;
        case 17:
            this.forceGenerateUNA = obj.forceGenerateUNA;
            return;
        case 18:
            this.generateAckRule = obj.generateAckRule;
            return;
        case 19:
            this.generateAckType = obj.generateAckType;
            return;
        case 20:
            this.groupTimeout = obj.groupTimeout;
            return;
        case 21:
            this.groupTimeoutAction = obj.groupTimeoutAction;
            return;
        case 22:
            this.idCodeQualifier = obj.idCodeQualifier;
            return;
        case 23:
            this.maxNumbDocs = obj.maxNumbDocs;
            return;
        case 24:
            this.nextGroupControl = obj.nextGroupControl;
            return;
        case 25:
            this.nextInterchangeControl = obj.nextInterchangeControl;
            return;
        case 26:
            this.outOfSeqAction = obj.outOfSeqAction;
            return;
        case 27:
            this.partnerId = obj.partnerId;
            return;
        case 28:
            this.partnerIdInternalId = obj.partnerIdInternalId;
            return;
        case 29:
            this.partnerIdInternalSubId = obj.partnerIdInternalSubId;
            return;
        case 30:
            this.processingPriorityCode = obj.processingPriorityCode;
            return;
        case 31:
            this.recipientRefPassword = obj.recipientRefPassword;
            return;
        case 32:
            this.recipientRefPasswordQualifier = obj.recipientRefPasswordQualifier;
            return;
        case 33:
            this.rejectionRule = obj.rejectionRule;
            return;
        case 34:
            this.releaseChar = obj.releaseChar;
            return;
        case 35:
            this.repeatingElementSeperator = obj.repeatingElementSeperator;
            return;
        case 36:
            this.requestAcks = obj.requestAcks;
            return;
        case 37:
            this.segmentSeperator = obj.segmentSeperator;
            return;
        case 38:
            this.seqCheckControlNumbs = obj.seqCheckControlNumbs;
            return;
        case 39:
            this.seqCheckGroupControlNumbs = obj.seqCheckGroupControlNumbs;
            return;
        case 40:
            this.serviceCodeDirNumber = obj.serviceCodeDirNumber;
            return;
        case 41:
            this.syntaxIdentifier = obj.syntaxIdentifier;
            return;
        case 42:
            this.testIndicator = obj.testIndicator;
            return;
        case 43:
            this.useApplicationReference = obj.useApplicationReference;
            return;
        case 44:
            this.useCommunicationAgreementId = obj.useCommunicationAgreementId;
            return;
        case 45:
            this.useDefaultSyntax = obj.useDefaultSyntax;
            return;
        case 46:
            this.useSpecifyCommunity = obj.useSpecifyCommunity;
            return;
        case 47:
            this.useSyntaxIdentifier = obj.useSyntaxIdentifier;
            return;
        case 48:
            this.useTestIndicator = obj.useTestIndicator;
            return;
        case 49:
            this.version = obj.version;
            return;
        case 50:
            this.versionGroup = obj.versionGroup;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObject, int[] fieldIndices) {
        Edifact other = (Edifact) fromObject;
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i)
            this.pcCopyField(other, fieldIndices[i]);
    }

    private static final boolean pcGetacceptgroups(Edifact o) {
        if (o.pcStateManager == null)
            return o.acceptgroups;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.acceptgroups;
    }

    private static final void pcSetacceptgroups(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.acceptgroups = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 0, o.acceptgroups, val, 0);
    }

    private static final String pcGetackTimeout(Edifact o) {
        if (o.pcStateManager == null)
            return o.ackTimeout;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.ackTimeout;
    }

    private static final void pcSetackTimeout(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.ackTimeout = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 1, o.ackTimeout, val, 0);
    }

    private static final String pcGetappRef(Edifact o) {
        if (o.pcStateManager == null)
            return o.appRef;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.appRef;
    }

    private static final void pcSetappRef(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.appRef = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.appRef, val, 0);
    }

    private static final String pcGetcharEncodingCoded(Edifact o) {
        if (o.pcStateManager == null)
            return o.charEncodingCoded;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.charEncodingCoded;
    }

    private static final void pcSetcharEncodingCoded(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.charEncodingCoded = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 3, o.charEncodingCoded, val, 0);
    }

    private static final String pcGetcommunicationsAgreementId(Edifact o) {
        if (o.pcStateManager == null)
            return o.communicationsAgreementId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.communicationsAgreementId;
    }

    private static final void pcSetcommunicationsAgreementId(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.communicationsAgreementId = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 4, o.communicationsAgreementId, val, 0);
    }

    private static final String pcGetcommunity(Edifact o) {
        if (o.pcStateManager == null)
            return o.community;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return o.community;
    }

    private static final void pcSetcommunity(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.community = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 5, o.community, val, 0);
    }

    private static final String pcGetcommunityMsgProfile(Edifact o) {
        if (o.pcStateManager == null)
            return o.communityMsgProfile;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return o.communityMsgProfile;
    }

    private static final void pcSetcommunityMsgProfile(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.communityMsgProfile = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.communityMsgProfile, val, 0);
    }

    private static final String pcGetcomponentElementSeperator(Edifact o) {
        if (o.pcStateManager == null)
            return o.componentElementSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return o.componentElementSeperator;
    }

    private static final void pcSetcomponentElementSeperator(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.componentElementSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 7, o.componentElementSeperator, val, 0);
    }

    private static final String pcGetcontrolReference(Edifact o) {
        if (o.pcStateManager == null)
            return o.controlReference;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return o.controlReference;
    }

    private static final void pcSetcontrolReference(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.controlReference = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 8, o.controlReference, val, 0);
    }

    private static final String pcGetcustomRejectionTypes(Edifact o) {
        if (o.pcStateManager == null)
            return o.customRejectionTypes;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return o.customRejectionTypes;
    }

    private static final void pcSetcustomRejectionTypes(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.customRejectionTypes = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 9, o.customRejectionTypes, val, 0);
    }

    private static final String pcGetdecimalMark(Edifact o) {
        if (o.pcStateManager == null)
            return o.decimalMark;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return o.decimalMark;
    }

    private static final void pcSetdecimalMark(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.decimalMark = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 10, o.decimalMark, val, 0);
    }

    private static final String pcGetdocumentControlNumber(Edifact o) {
        if (o.pcStateManager == null)
            return o.documentControlNumber;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return o.documentControlNumber;
    }

    private static final void pcSetdocumentControlNumber(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.documentControlNumber = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 11, o.documentControlNumber, val, 0);
    }

    private static final String pcGetdupAction(Edifact o) {
        if (o.pcStateManager == null)
            return o.dupAction;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return o.dupAction;
    }

    private static final void pcSetdupAction(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.dupAction = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 12, o.dupAction, val, 0);
    }

    private static final boolean pcGetdupCheckControlNumbs(Edifact o) {
        if (o.pcStateManager == null)
            return o.dupCheckControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return o.dupCheckControlNumbs;
    }

    private static final void pcSetdupCheckControlNumbs(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.dupCheckControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 13, o.dupCheckControlNumbs, val, 0);
    }

    private static final boolean pcGetdupCheckGroupControlNumbs(Edifact o) {
        if (o.pcStateManager == null)
            return o.dupCheckGroupControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 14);
        return o.dupCheckGroupControlNumbs;
    }

    private static final void pcSetdupCheckGroupControlNumbs(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.dupCheckGroupControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 14, o.dupCheckGroupControlNumbs, val, 0);
    }

    private static final String pcGetelementSeperator(Edifact o) {
        if (o.pcStateManager == null)
            return o.elementSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 15);
        return o.elementSeperator;
    }

    private static final void pcSetelementSeperator(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.elementSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 15, o.elementSeperator, val, 0);
    }

    private static final String pcGetenvelopeTimeout(Edifact o) {
        if (o.pcStateManager == null)
            return o.envelopeTimeout;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 16);
        return o.envelopeTimeout;
    }

    private static final void pcSetenvelopeTimeout(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.envelopeTimeout = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 16, o.envelopeTimeout, val, 0);
    }

    private static final boolean pcGetforceGenerateUNA(Edifact o) {
        if (o.pcStateManager == null)
            return o.forceGenerateUNA;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 17);
        return o.forceGenerateUNA;
    }

    private static final void pcSetforceGenerateUNA(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.forceGenerateUNA = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 17, o.forceGenerateUNA, val, 0);
    }

    private static final String pcGetgenerateAckRule(Edifact o) {
        if (o.pcStateManager == null)
            return o.generateAckRule;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 18);
        return o.generateAckRule;
    }

    private static final void pcSetgenerateAckRule(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.generateAckRule = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 18, o.generateAckRule, val, 0);
    }

    private static final String pcGetgenerateAckType(Edifact o) {
        if (o.pcStateManager == null)
            return o.generateAckType;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 19);
        return o.generateAckType;
    }

    private static final void pcSetgenerateAckType(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.generateAckType = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 19, o.generateAckType, val, 0);
    }

    private static final String pcGetgroupTimeout(Edifact o) {
        if (o.pcStateManager == null)
            return o.groupTimeout;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 20);
        return o.groupTimeout;
    }

    private static final void pcSetgroupTimeout(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.groupTimeout = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 20, o.groupTimeout, val, 0);
    }

    private static final String pcGetgroupTimeoutAction(Edifact o) {
        if (o.pcStateManager == null)
            return o.groupTimeoutAction;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 21);
        return o.groupTimeoutAction;
    }

    private static final void pcSetgroupTimeoutAction(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.groupTimeoutAction = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 21, o.groupTimeoutAction, val, 0);
    }

    private static final String pcGetidCodeQualifier(Edifact o) {
        if (o.pcStateManager == null)
            return o.idCodeQualifier;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 22);
        return o.idCodeQualifier;
    }

    private static final void pcSetidCodeQualifier(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.idCodeQualifier = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 22, o.idCodeQualifier, val, 0);
    }

    private static final int pcGetmaxNumbDocs(Edifact o) {
        if (o.pcStateManager == null)
            return o.maxNumbDocs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 23);
        return o.maxNumbDocs;
    }

    private static final void pcSetmaxNumbDocs(Edifact o, int val) {
        if (o.pcStateManager == null) {
            o.maxNumbDocs = val;
            return;
        }
        o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 23, o.maxNumbDocs, val, 0);
    }

    private static final String pcGetnextGroupControl(Edifact o) {
        if (o.pcStateManager == null)
            return o.nextGroupControl;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 24);
        return o.nextGroupControl;
    }

    private static final void pcSetnextGroupControl(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.nextGroupControl = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 24, o.nextGroupControl, val, 0);
    }

    private static final String pcGetnextInterchangeControl(Edifact o) {
        if (o.pcStateManager == null)
            return o.nextInterchangeControl;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 25);
        return o.nextInterchangeControl;
    }

    private static final void pcSetnextInterchangeControl(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.nextInterchangeControl = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 25, o.nextInterchangeControl, val, 0);
    }

    private static final String pcGetoutOfSeqAction(Edifact o) {
        if (o.pcStateManager == null)
            return o.outOfSeqAction;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 26);
        return o.outOfSeqAction;
    }

    private static final void pcSetoutOfSeqAction(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.outOfSeqAction = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 26, o.outOfSeqAction, val, 0);
    }

    private static final String pcGetpartnerId(Edifact o) {
        if (o.pcStateManager == null)
            return o.partnerId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 27);
        return o.partnerId;
    }

    private static final void pcSetpartnerId(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.partnerId = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 27, o.partnerId, val, 0);
    }

    private static final String pcGetpartnerIdInternalId(Edifact o) {
        if (o.pcStateManager == null)
            return o.partnerIdInternalId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 28);
        return o.partnerIdInternalId;
    }

    private static final void pcSetpartnerIdInternalId(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.partnerIdInternalId = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 28, o.partnerIdInternalId, val, 0);
    }

    private static final String pcGetpartnerIdInternalSubId(Edifact o) {
        if (o.pcStateManager == null)
            return o.partnerIdInternalSubId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 29);
        return o.partnerIdInternalSubId;
    }

    private static final void pcSetpartnerIdInternalSubId(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.partnerIdInternalSubId = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 29, o.partnerIdInternalSubId, val, 0);
    }

    private static final String pcGetprocessingPriorityCode(Edifact o) {
        if (o.pcStateManager == null)
            return o.processingPriorityCode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 30);
        return o.processingPriorityCode;
    }

    private static final void pcSetprocessingPriorityCode(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.processingPriorityCode = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 30, o.processingPriorityCode, val, 0);
    }

    private static final String pcGetrecipientRefPassword(Edifact o) {
        if (o.pcStateManager == null)
            return o.recipientRefPassword;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 31);
        return o.recipientRefPassword;
    }

    private static final void pcSetrecipientRefPassword(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.recipientRefPassword = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 31, o.recipientRefPassword, val, 0);
    }

    private static final String pcGetrecipientRefPasswordQualifier(Edifact o) {
        if (o.pcStateManager == null)
            return o.recipientRefPasswordQualifier;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 32);
        return o.recipientRefPasswordQualifier;
    }

    private static final void pcSetrecipientRefPasswordQualifier(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.recipientRefPasswordQualifier = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 32, o.recipientRefPasswordQualifier, val, 0);
    }

    private static final String pcGetrejectionRule(Edifact o) {
        if (o.pcStateManager == null)
            return o.rejectionRule;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 33);
        return o.rejectionRule;
    }

    private static final void pcSetrejectionRule(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.rejectionRule = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 33, o.rejectionRule, val, 0);
    }

    private static final String pcGetreleaseChar(Edifact o) {
        if (o.pcStateManager == null)
            return o.releaseChar;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 34);
        return o.releaseChar;
    }

    private static final void pcSetreleaseChar(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.releaseChar = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 34, o.releaseChar, val, 0);
    }

    private static final String pcGetrepeatingElementSeperator(Edifact o) {
        if (o.pcStateManager == null)
            return o.repeatingElementSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 35);
        return o.repeatingElementSeperator;
    }

    private static final void pcSetrepeatingElementSeperator(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.repeatingElementSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 35, o.repeatingElementSeperator, val, 0);
    }

    private static final boolean pcGetrequestAcks(Edifact o) {
        if (o.pcStateManager == null)
            return o.requestAcks;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 36);
        return o.requestAcks;
    }

    private static final void pcSetrequestAcks(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.requestAcks = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 36, o.requestAcks, val, 0);
    }

    private static final String pcGetsegmentSeperator(Edifact o) {
        if (o.pcStateManager == null)
            return o.segmentSeperator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 37);
        return o.segmentSeperator;
    }

    private static final void pcSetsegmentSeperator(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.segmentSeperator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 37, o.segmentSeperator, val, 0);
    }

    private static final boolean pcGetseqCheckControlNumbs(Edifact o) {
        if (o.pcStateManager == null)
            return o.seqCheckControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 38);
        return o.seqCheckControlNumbs;
    }

    private static final void pcSetseqCheckControlNumbs(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.seqCheckControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 38, o.seqCheckControlNumbs, val, 0);
    }

    private static final boolean pcGetseqCheckGroupControlNumbs(Edifact o) {
        if (o.pcStateManager == null)
            return o.seqCheckGroupControlNumbs;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 39);
        return o.seqCheckGroupControlNumbs;
    }

    private static final void pcSetseqCheckGroupControlNumbs(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.seqCheckGroupControlNumbs = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 39, o.seqCheckGroupControlNumbs, val, 0);
    }

    private static final int pcGetserviceCodeDirNumber(Edifact o) {
        if (o.pcStateManager == null)
            return o.serviceCodeDirNumber;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 40);
        return o.serviceCodeDirNumber;
    }

    private static final void pcSetserviceCodeDirNumber(Edifact o, int val) {
        if (o.pcStateManager == null) {
            o.serviceCodeDirNumber = val;
            return;
        }
        o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 40, o.serviceCodeDirNumber, val, 0);
    }

    private static final String pcGetsyntaxIdentifier(Edifact o) {
        if (o.pcStateManager == null)
            return o.syntaxIdentifier;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 41);
        return o.syntaxIdentifier;
    }

    private static final void pcSetsyntaxIdentifier(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.syntaxIdentifier = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 41, o.syntaxIdentifier, val, 0);
    }

    private static final String pcGettestIndicator(Edifact o) {
        if (o.pcStateManager == null)
            return o.testIndicator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 42);
        return o.testIndicator;
    }

    private static final void pcSettestIndicator(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.testIndicator = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 42, o.testIndicator, val, 0);
    }

    private static final boolean pcGetuseApplicationReference(Edifact o) {
        if (o.pcStateManager == null)
            return o.useApplicationReference;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 43);
        return o.useApplicationReference;
    }

    private static final void pcSetuseApplicationReference(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.useApplicationReference = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 43, o.useApplicationReference, val, 0);
    }

    private static final boolean pcGetuseCommunicationAgreementId(Edifact o) {
        if (o.pcStateManager == null)
            return o.useCommunicationAgreementId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 44);
        return o.useCommunicationAgreementId;
    }

    private static final void pcSetuseCommunicationAgreementId(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.useCommunicationAgreementId = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 44, o.useCommunicationAgreementId, val, 0);
    }

    private static final boolean pcGetuseDefaultSyntax(Edifact o) {
        if (o.pcStateManager == null)
            return o.useDefaultSyntax;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 45);
        return o.useDefaultSyntax;
    }

    private static final void pcSetuseDefaultSyntax(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.useDefaultSyntax = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 45, o.useDefaultSyntax, val, 0);
    }

    private static final boolean pcGetuseSpecifyCommunity(Edifact o) {
        if (o.pcStateManager == null)
            return o.useSpecifyCommunity;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 46);
        return o.useSpecifyCommunity;
    }

    private static final void pcSetuseSpecifyCommunity(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.useSpecifyCommunity = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 46, o.useSpecifyCommunity, val, 0);
    }

    private static final boolean pcGetuseSyntaxIdentifier(Edifact o) {
        if (o.pcStateManager == null)
            return o.useSyntaxIdentifier;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 47);
        return o.useSyntaxIdentifier;
    }

    private static final void pcSetuseSyntaxIdentifier(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.useSyntaxIdentifier = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 47, o.useSyntaxIdentifier, val, 0);
    }

    private static final boolean pcGetuseTestIndicator(Edifact o) {
        if (o.pcStateManager == null)
            return o.useTestIndicator;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 48);
        return o.useTestIndicator;
    }

    private static final void pcSetuseTestIndicator(Edifact o, boolean val) {
        if (o.pcStateManager == null) {
            o.useTestIndicator = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 48, o.useTestIndicator, val, 0);
    }

    private static final String pcGetversion(Edifact o) {
        if (o.pcStateManager == null)
            return o.version;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 49);
        return o.version;
    }

    private static final void pcSetversion(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.version = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 49, o.version, val, 0);
    }

    private static final String pcGetversionGroup(Edifact o) {
        if (o.pcStateManager == null)
            return o.versionGroup;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 50);
        return o.versionGroup;
    }

    private static final void pcSetversionGroup(Edifact o, String val) {
        if (o.pcStateManager == null) {
            o.versionGroup = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 50, o.versionGroup, val, 0);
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
        this.acceptgroups = in.readBoolean();
        this.ackTimeout = (String) in.readObject();
        this.appRef = (String) in.readObject();
        this.charEncodingCoded = (String) in.readObject();
        this.communicationsAgreementId = (String) in.readObject();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.componentElementSeperator = (String) in.readObject();
        this.controlReference = (String) in.readObject();
        this.customRejectionTypes = (String) in.readObject();
        this.decimalMark = (String) in.readObject();
        this.documentControlNumber = (String) in.readObject();
        this.dupAction = (String) in.readObject();
        this.dupCheckControlNumbs = in.readBoolean();
        this.dupCheckGroupControlNumbs = in.readBoolean();
        this.elementSeperator = (String) in.readObject();
        this.envelopeTimeout = (String) in.readObject();
        this.forceGenerateUNA = in.readBoolean();
        this.generateAckRule = (String) in.readObject();
        this.generateAckType = (String) in.readObject();
        this.groupTimeout = (String) in.readObject();
        this.groupTimeoutAction = (String) in.readObject();
        this.idCodeQualifier = (String) in.readObject();
        this.maxNumbDocs = in.readInt();
        this.nextGroupControl = (String) in.readObject();
        this.nextInterchangeControl = (String) in.readObject();
        this.outOfSeqAction = (String) in.readObject();
        this.partnerId = (String) in.readObject();
        this.partnerIdInternalId = (String) in.readObject();
        this.partnerIdInternalSubId = (String) in.readObject();
        this.processingPriorityCode = (String) in.readObject();
        this.recipientRefPassword = (String) in.readObject();
        this.recipientRefPasswordQualifier = (String) in.readObject();
        this.rejectionRule = (String) in.readObject();
        this.releaseChar = (String) in.readObject();
        this.repeatingElementSeperator = (String) in.readObject();
        this.requestAcks = in.readBoolean();
        this.segmentSeperator = (String) in.readObject();
        this.seqCheckControlNumbs = in.readBoolean();
        this.seqCheckGroupControlNumbs = in.readBoolean();
        this.serviceCodeDirNumber = in.readInt();
        this.syntaxIdentifier = (String) in.readObject();
        this.testIndicator = (String) in.readObject();
        this.useApplicationReference = in.readBoolean();
        this.useCommunicationAgreementId = in.readBoolean();
        this.useDefaultSyntax = in.readBoolean();
        this.useSpecifyCommunity = in.readBoolean();
        this.useSyntaxIdentifier = in.readBoolean();
        this.useTestIndicator = in.readBoolean();
        this.version = (String) in.readObject();
        this.versionGroup = (String) in.readObject();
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
        out.writeBoolean(this.acceptgroups);
        out.writeObject(this.ackTimeout);
        out.writeObject(this.appRef);
        out.writeObject(this.charEncodingCoded);
        out.writeObject(this.communicationsAgreementId);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.componentElementSeperator);
        out.writeObject(this.controlReference);
        out.writeObject(this.customRejectionTypes);
        out.writeObject(this.decimalMark);
        out.writeObject(this.documentControlNumber);
        out.writeObject(this.dupAction);
        out.writeBoolean(this.dupCheckControlNumbs);
        out.writeBoolean(this.dupCheckGroupControlNumbs);
        out.writeObject(this.elementSeperator);
        out.writeObject(this.envelopeTimeout);
        out.writeBoolean(this.forceGenerateUNA);
        out.writeObject(this.generateAckRule);
        out.writeObject(this.generateAckType);
        out.writeObject(this.groupTimeout);
        out.writeObject(this.groupTimeoutAction);
        out.writeObject(this.idCodeQualifier);
        out.writeInt(this.maxNumbDocs);
        out.writeObject(this.nextGroupControl);
        out.writeObject(this.nextInterchangeControl);
        out.writeObject(this.outOfSeqAction);
        out.writeObject(this.partnerId);
        out.writeObject(this.partnerIdInternalId);
        out.writeObject(this.partnerIdInternalSubId);
        out.writeObject(this.processingPriorityCode);
        out.writeObject(this.recipientRefPassword);
        out.writeObject(this.recipientRefPasswordQualifier);
        out.writeObject(this.rejectionRule);
        out.writeObject(this.releaseChar);
        out.writeObject(this.repeatingElementSeperator);
        out.writeBoolean(this.requestAcks);
        out.writeObject(this.segmentSeperator);
        out.writeBoolean(this.seqCheckControlNumbs);
        out.writeBoolean(this.seqCheckGroupControlNumbs);
        out.writeInt(this.serviceCodeDirNumber);
        out.writeObject(this.syntaxIdentifier);
        out.writeObject(this.testIndicator);
        out.writeBoolean(this.useApplicationReference);
        out.writeBoolean(this.useCommunicationAgreementId);
        out.writeBoolean(this.useDefaultSyntax);
        out.writeBoolean(this.useSpecifyCommunity);
        out.writeBoolean(this.useSyntaxIdentifier);
        out.writeBoolean(this.useTestIndicator);
        out.writeObject(this.version);
        out.writeObject(this.versionGroup);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
