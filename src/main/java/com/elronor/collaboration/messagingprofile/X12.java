/*
 * Holds the settings of an X12 messaging profile as persisted columns of a table joined to the
 * parent profile row by OID: envelope separators, control numbers, duplicate and sequence checks,
 * acknowledgements and timeouts. Only the interchange sender id qualifier, the interchange sender
 * id, the application id and the GS-only flag feed isComplete and buildAgreementIdentifier, and
 * gsOnlyMode decides which of them isComplete requires. Setters only store values and never
 * rebuild the agreement identifier, so callers must rebuild it after changing an identifying
 * field. writeExternal and readExternal stream the parent state first, then every field in one
 * fixed order that both methods must share.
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
 * Contains properties for X12 messaging profiles: the interchange and group identification,
 * the envelope settings and the control number checks.
 */
@Entity
@Table(name = "MessagingProfilesX12")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X12 extends MessagingProfile implements EdiProfile, Externalizable {

    /**
     * Externalizable streams still carry this value in the class descriptor, so changing it makes
     * streams written under the old value fail to read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "X12";

    /**
     * Only some of these fields have setters. In this class the rest are assigned only by
     * readExternal or by the JPA provider through the field mappings. In a new instance the
     * strings start null and the booleans false.
     */
    @Column(name = "AcceptGroups")
    private boolean acceptGroups;

    /**
     * isComplete checks this only in GS-only mode, but it is always passed to the routing id, as
     * the third parameter.
     */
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

    /**
     * Separators, like the other settings here, are kept as free strings, with no length or
     * content check in this class.
     */
    @Column(name = "CompositeElementSeperator")
    private String compositeElementSeperator;

    @Column(name = "CompositeElementSeperatorInbound")
    private String compositeElementSeperatorInbound;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    /**
     * dupAction and outOfSeqAction have setters, unlike most settings, and this class does not
     * check their text against any fixed set of values.
     */
    @Column(name = "DupAction")
    private String dupAction;

    /**
     * The four check flags pair a sequence check and a duplicate check for interchange and for
     * group control numbers; this class only stores them and does not act on them.
     */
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

    /**
     * When true, isComplete requires the application id instead of the interchange sender fields,
     * and the flag also enters the routing id as the text true or false.
     */
    @Column(name = "GsOnlyMode")
    private boolean gsOnlyMode;

    @Column(name = "InterchangeControlNumber")
    private String interchangeControlNumber;

    @Column(name = "InterchangeControlVersion")
    private String interchangeControlVersion;

    /**
     * Outside GS-only mode, isComplete requires this together with its qualifier; it is the second
     * routing id parameter.
     */
    @Column(name = "InterchangeSenderId")
    private String interchangeSenderId;

    /**
     * First routing id parameter; when it is null or blank the profile is incomplete, unless
     * gsOnlyMode is set.
     */
    @Column(name = "InterchangeSenderIdQualifier")
    private String interchangeSenderIdQualifier;

    @Column(name = "MaxNumbDocs")
    private String maxNumbDocs;

    /**
     * Next control numbers are held as strings; this class does no numeric increment, padding or
     * overflow handling on them.
     */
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

    /**
     * The use flag and the indicator value are stored separately; nothing here clears or checks
     * the indicator according to the flag.
     */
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
        // Only the parent is initialised and the X12 fields keep their defaults, so with
        // gsOnlyMode false and a null qualifier, isComplete returns false until the sender fields
        // are set.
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
        // Example: gsOnlyMode true, applicationId "APP" and null sender fields gives true; the
        // same profile with applicationId "  " gives false, whatever the sender fields hold.
        if (this.gsOnlyMode) {
            return !StringUtil.isNullEmptyOrBlank(this.applicationId);
        }
        // Both fields must be filled: qualifier "ZZ" with a null sender id gives false.
        // applicationId is not checked on this path.
        return !StringUtil.isNullEmptyOrBlank(this.interchangeSenderIdQualifier)
                && !StringUtil.isNullEmptyOrBlank(this.interchangeSenderId);
    }

    /**
     * Builds the routing id from the interchange sender id qualifier and id, the application id
     * and the GS-only mode, and sets it as the identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        // The order is qualifier, sender id, application id, mode, and reordering changes the
        // input that every profile passes. Nulls are passed as they are, and completeness is not
        // checked first. String.valueOf turns the flag into "true" or "false".
        String[] params = { this.interchangeSenderIdQualifier, this.interchangeSenderId, this.applicationId,
                String.valueOf(this.gsOnlyMode) };
        // currentAgreementIdentifier is passed on unchanged; how it is used is up to the inherited
        // setIdentificationParams.
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }

    /**
     * Like the two setters below, this only stores the value: nothing here updates identification
     * parameters built earlier, so call buildAgreementIdentifier again afterwards.
     */
    public void setInterchangeSenderIdQualifier(String interchangeSenderIdQualifier) {
        this.interchangeSenderIdQualifier = interchangeSenderIdQualifier;
    }

    public void setInterchangeSenderId(String interchangeSenderId) {
        this.interchangeSenderId = interchangeSenderId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getX12TestIndicator() {
        return this.x12TestIndicator;
    }

    public String getGenerateAckRule() {
        return this.generateAckRule;
    }

    public String getCompositeElementSeperatorInbound() {
        return this.compositeElementSeperatorInbound;
    }

    public String getNextInterchangeControl() {
        return this.nextInterchangeControl;
    }

    /**
     * Stores the string as given, with no format or range check.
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

    public String getInterchangeControlNumber() {
        return this.interchangeControlNumber;
    }

    public String getGroupTimeFormat() {
        return this.groupTimeFormat;
    }

    public String getGroupControlNumber() {
        return this.groupControlNumber;
    }

    public String getTransSetControlNumb() {
        return this.transSetControlNumb;
    }

    public String getAuthCodeQualifier() {
        return this.authCodeQualifier;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getSecurityCodeQualifier() {
        return this.securityCodeQualifier;
    }

    public String getSecurityCode() {
        return this.securityCode;
    }

    public String getRepetitionSeperator() {
        return this.repetitionSeperator;
    }

    public String getInterchangeControlVersion() {
        return this.interchangeControlVersion;
    }

    public String getCompositeElementSeperator() {
        return this.compositeElementSeperator;
    }

    public String getElementSeperator() {
        return this.elementSeperator;
    }

    public String getSegmentSeperator() {
        return this.segmentSeperator;
    }

    public String getMaxNumbDocs() {
        return this.maxNumbDocs;
    }

    public String getEnvelopeTimeout() {
        return this.envelopeTimeout;
    }

    public String getGroupTimeout() {
        return this.groupTimeout;
    }

    public String getGroupAckWaitTime() {
        return this.groupAckWaitTime;
    }

    public String getGroupTimeoutAction() {
        return this.groupTimeoutAction;
    }

    public String getResponsibleAgencyCode() {
        return this.responsibleAgencyCode;
    }

    public boolean isGsOnlyMode() {
        return this.gsOnlyMode;
    }

    /**
     * Switching the mode changes which fields isComplete checks and what the routing id is built
     * from, but it does not rebuild the identifier.
     */
    public void setGsOnlyMode(boolean gsOnlyMode) {
        this.gsOnlyMode = gsOnlyMode;
    }

    public boolean isUseApplicationId() {
        return this.useApplicationId;
    }

    public boolean isUseX12TestIndicator() {
        return this.useX12TestIndicator;
    }

    public boolean isSeqCheckControlNumbs() {
        return this.seqCheckControlNumbs;
    }

    public void setSeqCheckControlNumbs(boolean seqCheckControlNumbs) {
        this.seqCheckControlNumbs = seqCheckControlNumbs;
    }

    public boolean isDupCheckControlNumbs() {
        return this.dupCheckControlNumbs;
    }

    public void setDupCheckControlNumbs(boolean dupCheckControlNumbs) {
        this.dupCheckControlNumbs = dupCheckControlNumbs;
    }

    public boolean isSeqCheckGroupControlNumbs() {
        return this.seqCheckGroupControlNumbs;
    }

    public void setSeqCheckGroupControlNumbs(boolean seqCheckGroupControlNumbs) {
        this.seqCheckGroupControlNumbs = seqCheckGroupControlNumbs;
    }

    public boolean isDupCheckGroupControlNumbs() {
        return this.dupCheckGroupControlNumbs;
    }

    public void setDupCheckGroupControlNumbs(boolean dupCheckGroupControlNumbs) {
        this.dupCheckGroupControlNumbs = dupCheckGroupControlNumbs;
    }

    public boolean isRequestTa1Acks() {
        return this.requestTa1Acks;
    }

    public boolean isAcceptGroups() {
        return this.acceptGroups;
    }

    @Override
    public boolean isUseSpecifyCommunity() {
        return this.useSpecifyCommunity;
    }

    @Override
    public String getCommunity() {
        return this.community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    @Override
    public String getCommunityMsgProfile() {
        return this.communityMsgProfile;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The parent state must come first, and each field must be read at exactly the position,
        // and with the same primitive or object call, that writeExternal uses; a change on one
        // side only shifts every later value. A new field must go at the same place in both
        // methods, which also makes streams written earlier unreadable.
        super.readExternal(in);
        this.acceptGroups = in.readBoolean();
        // A null written by writeObject reads back as null; a stream with another layout can
        // instead fail here with a ClassCastException.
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
        // A boolean sits among the strings here; reading it with readObject instead of readBoolean
        // would misalign every field after it.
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

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Parent state goes first, matching readExternal. Booleans go through writeBoolean and
        // strings through writeObject, so null strings survive the round trip.
        super.writeExternal(out);
        // Fields are written in alphabetical order of their names, the same order readExternal
        // reads, which makes the two lists easy to compare when adding a field.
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
        // This must line up with the readBoolean for gsOnlyMode in readExternal, between
        // groupTimeoutAction and interchangeControlNumber.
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
}
