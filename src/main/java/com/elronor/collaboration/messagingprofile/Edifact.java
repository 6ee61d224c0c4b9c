/*
 * Extends MessagingProfile with EDIFACT syntax, envelope, acknowledgement and control-number
 * settings, mapped to a joined table keyed by OID, and implements EdiProfile and Externalizable.
 * The syntax-version constructor sets version and version group. The rest is filled by the
 * database or by readExternal, and setters exist only for the control values, their check flags
 * and actions, the partner identification and the community. isComplete needs a non-blank partner
 * id. buildAgreementIdentifier turns the version group and partner identification into a routing
 * id through MessagingProfilesApi. writeExternal and readExternal stream the superclass state and
 * then every field in declaration order, so the two methods must stay in step.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.MessagingExtension;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Contains properties for EDIFACT messaging profiles: the syntax version, the interchange
 * identification, the envelope settings and the control number checks.
 */
@Entity
@Table(name = "MessagingProfilesEdifact")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Edifact extends MessagingProfile implements EdiProfile, Externalizable {

    /**
     * Checked against the stream's class descriptor when an instance is read; the field layout
     * itself is fixed only by writeExternal and readExternal, not by this value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "EDIFACT";

    @Column(name = "Acceptgroups")
    private boolean acceptgroups;

    /**
     * Timeouts are kept as text here and in envelopeTimeout and groupTimeout; nothing in this
     * class parses them or checks their range.
     */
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

    /**
     * Separators, the decimal mark and the release character are all plain strings, so nothing in
     * this class limits them to one character or keeps them from being null.
     */
    @Column(name = "ComponentElementSeperator")
    private String componentElementSeperator;

    @Column(name = "ControlReference")
    private String controlReference;

    /**
     * Held as a single string; any list inside it is not split or parsed here.
     */
    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "DecimalMark")
    private String decimalMark;

    @Column(name = "DocumentControlNumber")
    private String documentControlNumber;

    @Column(name = "DupAction")
    private String dupAction;

    /**
     * Settable, like the group variant and the two sequence-check flags, so these checks can be
     * switched on a stored profile without touching other settings.
     */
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

    /**
     * A primitive, so a new profile holds 0. It is streamed with writeInt rather than writeObject,
     * and readExternal must call readInt at the same position.
     */
    @Column(name = "MaxNumbDocs")
    private int maxNumbDocs;

    /**
     * The next group and interchange control values are strings with setters, so callers can store
     * an advanced value, which then persists with the profile.
     */
    @Column(name = "NextGroupControl")
    private String nextGroupControl;

    @Column(name = "NextInterchangeControl")
    private String nextInterchangeControl;

    @Column(name = "OutOfSeqAction")
    private String outOfSeqAction;

    /**
     * The only field isComplete checks, and the second part of the routing id built by
     * buildAgreementIdentifier, after versionGroup.
     */
    @Column(name = "PartnerId")
    private String partnerId;

    @Column(name = "PartnerIdInternalId")
    private String partnerIdInternalId;

    /**
     * The last part of the routing id; when unset it is passed as null rather than skipped.
     */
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

    /**
     * A primitive like maxNumbDocs, so it defaults to 0 and is streamed with writeInt.
     */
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

    /**
     * Set only by the syntax-version constructor, by persistence or by readExternal; the default
     * constructor leaves it null.
     */
    @Column(name = "Version")
    private String version;

    /**
     * The first part of the routing id; if it was never set, buildAgreementIdentifier passes null
     * in that position.
     */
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
        // The superclass gets name, standard and owning extension; every other setting keeps its
        // Java default: null strings, false flags and zero counts.
        super(name, messagingStandard, owningMessagingExtension);
        this.version = version;
        this.versionGroup = versionGroup;
    }

    /**
     * The profile is complete once a partner id has been set.
     * @return true if the partner id is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(this.partnerId);
    }

    /**
     * Builds the routing id from the version group, the partner id, its code qualifier and its
     * internal id and sub-id, and sets it as the identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        // Order matters: version group, partner id, qualifier, internal id, internal sub id. Unset
        // values go in as null, so the array always has five entries.
        String[] params = { this.versionGroup, this.partnerId, this.idCodeQualifier, this.partnerIdInternalId,
                this.partnerIdInternalSubId };
        // The built routing id is paired with the agreement identifier passed in; this method
        // returns nothing and changes the profile only through setIdentificationParams.
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }

    public String getVersionGroup() {
        return this.versionGroup;
    }

    public String getVersion() {
        return this.version;
    }

    public String getSyntaxIdentifier() {
        return this.syntaxIdentifier;
    }

    public String getAppRef() {
        return this.appRef;
    }

    public String getCommunicationsAgreementId() {
        return this.communicationsAgreementId;
    }

    public String getTestIndicator() {
        return this.testIndicator;
    }

    public String getGenerateAckRule() {
        return this.generateAckRule;
    }

    public String getGenerateAckType() {
        return this.generateAckType;
    }

    public String getNextInterchangeControl() {
        return this.nextInterchangeControl;
    }

    /**
     * No format check: any string, null included, is stored and persisted as given.
     */
    public void setNextInterchangeControl(String nextInterchangeControl) {
        this.nextInterchangeControl = nextInterchangeControl;
    }

    public String getNextGroupControl() {
        return this.nextGroupControl;
    }

    public void setNextGroupControl(String nextGroupControl) {
        this.nextGroupControl = nextGroupControl;
    }

    public String getRejectionRule() {
        return this.rejectionRule;
    }

    public String getCustomRejectionTypes() {
        return this.customRejectionTypes;
    }

    public String getOutOfSeqAction() {
        return this.outOfSeqAction;
    }

    public void setOutOfSeqAction(String outOfSeqAction) {
        this.outOfSeqAction = outOfSeqAction;
    }

    public String getDupAction() {
        return this.dupAction;
    }

    public void setDupAction(String dupAction) {
        this.dupAction = dupAction;
    }

    public String getControlReference() {
        return this.controlReference;
    }

    public String getAckTimeout() {
        return this.ackTimeout;
    }

    public String getEnvelopeTimeout() {
        return this.envelopeTimeout;
    }

    public String getRecipientRefPasswordQualifier() {
        return this.recipientRefPasswordQualifier;
    }

    public String getRecipientRefPassword() {
        return this.recipientRefPassword;
    }

    public String getProcessingPriorityCode() {
        return this.processingPriorityCode;
    }

    public String getDocumentControlNumber() {
        return this.documentControlNumber;
    }

    public String getCharEncodingCoded() {
        return this.charEncodingCoded;
    }

    public String getComponentElementSeperator() {
        return this.componentElementSeperator;
    }

    public String getElementSeperator() {
        return this.elementSeperator;
    }

    public String getDecimalMark() {
        return this.decimalMark;
    }

    public String getReleaseChar() {
        return this.releaseChar;
    }

    public String getSegmentSeperator() {
        return this.segmentSeperator;
    }

    public String getRepeatingElementSeperator() {
        return this.repeatingElementSeperator;
    }

    public String getGroupTimeout() {
        return this.groupTimeout;
    }

    public String getGroupTimeoutAction() {
        return this.groupTimeoutAction;
    }

    /**
     * The partner setters only assign the field and do not rebuild the routing id, so
     * buildAgreementIdentifier has to run afterwards for a change to reach the identification
     * parameters.
     */
    public void setIdCodeQualifier(String idCodeQualifier) {
        this.idCodeQualifier = idCodeQualifier;
    }

    /**
     * A null or blank value here makes isComplete return false.
     */
    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPartnerIdInternalId(String partnerIdInternalId) {
        this.partnerIdInternalId = partnerIdInternalId;
    }

    public void setPartnerIdInternalSubId(String partnerIdInternalSubId) {
        this.partnerIdInternalSubId = partnerIdInternalSubId;
    }

    public int getMaxNumbDocs() {
        return this.maxNumbDocs;
    }

    public int getServiceCodeDirNumber() {
        return this.serviceCodeDirNumber;
    }

    /**
     * Flags such as this one, useApplicationReference, useCommunicationAgreementId and
     * useTestIndicator sit next to the values they name: syntaxIdentifier, appRef,
     * communicationsAgreementId and testIndicator. Each getter returns its own field, and no check
     * ties a set flag to a present value.
     */
    public boolean isUseSyntaxIdentifier() {
        return this.useSyntaxIdentifier;
    }

    public boolean isUseApplicationReference() {
        return this.useApplicationReference;
    }

    public boolean isUseCommunicationAgreementId() {
        return this.useCommunicationAgreementId;
    }

    public boolean isUseTestIndicator() {
        return this.useTestIndicator;
    }

    public boolean isSeqCheckControlNumbs() {
        return this.seqCheckControlNumbs;
    }

    public void setSeqCheckControlNumbs(boolean seqCheckControlNumbs) {
        this.seqCheckControlNumbs = seqCheckControlNumbs;
    }

    public boolean isSeqCheckGroupControlNumbs() {
        return this.seqCheckGroupControlNumbs;
    }

    public void setSeqCheckGroupControlNumbs(boolean seqCheckGroupControlNumbs) {
        this.seqCheckGroupControlNumbs = seqCheckGroupControlNumbs;
    }

    public boolean isDupCheckControlNumbs() {
        return this.dupCheckControlNumbs;
    }

    public void setDupCheckControlNumbs(boolean dupCheckControlNumbs) {
        this.dupCheckControlNumbs = dupCheckControlNumbs;
    }

    public boolean isDupCheckGroupControlNumbs() {
        return this.dupCheckGroupControlNumbs;
    }

    public void setDupCheckGroupControlNumbs(boolean dupCheckGroupControlNumbs) {
        this.dupCheckGroupControlNumbs = dupCheckGroupControlNumbs;
    }

    public boolean isUseDefaultSyntax() {
        return this.useDefaultSyntax;
    }

    public boolean isForceGenerateUNA() {
        return this.forceGenerateUNA;
    }

    public boolean isRequestAcks() {
        return this.requestAcks;
    }

    /**
     * A primitive flag, so a new profile returns false until a stored or streamed value sets it.
     */
    public boolean isAcceptgroups() {
        return this.acceptgroups;
    }

    /**
     * There is no setter for this flag, so its value comes only from storage or readExternal.
     */
    @Override
    public boolean isUseSpecifyCommunity() {
        return this.useSpecifyCommunity;
    }

    @Override
    public String getCommunity() {
        return this.community;
    }

    /**
     * Only the community has a setter; communityMsgProfile and useSpecifyCommunity stay as loaded.
     */
    public void setCommunity(String community) {
        this.community = community;
    }

    @Override
    public String getCommunityMsgProfile() {
        return this.communityMsgProfile;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // writeExternal wrote the superclass state first, so it is read first. After that, each
        // field is read with the call that wrote it, in the same order: readBoolean for flags,
        // readInt for the two counts and readObject for strings.
        super.readExternal(in);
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
        // A readObject call at this position would throw, because writeInt put primitive data in
        // the stream here.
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
        // version and versionGroup come last, so a profile built with the syntax-version
        // constructor keeps them across the stream even though this class has no setter for them.
        this.version = (String) in.readObject();
        this.versionGroup = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes follow the declaration order of the fields. A new field needs a write here and
        // the matching read in readExternal at the same position, or every later value is read
        // into the wrong field.
        super.writeExternal(out);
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
        // Written as a raw int, so a profile where it was never set writes 0.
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
}
