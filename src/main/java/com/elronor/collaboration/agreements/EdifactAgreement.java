package com.elronor.collaboration.agreements;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Holds the EDIFACT standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "EdifactAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdifactAgreement extends AckDeliveryAgreementStandard implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "EDIFACT";

    @Column(name = "Acceptgroups")
    private boolean acceptgroups;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckDeliveryExchangeOID")
    private ExchangePoint ackDeliveryExchange;

    @Column(name = "AckTimeout")
    private String ackTimeout;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverOID")
    private Party ackTransportReceiver;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverRoutingIdOID")
    private RoutingId ackTransportReceiverRoutingId;

    @Column(name = "AppRef")
    private String appRef;

    @Column(name = "BypassEdiProcessing")
    private boolean bypassEdiProcessing;

    @Column(name = "CharEncodingCoded")
    private String charEncodingCoded;

    @Column(name = "CharEncodingCodedAsString")
    private String charEncodingCodedAsString;

    @Column(name = "CommunicationsAgreementId")
    private String communicationsAgreementId;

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

    @Column(name = "GroupingAction")
    private String groupingAction;

    @Column(name = "MaxNumbDocs")
    private int maxNumbDocs;

    @Column(name = "NextGroupControl")
    private String nextGroupControl;

    @Column(name = "NextInterchangeControl")
    private String nextInterchangeControl;

    @Column(name = "OutOfSeqAction")
    private String outOfSeqAction;

    @Column(name = "OverrideAckTransportReceiver")
    private boolean overrideAckTransportReceiver;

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

    @Column(name = "UseIdCodeQualifierReceiver")
    private boolean useIdCodeQualifierReceiver;

    @Column(name = "UseIdCodeQualifierSender")
    private boolean useIdCodeQualifierSender;

    @Column(name = "UsePartnerIdInternalIdReceiver")
    private boolean usePartnerIdInternalIdReceiver;

    @Column(name = "UsePartnerIdInternalIdSender")
    private boolean usePartnerIdInternalIdSender;

    @Column(name = "UsePartnerIdInternalSubIdReceiver")
    private boolean usePartnerIdInternalSubIdReceiver;

    @Column(name = "UsePartnerIdInternalSubIdSender")
    private boolean usePartnerIdInternalSubIdSender;

    @Column(name = "UsePartnerIdReceiver")
    private boolean usePartnerIdReceiver;

    @Column(name = "UsePartnerIdSender")
    private boolean usePartnerIdSender;

    @Column(name = "UseSyntaxIdentifier")
    private boolean useSyntaxIdentifier;

    @Column(name = "UseSyntaxVersion")
    private boolean useSyntaxVersion;

    @Column(name = "UseTestIndicator")
    private boolean useTestIndicator;

    @Column(name = "Version")
    private String version;

    @Column(name = "VersionGroup")
    private String versionGroup;

    public EdifactAgreement() {
        super();
    }

    /**
     * Creates the EDIFACT settings of the given agreement.
     */
    public EdifactAgreement(final Agreement agreement) {
        super(agreement);
    }

    public boolean isAcceptgroups() {
        return pcGetacceptgroups(this);
    }

    public void setAcceptgroups(final boolean acceptgroups) {
        pcSetacceptgroups(this, acceptgroups);
    }

    public ExchangePoint getAckDeliveryExchange() {
        return pcGetackDeliveryExchange(this);
    }

    public void setAckDeliveryExchange(final ExchangePoint ackDeliveryExchange) {
        pcSetackDeliveryExchange(this, ackDeliveryExchange);
    }

    public String getAckTimeout() {
        return pcGetackTimeout(this);
    }

    public void setAckTimeout(final String ackTimeout) {
        pcSetackTimeout(this, ackTimeout);
    }

    public Party getAckTransportReceiver() {
        return pcGetackTransportReceiver(this);
    }

    public void setAckTransportReceiver(final Party ackTransportReceiver) {
        pcSetackTransportReceiver(this, ackTransportReceiver);
    }

    public RoutingId getAckTransportReceiverRoutingId() {
        return pcGetackTransportReceiverRoutingId(this);
    }

    public void setAckTransportReceiverRoutingId(final RoutingId ackTransportReceiverRoutingId) {
        pcSetackTransportReceiverRoutingId(this, ackTransportReceiverRoutingId);
    }

    public String getAppRef() {
        return pcGetappRef(this);
    }

    public void setAppRef(final String appRef) {
        pcSetappRef(this, appRef);
    }

    public boolean isBypassEdiProcessing() {
        return pcGetbypassEdiProcessing(this);
    }

    public void setBypassEdiProcessing(final boolean bypassEdiProcessing) {
        pcSetbypassEdiProcessing(this, bypassEdiProcessing);
    }

    public String getCharEncodingCoded() {
        return pcGetcharEncodingCoded(this);
    }

    public void setCharEncodingCoded(final String charEncodingCoded) {
        pcSetcharEncodingCoded(this, charEncodingCoded);
    }

    public String getCharEncodingCodedAsString() {
        return pcGetcharEncodingCodedAsString(this);
    }

    public void setCharEncodingCodedAsString(final String charEncodingCodedAsString) {
        pcSetcharEncodingCodedAsString(this, charEncodingCodedAsString);
    }

    public String getCommunicationsAgreementId() {
        return pcGetcommunicationsAgreementId(this);
    }

    public void setCommunicationsAgreementId(final String communicationsAgreementId) {
        pcSetcommunicationsAgreementId(this, communicationsAgreementId);
    }

    public String getComponentElementSeperator() {
        return pcGetcomponentElementSeperator(this);
    }

    public void setComponentElementSeperator(final String componentElementSeperator) {
        pcSetcomponentElementSeperator(this, componentElementSeperator);
    }

    public String getControlReference() {
        return pcGetcontrolReference(this);
    }

    public void setControlReference(final String controlReference) {
        pcSetcontrolReference(this, controlReference);
    }

    public String getCustomRejectionTypes() {
        return pcGetcustomRejectionTypes(this);
    }

    public void setCustomRejectionTypes(final String customRejectionTypes) {
        pcSetcustomRejectionTypes(this, customRejectionTypes);
    }

    public String getDecimalMark() {
        return pcGetdecimalMark(this);
    }

    public void setDecimalMark(final String decimalMark) {
        pcSetdecimalMark(this, decimalMark);
    }

    public String getDocumentControlNumber() {
        return pcGetdocumentControlNumber(this);
    }

    public void setDocumentControlNumber(final String documentControlNumber) {
        pcSetdocumentControlNumber(this, documentControlNumber);
    }

    public String getDupAction() {
        return pcGetdupAction(this);
    }

    public void setDupAction(final String dupAction) {
        pcSetdupAction(this, dupAction);
    }

    public boolean isDupCheckControlNumbs() {
        return pcGetdupCheckControlNumbs(this);
    }

    public void setDupCheckControlNumbs(final boolean dupCheckControlNumbs) {
        pcSetdupCheckControlNumbs(this, dupCheckControlNumbs);
    }

    public boolean isDupCheckGroupControlNumbs() {
        return pcGetdupCheckGroupControlNumbs(this);
    }

    public void setDupCheckGroupControlNumbs(final boolean dupCheckGroupControlNumbs) {
        pcSetdupCheckGroupControlNumbs(this, dupCheckGroupControlNumbs);
    }

    public String getElementSeperator() {
        return pcGetelementSeperator(this);
    }

    public void setElementSeperator(final String elementSeperator) {
        pcSetelementSeperator(this, elementSeperator);
    }

    public String getEnvelopeTimeout() {
        return pcGetenvelopeTimeout(this);
    }

    public void setEnvelopeTimeout(final String envelopeTimeout) {
        pcSetenvelopeTimeout(this, envelopeTimeout);
    }

    public boolean isForceGenerateUNA() {
        return pcGetforceGenerateUNA(this);
    }

    public void setForceGenerateUNA(final boolean forceGenerateUNA) {
        pcSetforceGenerateUNA(this, forceGenerateUNA);
    }

    public String getGenerateAckRule() {
        return pcGetgenerateAckRule(this);
    }

    public void setGenerateAckRule(final String generateAckRule) {
        pcSetgenerateAckRule(this, generateAckRule);
    }

    public String getGenerateAckType() {
        return pcGetgenerateAckType(this);
    }

    public void setGenerateAckType(final String generateAckType) {
        pcSetgenerateAckType(this, generateAckType);
    }

    public String getGroupTimeout() {
        return pcGetgroupTimeout(this);
    }

    public void setGroupTimeout(final String groupTimeout) {
        pcSetgroupTimeout(this, groupTimeout);
    }

    public String getGroupTimeoutAction() {
        return pcGetgroupTimeoutAction(this);
    }

    public void setGroupTimeoutAction(final String groupTimeoutAction) {
        pcSetgroupTimeoutAction(this, groupTimeoutAction);
    }

    public String getGroupingAction() {
        return pcGetgroupingAction(this);
    }

    public void setGroupingAction(final String groupingAction) {
        pcSetgroupingAction(this, groupingAction);
    }

    public int getMaxNumbDocs() {
        return pcGetmaxNumbDocs(this);
    }

    public void setMaxNumbDocs(final int maxNumbDocs) {
        pcSetmaxNumbDocs(this, maxNumbDocs);
    }

    public String getNextGroupControl() {
        return pcGetnextGroupControl(this);
    }

    public void setNextGroupControl(final String nextGroupControl) {
        pcSetnextGroupControl(this, nextGroupControl);
    }

    public String getNextInterchangeControl() {
        return pcGetnextInterchangeControl(this);
    }

    public void setNextInterchangeControl(final String nextInterchangeControl) {
        pcSetnextInterchangeControl(this, nextInterchangeControl);
    }

    public String getOutOfSeqAction() {
        return pcGetoutOfSeqAction(this);
    }

    public void setOutOfSeqAction(final String outOfSeqAction) {
        pcSetoutOfSeqAction(this, outOfSeqAction);
    }

    public boolean isOverrideAckTransportReceiver() {
        return pcGetoverrideAckTransportReceiver(this);
    }

    public void setOverrideAckTransportReceiver(final boolean overrideAckTransportReceiver) {
        pcSetoverrideAckTransportReceiver(this, overrideAckTransportReceiver);
    }

    public String getProcessingPriorityCode() {
        return pcGetprocessingPriorityCode(this);
    }

    public void setProcessingPriorityCode(final String processingPriorityCode) {
        pcSetprocessingPriorityCode(this, processingPriorityCode);
    }

    public String getRecipientRefPassword() {
        return pcGetrecipientRefPassword(this);
    }

    public void setRecipientRefPassword(final String recipientRefPassword) {
        pcSetrecipientRefPassword(this, recipientRefPassword);
    }

    public String getRecipientRefPasswordQualifier() {
        return pcGetrecipientRefPasswordQualifier(this);
    }

    public void setRecipientRefPasswordQualifier(final String recipientRefPasswordQualifier) {
        pcSetrecipientRefPasswordQualifier(this, recipientRefPasswordQualifier);
    }

    public String getRejectionRule() {
        return pcGetrejectionRule(this);
    }

    public void setRejectionRule(final String rejectionRule) {
        pcSetrejectionRule(this, rejectionRule);
    }

    public String getReleaseChar() {
        return pcGetreleaseChar(this);
    }

    public void setReleaseChar(final String releaseChar) {
        pcSetreleaseChar(this, releaseChar);
    }

    public String getRepeatingElementSeperator() {
        return pcGetrepeatingElementSeperator(this);
    }

    public void setRepeatingElementSeperator(final String repeatingElementSeperator) {
        pcSetrepeatingElementSeperator(this, repeatingElementSeperator);
    }

    public boolean isRequestAcks() {
        return pcGetrequestAcks(this);
    }

    public void setRequestAcks(final boolean requestAcks) {
        pcSetrequestAcks(this, requestAcks);
    }

    public String getSegmentSeperator() {
        return pcGetsegmentSeperator(this);
    }

    public void setSegmentSeperator(final String segmentSeperator) {
        pcSetsegmentSeperator(this, segmentSeperator);
    }

    public boolean isSeqCheckControlNumbs() {
        return pcGetseqCheckControlNumbs(this);
    }

    public void setSeqCheckControlNumbs(final boolean seqCheckControlNumbs) {
        pcSetseqCheckControlNumbs(this, seqCheckControlNumbs);
    }

    public boolean isSeqCheckGroupControlNumbs() {
        return pcGetseqCheckGroupControlNumbs(this);
    }

    public void setSeqCheckGroupControlNumbs(final boolean seqCheckGroupControlNumbs) {
        pcSetseqCheckGroupControlNumbs(this, seqCheckGroupControlNumbs);
    }

    public int getServiceCodeDirNumber() {
        return pcGetserviceCodeDirNumber(this);
    }

    public void setServiceCodeDirNumber(final int serviceCodeDirNumber) {
        pcSetserviceCodeDirNumber(this, serviceCodeDirNumber);
    }

    public String getSyntaxIdentifier() {
        return pcGetsyntaxIdentifier(this);
    }

    public void setSyntaxIdentifier(final String syntaxIdentifier) {
        pcSetsyntaxIdentifier(this, syntaxIdentifier);
    }

    public String getTestIndicator() {
        return pcGettestIndicator(this);
    }

    public void setTestIndicator(final String testIndicator) {
        pcSettestIndicator(this, testIndicator);
    }

    public boolean isUseApplicationReference() {
        return pcGetuseApplicationReference(this);
    }

    public void setUseApplicationReference(final boolean useApplicationReference) {
        pcSetuseApplicationReference(this, useApplicationReference);
    }

    public boolean isUseCommunicationAgreementId() {
        return pcGetuseCommunicationAgreementId(this);
    }

    public void setUseCommunicationAgreementId(final boolean useCommunicationAgreementId) {
        pcSetuseCommunicationAgreementId(this, useCommunicationAgreementId);
    }

    public boolean isUseDefaultSyntax() {
        return pcGetuseDefaultSyntax(this);
    }

    public void setUseDefaultSyntax(final boolean useDefaultSyntax) {
        pcSetuseDefaultSyntax(this, useDefaultSyntax);
    }

    public boolean isUseIdCodeQualifierReceiver() {
        return pcGetuseIdCodeQualifierReceiver(this);
    }

    public void setUseIdCodeQualifierReceiver(final boolean useIdCodeQualifierReceiver) {
        pcSetuseIdCodeQualifierReceiver(this, useIdCodeQualifierReceiver);
    }

    public boolean isUseIdCodeQualifierSender() {
        return pcGetuseIdCodeQualifierSender(this);
    }

    public void setUseIdCodeQualifierSender(final boolean useIdCodeQualifierSender) {
        pcSetuseIdCodeQualifierSender(this, useIdCodeQualifierSender);
    }

    public boolean isUsePartnerIdInternalIdReceiver() {
        return pcGetusePartnerIdInternalIdReceiver(this);
    }

    public void setUsePartnerIdInternalIdReceiver(final boolean usePartnerIdInternalIdReceiver) {
        pcSetusePartnerIdInternalIdReceiver(this, usePartnerIdInternalIdReceiver);
    }

    public boolean isUsePartnerIdInternalIdSender() {
        return pcGetusePartnerIdInternalIdSender(this);
    }

    public void setUsePartnerIdInternalIdSender(final boolean usePartnerIdInternalIdSender) {
        pcSetusePartnerIdInternalIdSender(this, usePartnerIdInternalIdSender);
    }

    public boolean isUsePartnerIdInternalSubIdReceiver() {
        return pcGetusePartnerIdInternalSubIdReceiver(this);
    }

    public void setUsePartnerIdInternalSubIdReceiver(final boolean usePartnerIdInternalSubIdReceiver) {
        pcSetusePartnerIdInternalSubIdReceiver(this, usePartnerIdInternalSubIdReceiver);
    }

    public boolean isUsePartnerIdInternalSubIdSender() {
        return pcGetusePartnerIdInternalSubIdSender(this);
    }

    public void setUsePartnerIdInternalSubIdSender(final boolean usePartnerIdInternalSubIdSender) {
        pcSetusePartnerIdInternalSubIdSender(this, usePartnerIdInternalSubIdSender);
    }

    public boolean isUsePartnerIdReceiver() {
        return pcGetusePartnerIdReceiver(this);
    }

    public void setUsePartnerIdReceiver(final boolean usePartnerIdReceiver) {
        pcSetusePartnerIdReceiver(this, usePartnerIdReceiver);
    }

    public boolean isUsePartnerIdSender() {
        return pcGetusePartnerIdSender(this);
    }

    public void setUsePartnerIdSender(final boolean usePartnerIdSender) {
        pcSetusePartnerIdSender(this, usePartnerIdSender);
    }

    public boolean isUseSyntaxIdentifier() {
        return pcGetuseSyntaxIdentifier(this);
    }

    public void setUseSyntaxIdentifier(final boolean useSyntaxIdentifier) {
        pcSetuseSyntaxIdentifier(this, useSyntaxIdentifier);
    }

    public boolean isUseSyntaxVersion() {
        return pcGetuseSyntaxVersion(this);
    }

    public void setUseSyntaxVersion(final boolean useSyntaxVersion) {
        pcSetuseSyntaxVersion(this, useSyntaxVersion);
    }

    public boolean isUseTestIndicator() {
        return pcGetuseTestIndicator(this);
    }

    public void setUseTestIndicator(final boolean useTestIndicator) {
        pcSetuseTestIndicator(this, useTestIndicator);
    }

    public String getVersion() {
        return pcGetversion(this);
    }

    public void setVersion(final String version) {
        pcSetversion(this, version);
    }

    public String getVersionGroup() {
        return pcGetversionGroup(this);
    }

    public void setVersionGroup(final String versionGroup) {
        pcSetversionGroup(this, versionGroup);
    }

    public Object copy() {
        final EdifactAgreement copy = new EdifactAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final EdifactAgreement t = (EdifactAgreement) target;
        pcSetacceptgroups(t, pcGetacceptgroups(this));
        pcSetackDeliveryExchange(t, pcGetackDeliveryExchange(this));
        pcSetackTimeout(t, pcGetackTimeout(this));
        pcSetackTransportReceiver(t, pcGetackTransportReceiver(this));
        pcSetackTransportReceiverRoutingId(t, pcGetackTransportReceiverRoutingId(this));
        pcSetappRef(t, pcGetappRef(this));
        pcSetbypassEdiProcessing(t, pcGetbypassEdiProcessing(this));
        pcSetcharEncodingCoded(t, pcGetcharEncodingCoded(this));
        pcSetcharEncodingCodedAsString(t, pcGetcharEncodingCodedAsString(this));
        pcSetcommunicationsAgreementId(t, pcGetcommunicationsAgreementId(this));
        pcSetcomponentElementSeperator(t, pcGetcomponentElementSeperator(this));
        pcSetcontrolReference(t, pcGetcontrolReference(this));
        pcSetcustomRejectionTypes(t, pcGetcustomRejectionTypes(this));
        pcSetdecimalMark(t, pcGetdecimalMark(this));
        pcSetdocumentControlNumber(t, pcGetdocumentControlNumber(this));
        pcSetdupAction(t, pcGetdupAction(this));
        pcSetdupCheckControlNumbs(t, pcGetdupCheckControlNumbs(this));
        pcSetdupCheckGroupControlNumbs(t, pcGetdupCheckGroupControlNumbs(this));
        pcSetelementSeperator(t, pcGetelementSeperator(this));
        pcSetenvelopeTimeout(t, pcGetenvelopeTimeout(this));
        pcSetforceGenerateUNA(t, pcGetforceGenerateUNA(this));
        pcSetgenerateAckRule(t, pcGetgenerateAckRule(this));
        pcSetgenerateAckType(t, pcGetgenerateAckType(this));
        pcSetgroupTimeout(t, pcGetgroupTimeout(this));
        pcSetgroupTimeoutAction(t, pcGetgroupTimeoutAction(this));
        pcSetgroupingAction(t, pcGetgroupingAction(this));
        pcSetmaxNumbDocs(t, pcGetmaxNumbDocs(this));
        pcSetnextGroupControl(t, pcGetnextGroupControl(this));
        pcSetnextInterchangeControl(t, pcGetnextInterchangeControl(this));
        pcSetoutOfSeqAction(t, pcGetoutOfSeqAction(this));
        pcSetoverrideAckTransportReceiver(t, pcGetoverrideAckTransportReceiver(this));
        pcSetprocessingPriorityCode(t, pcGetprocessingPriorityCode(this));
        pcSetrecipientRefPassword(t, pcGetrecipientRefPassword(this));
        pcSetrecipientRefPasswordQualifier(t, pcGetrecipientRefPasswordQualifier(this));
        pcSetrejectionRule(t, pcGetrejectionRule(this));
        pcSetreleaseChar(t, pcGetreleaseChar(this));
        pcSetrepeatingElementSeperator(t, pcGetrepeatingElementSeperator(this));
        pcSetrequestAcks(t, pcGetrequestAcks(this));
        pcSetsegmentSeperator(t, pcGetsegmentSeperator(this));
        pcSetseqCheckControlNumbs(t, pcGetseqCheckControlNumbs(this));
        pcSetseqCheckGroupControlNumbs(t, pcGetseqCheckGroupControlNumbs(this));
        pcSetserviceCodeDirNumber(t, pcGetserviceCodeDirNumber(this));
        pcSetsyntaxIdentifier(t, pcGetsyntaxIdentifier(this));
        pcSettestIndicator(t, pcGettestIndicator(this));
        pcSetuseApplicationReference(t, pcGetuseApplicationReference(this));
        pcSetuseCommunicationAgreementId(t, pcGetuseCommunicationAgreementId(this));
        pcSetuseDefaultSyntax(t, pcGetuseDefaultSyntax(this));
        pcSetuseIdCodeQualifierReceiver(t, pcGetuseIdCodeQualifierReceiver(this));
        pcSetuseIdCodeQualifierSender(t, pcGetuseIdCodeQualifierSender(this));
        pcSetusePartnerIdInternalIdReceiver(t, pcGetusePartnerIdInternalIdReceiver(this));
        pcSetusePartnerIdInternalIdSender(t, pcGetusePartnerIdInternalIdSender(this));
        pcSetusePartnerIdInternalSubIdReceiver(t, pcGetusePartnerIdInternalSubIdReceiver(this));
        pcSetusePartnerIdInternalSubIdSender(t, pcGetusePartnerIdInternalSubIdSender(this));
        pcSetusePartnerIdReceiver(t, pcGetusePartnerIdReceiver(this));
        pcSetusePartnerIdSender(t, pcGetusePartnerIdSender(this));
        pcSetuseSyntaxIdentifier(t, pcGetuseSyntaxIdentifier(this));
        pcSetuseSyntaxVersion(t, pcGetuseSyntaxVersion(this));
        pcSetuseTestIndicator(t, pcGetuseTestIndicator(this));
        pcSetversion(t, pcGetversion(this));
        pcSetversionGroup(t, pcGetversionGroup(this));
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        return new HashCodeBuilder()
                .append(pcGetcharEncodingCoded(this))
                .append(pcGetcharEncodingCodedAsString(this))
                .append(pcGetcommunicationsAgreementId(this))
                .append(pcGetoverrideAckTransportReceiver(this))
                .append(pcGetprocessingPriorityCode(this))
                .append(pcGetrecipientRefPasswordQualifier(this))
                .append(pcGetserviceCodeDirNumber(this))
                .append(pcGetsyntaxIdentifier(this))
                .append(pcGetuseCommunicationAgreementId(this))
                .append(pcGetuseIdCodeQualifierReceiver(this))
                .append(pcGetuseIdCodeQualifierSender(this))
                .append(pcGetusePartnerIdInternalIdReceiver(this))
                .append(pcGetusePartnerIdInternalIdSender(this))
                .append(pcGetusePartnerIdInternalSubIdReceiver(this))
                .append(pcGetusePartnerIdInternalSubIdSender(this))
                .append(pcGetusePartnerIdReceiver(this))
                .append(pcGetusePartnerIdSender(this))
                .append(pcGetuseSyntaxIdentifier(this))
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        return new HashCodeBuilder()
                .append(pcGetacceptgroups(this))
                .append(pcGetackTimeout(this))
                .append(pcGetappRef(this))
                .append(pcGetbypassEdiProcessing(this))
                .append(pcGetcomponentElementSeperator(this))
                .append(pcGetcontrolReference(this))
                .append(pcGetcustomRejectionTypes(this))
                .append(pcGetdecimalMark(this))
                .append(pcGetdocumentControlNumber(this))
                .append(pcGetdupAction(this))
                .append(pcGetdupCheckControlNumbs(this))
                .append(pcGetdupCheckGroupControlNumbs(this))
                .append(pcGetelementSeperator(this))
                .append(pcGetenvelopeTimeout(this))
                .append(pcGetforceGenerateUNA(this))
                .append(pcGetgenerateAckRule(this))
                .append(pcGetgenerateAckType(this))
                .append(pcGetgroupTimeout(this))
                .append(pcGetgroupTimeoutAction(this))
                .append(pcGetgroupingAction(this))
                .append(pcGetmaxNumbDocs(this))
                .append(pcGetnextGroupControl(this))
                .append(pcGetnextInterchangeControl(this))
                .append(pcGetoutOfSeqAction(this))
                .append(pcGetrecipientRefPassword(this))
                .append(pcGetrejectionRule(this))
                .append(pcGetreleaseChar(this))
                .append(pcGetrepeatingElementSeperator(this))
                .append(pcGetrequestAcks(this))
                .append(pcGetsegmentSeperator(this))
                .append(pcGetseqCheckControlNumbs(this))
                .append(pcGetseqCheckGroupControlNumbs(this))
                .append(pcGettestIndicator(this))
                .append(pcGetuseApplicationReference(this))
                .append(pcGetuseDefaultSyntax(this))
                .append(pcGetuseSyntaxVersion(this))
                .append(pcGetuseTestIndicator(this))
                .append(pcGetversion(this))
                .append(pcGetversionGroup(this))
                .toHashCode();
    }

    /**
     * The object id of the exchange point that acknowledgements are delivered to, if one is set.
     */
    public String getAckDeliveryExchangeOverrideId() {
        return pcGetackDeliveryExchange(this) == null ? null : pcGetackDeliveryExchange(this).getObjectIdAsString();
    }

    /**
     * Whether no enabled document agreement of this standard, other than the excluded one, has the
     * given version, type and edifact key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isEdifactDocAgreementUnique(final String docVersion, final String docType, final boolean detectBgmContent, final String bgmDocNameCode, final DocumentAgreement exclude) {
        for (Object o : pcGetdocumentAgreements(this)) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof EdifactDocumentAgreement)) {
                continue;
            }
            EdifactDocumentAgreement other = (EdifactDocumentAgreement) documentAgreement;
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && detectBgmContent == other.isDetectBGMContent() && same(bgmDocNameCode, other.getBgmDocNameCode())) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

	protected static int pcGetManagedFieldCount()
	{
		return 60 + AckDeliveryAgreementStandard.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - EdifactAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.acceptgroups = pcStateManager.replaceBooleanField(this, index);
				return;
			case 1:
				this.ackDeliveryExchange = (ExchangePoint) pcStateManager.replaceObjectField(this, index);
				return;
			case 2:
				this.ackTimeout = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.ackTransportReceiver = (Party) pcStateManager.replaceObjectField(this, index);
				return;
			case 4:
				this.ackTransportReceiverRoutingId = (RoutingId) pcStateManager.replaceObjectField(this, index);
				return;
			case 5:
				this.appRef = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.bypassEdiProcessing = pcStateManager.replaceBooleanField(this, index);
				return;
			case 7:
				this.charEncodingCoded = pcStateManager.replaceStringField(this, index);
				return;
			case 8:
				this.charEncodingCodedAsString = pcStateManager.replaceStringField(this, index);
				return;
			case 9:
				this.communicationsAgreementId = pcStateManager.replaceStringField(this, index);
				return;
			case 10:
				this.componentElementSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 11:
				this.controlReference = pcStateManager.replaceStringField(this, index);
				return;
			case 12:
				this.customRejectionTypes = pcStateManager.replaceStringField(this, index);
				return;
			case 13:
				this.decimalMark = pcStateManager.replaceStringField(this, index);
				return;
			case 14:
				this.documentControlNumber = pcStateManager.replaceStringField(this, index);
				return;
			case 15:
				this.dupAction = pcStateManager.replaceStringField(this, index);
				return;
			case 16:
				this.dupCheckControlNumbs = pcStateManager.replaceBooleanField(this, index);
				return;
			case 17:
				this.dupCheckGroupControlNumbs = pcStateManager.replaceBooleanField(this, index);
				return;
			case 18:
				this.elementSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 19:
				this.envelopeTimeout = pcStateManager.replaceStringField(this, index);
				return;
			case 20:
				this.forceGenerateUNA = pcStateManager.replaceBooleanField(this, index);
				return;
			case 21:
				this.generateAckRule = pcStateManager.replaceStringField(this, index);
				return;
			case 22:
				this.generateAckType = pcStateManager.replaceStringField(this, index);
				return;
			case 23:
				this.groupTimeout = pcStateManager.replaceStringField(this, index);
				return;
			case 24:
				this.groupTimeoutAction = pcStateManager.replaceStringField(this, index);
				return;
			case 25:
				this.groupingAction = pcStateManager.replaceStringField(this, index);
				return;
			case 26:
				this.maxNumbDocs = pcStateManager.replaceIntField(this, index);
				return;
			case 27:
				this.nextGroupControl = pcStateManager.replaceStringField(this, index);
				return;
			case 28:
				this.nextInterchangeControl = pcStateManager.replaceStringField(this, index);
				return;
			case 29:
				this.outOfSeqAction = pcStateManager.replaceStringField(this, index);
				return;
			case 30:
				this.overrideAckTransportReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 31:
				this.processingPriorityCode = pcStateManager.replaceStringField(this, index);
				return;
			case 32:
				this.recipientRefPassword = pcStateManager.replaceStringField(this, index);
				return;
			case 33:
				this.recipientRefPasswordQualifier = pcStateManager.replaceStringField(this, index);
				return;
			case 34:
				this.rejectionRule = pcStateManager.replaceStringField(this, index);
				return;
			case 35:
				this.releaseChar = pcStateManager.replaceStringField(this, index);
				return;
			case 36:
				this.repeatingElementSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 37:
				this.requestAcks = pcStateManager.replaceBooleanField(this, index);
				return;
			case 38:
				this.segmentSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 39:
				this.seqCheckControlNumbs = pcStateManager.replaceBooleanField(this, index);
				return;
			case 40:
				this.seqCheckGroupControlNumbs = pcStateManager.replaceBooleanField(this, index);
				return;
			case 41:
				this.serviceCodeDirNumber = pcStateManager.replaceIntField(this, index);
				return;
			case 42:
				this.syntaxIdentifier = pcStateManager.replaceStringField(this, index);
				return;
			case 43:
				this.testIndicator = pcStateManager.replaceStringField(this, index);
				return;
			case 44:
				this.useApplicationReference = pcStateManager.replaceBooleanField(this, index);
				return;
			case 45:
				this.useCommunicationAgreementId = pcStateManager.replaceBooleanField(this, index);
				return;
			case 46:
				this.useDefaultSyntax = pcStateManager.replaceBooleanField(this, index);
				return;
			case 47:
				this.useIdCodeQualifierReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 48:
				this.useIdCodeQualifierSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 49:
				this.usePartnerIdInternalIdReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 50:
				this.usePartnerIdInternalIdSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 51:
				this.usePartnerIdInternalSubIdReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 52:
				this.usePartnerIdInternalSubIdSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 53:
				this.usePartnerIdReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 54:
				this.usePartnerIdSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 55:
				this.useSyntaxIdentifier = pcStateManager.replaceBooleanField(this, index);
				return;
			case 56:
				this.useSyntaxVersion = pcStateManager.replaceBooleanField(this, index);
				return;
			case 57:
				this.useTestIndicator = pcStateManager.replaceBooleanField(this, index);
				return;
			case 58:
				this.version = pcStateManager.replaceStringField(this, index);
				return;
			case 59:
				this.versionGroup = pcStateManager.replaceStringField(this, index);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcReplaceField(fields[i]);
		}
	}

	@Override
	public void pcProvideField(int index)
	{
		int i = index - EdifactAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedBooleanField(this, index, this.acceptgroups);
				return;
			case 1:
				this.pcStateManager.providedObjectField(this, index, this.ackDeliveryExchange);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.ackTimeout);
				return;
			case 3:
				this.pcStateManager.providedObjectField(this, index, this.ackTransportReceiver);
				return;
			case 4:
				this.pcStateManager.providedObjectField(this, index, this.ackTransportReceiverRoutingId);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.appRef);
				return;
			case 6:
				this.pcStateManager.providedBooleanField(this, index, this.bypassEdiProcessing);
				return;
			case 7:
				this.pcStateManager.providedStringField(this, index, this.charEncodingCoded);
				return;
			case 8:
				this.pcStateManager.providedStringField(this, index, this.charEncodingCodedAsString);
				return;
			case 9:
				this.pcStateManager.providedStringField(this, index, this.communicationsAgreementId);
				return;
			case 10:
				this.pcStateManager.providedStringField(this, index, this.componentElementSeperator);
				return;
			case 11:
				this.pcStateManager.providedStringField(this, index, this.controlReference);
				return;
			case 12:
				this.pcStateManager.providedStringField(this, index, this.customRejectionTypes);
				return;
			case 13:
				this.pcStateManager.providedStringField(this, index, this.decimalMark);
				return;
			case 14:
				this.pcStateManager.providedStringField(this, index, this.documentControlNumber);
				return;
			case 15:
				this.pcStateManager.providedStringField(this, index, this.dupAction);
				return;
			case 16:
				this.pcStateManager.providedBooleanField(this, index, this.dupCheckControlNumbs);
				return;
			case 17:
				this.pcStateManager.providedBooleanField(this, index, this.dupCheckGroupControlNumbs);
				return;
			case 18:
				this.pcStateManager.providedStringField(this, index, this.elementSeperator);
				return;
			case 19:
				this.pcStateManager.providedStringField(this, index, this.envelopeTimeout);
				return;
			case 20:
				this.pcStateManager.providedBooleanField(this, index, this.forceGenerateUNA);
				return;
			case 21:
				this.pcStateManager.providedStringField(this, index, this.generateAckRule);
				return;
			case 22:
				this.pcStateManager.providedStringField(this, index, this.generateAckType);
				return;
			case 23:
				this.pcStateManager.providedStringField(this, index, this.groupTimeout);
				return;
			case 24:
				this.pcStateManager.providedStringField(this, index, this.groupTimeoutAction);
				return;
			case 25:
				this.pcStateManager.providedStringField(this, index, this.groupingAction);
				return;
			case 26:
				this.pcStateManager.providedIntField(this, index, this.maxNumbDocs);
				return;
			case 27:
				this.pcStateManager.providedStringField(this, index, this.nextGroupControl);
				return;
			case 28:
				this.pcStateManager.providedStringField(this, index, this.nextInterchangeControl);
				return;
			case 29:
				this.pcStateManager.providedStringField(this, index, this.outOfSeqAction);
				return;
			case 30:
				this.pcStateManager.providedBooleanField(this, index, this.overrideAckTransportReceiver);
				return;
			case 31:
				this.pcStateManager.providedStringField(this, index, this.processingPriorityCode);
				return;
			case 32:
				this.pcStateManager.providedStringField(this, index, this.recipientRefPassword);
				return;
			case 33:
				this.pcStateManager.providedStringField(this, index, this.recipientRefPasswordQualifier);
				return;
			case 34:
				this.pcStateManager.providedStringField(this, index, this.rejectionRule);
				return;
			case 35:
				this.pcStateManager.providedStringField(this, index, this.releaseChar);
				return;
			case 36:
				this.pcStateManager.providedStringField(this, index, this.repeatingElementSeperator);
				return;
			case 37:
				this.pcStateManager.providedBooleanField(this, index, this.requestAcks);
				return;
			case 38:
				this.pcStateManager.providedStringField(this, index, this.segmentSeperator);
				return;
			case 39:
				this.pcStateManager.providedBooleanField(this, index, this.seqCheckControlNumbs);
				return;
			case 40:
				this.pcStateManager.providedBooleanField(this, index, this.seqCheckGroupControlNumbs);
				return;
			case 41:
				this.pcStateManager.providedIntField(this, index, this.serviceCodeDirNumber);
				return;
			case 42:
				this.pcStateManager.providedStringField(this, index, this.syntaxIdentifier);
				return;
			case 43:
				this.pcStateManager.providedStringField(this, index, this.testIndicator);
				return;
			case 44:
				this.pcStateManager.providedBooleanField(this, index, this.useApplicationReference);
				return;
			case 45:
				this.pcStateManager.providedBooleanField(this, index, this.useCommunicationAgreementId);
				return;
			case 46:
				this.pcStateManager.providedBooleanField(this, index, this.useDefaultSyntax);
				return;
			case 47:
				this.pcStateManager.providedBooleanField(this, index, this.useIdCodeQualifierReceiver);
				return;
			case 48:
				this.pcStateManager.providedBooleanField(this, index, this.useIdCodeQualifierSender);
				return;
			case 49:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerIdInternalIdReceiver);
				return;
			case 50:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerIdInternalIdSender);
				return;
			case 51:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerIdInternalSubIdReceiver);
				return;
			case 52:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerIdInternalSubIdSender);
				return;
			case 53:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerIdReceiver);
				return;
			case 54:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerIdSender);
				return;
			case 55:
				this.pcStateManager.providedBooleanField(this, index, this.useSyntaxIdentifier);
				return;
			case 56:
				this.pcStateManager.providedBooleanField(this, index, this.useSyntaxVersion);
				return;
			case 57:
				this.pcStateManager.providedBooleanField(this, index, this.useTestIndicator);
				return;
			case 58:
				this.pcStateManager.providedStringField(this, index, this.version);
				return;
			case 59:
				this.pcStateManager.providedStringField(this, index, this.versionGroup);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(EdifactAgreement source, int index)
	{
		int i = index - EdifactAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.acceptgroups = source.acceptgroups;
				return;
			case 1:
				this.ackDeliveryExchange = source.ackDeliveryExchange;
				return;
			case 2:
				this.ackTimeout = source.ackTimeout;
				return;
			case 3:
				this.ackTransportReceiver = source.ackTransportReceiver;
				return;
			case 4:
				this.ackTransportReceiverRoutingId = source.ackTransportReceiverRoutingId;
				return;
			case 5:
				this.appRef = source.appRef;
				return;
			case 6:
				this.bypassEdiProcessing = source.bypassEdiProcessing;
				return;
			case 7:
				this.charEncodingCoded = source.charEncodingCoded;
				return;
			case 8:
				this.charEncodingCodedAsString = source.charEncodingCodedAsString;
				return;
			case 9:
				this.communicationsAgreementId = source.communicationsAgreementId;
				return;
			case 10:
				this.componentElementSeperator = source.componentElementSeperator;
				return;
			case 11:
				this.controlReference = source.controlReference;
				return;
			case 12:
				this.customRejectionTypes = source.customRejectionTypes;
				return;
			case 13:
				this.decimalMark = source.decimalMark;
				return;
			case 14:
				this.documentControlNumber = source.documentControlNumber;
				return;
			case 15:
				this.dupAction = source.dupAction;
				return;
			case 16:
				this.dupCheckControlNumbs = source.dupCheckControlNumbs;
				return;
			case 17:
				this.dupCheckGroupControlNumbs = source.dupCheckGroupControlNumbs;
				return;
			case 18:
				this.elementSeperator = source.elementSeperator;
				return;
			case 19:
				this.envelopeTimeout = source.envelopeTimeout;
				return;
			case 20:
				this.forceGenerateUNA = source.forceGenerateUNA;
				return;
			case 21:
				this.generateAckRule = source.generateAckRule;
				return;
			case 22:
				this.generateAckType = source.generateAckType;
				return;
			case 23:
				this.groupTimeout = source.groupTimeout;
				return;
			case 24:
				this.groupTimeoutAction = source.groupTimeoutAction;
				return;
			case 25:
				this.groupingAction = source.groupingAction;
				return;
			case 26:
				this.maxNumbDocs = source.maxNumbDocs;
				return;
			case 27:
				this.nextGroupControl = source.nextGroupControl;
				return;
			case 28:
				this.nextInterchangeControl = source.nextInterchangeControl;
				return;
			case 29:
				this.outOfSeqAction = source.outOfSeqAction;
				return;
			case 30:
				this.overrideAckTransportReceiver = source.overrideAckTransportReceiver;
				return;
			case 31:
				this.processingPriorityCode = source.processingPriorityCode;
				return;
			case 32:
				this.recipientRefPassword = source.recipientRefPassword;
				return;
			case 33:
				this.recipientRefPasswordQualifier = source.recipientRefPasswordQualifier;
				return;
			case 34:
				this.rejectionRule = source.rejectionRule;
				return;
			case 35:
				this.releaseChar = source.releaseChar;
				return;
			case 36:
				this.repeatingElementSeperator = source.repeatingElementSeperator;
				return;
			case 37:
				this.requestAcks = source.requestAcks;
				return;
			case 38:
				this.segmentSeperator = source.segmentSeperator;
				return;
			case 39:
				this.seqCheckControlNumbs = source.seqCheckControlNumbs;
				return;
			case 40:
				this.seqCheckGroupControlNumbs = source.seqCheckGroupControlNumbs;
				return;
			case 41:
				this.serviceCodeDirNumber = source.serviceCodeDirNumber;
				return;
			case 42:
				this.syntaxIdentifier = source.syntaxIdentifier;
				return;
			case 43:
				this.testIndicator = source.testIndicator;
				return;
			case 44:
				this.useApplicationReference = source.useApplicationReference;
				return;
			case 45:
				this.useCommunicationAgreementId = source.useCommunicationAgreementId;
				return;
			case 46:
				this.useDefaultSyntax = source.useDefaultSyntax;
				return;
			case 47:
				this.useIdCodeQualifierReceiver = source.useIdCodeQualifierReceiver;
				return;
			case 48:
				this.useIdCodeQualifierSender = source.useIdCodeQualifierSender;
				return;
			case 49:
				this.usePartnerIdInternalIdReceiver = source.usePartnerIdInternalIdReceiver;
				return;
			case 50:
				this.usePartnerIdInternalIdSender = source.usePartnerIdInternalIdSender;
				return;
			case 51:
				this.usePartnerIdInternalSubIdReceiver = source.usePartnerIdInternalSubIdReceiver;
				return;
			case 52:
				this.usePartnerIdInternalSubIdSender = source.usePartnerIdInternalSubIdSender;
				return;
			case 53:
				this.usePartnerIdReceiver = source.usePartnerIdReceiver;
				return;
			case 54:
				this.usePartnerIdSender = source.usePartnerIdSender;
				return;
			case 55:
				this.useSyntaxIdentifier = source.useSyntaxIdentifier;
				return;
			case 56:
				this.useSyntaxVersion = source.useSyntaxVersion;
				return;
			case 57:
				this.useTestIndicator = source.useTestIndicator;
				return;
			case 58:
				this.version = source.version;
				return;
			case 59:
				this.versionGroup = source.versionGroup;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		EdifactAgreement source = (EdifactAgreement) other;
		if (source.pcStateManager != this.pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++)
		{
			pcCopyField(source, fields[i]);
		}
	}

	protected static final boolean pcGetacceptgroups(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.acceptgroups;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 0);
		return obj.acceptgroups;
	}

	protected static final void pcSetacceptgroups(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.acceptgroups = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 0, obj.acceptgroups, value, 0);
	}

	protected static final ExchangePoint pcGetackDeliveryExchange(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackDeliveryExchange;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 1);
		return obj.ackDeliveryExchange;
	}

	protected static final void pcSetackDeliveryExchange(EdifactAgreement obj, ExchangePoint value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackDeliveryExchange = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactAgreement.pcInheritedFieldCount + 1, obj.ackDeliveryExchange, value, 0);
	}

	protected static final String pcGetackTimeout(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTimeout;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 2);
		return obj.ackTimeout;
	}

	protected static final void pcSetackTimeout(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 2, obj.ackTimeout, value, 0);
	}

	protected static final Party pcGetackTransportReceiver(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTransportReceiver;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 3);
		return obj.ackTransportReceiver;
	}

	protected static final void pcSetackTransportReceiver(EdifactAgreement obj, Party value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTransportReceiver = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactAgreement.pcInheritedFieldCount + 3, obj.ackTransportReceiver, value, 0);
	}

	protected static final RoutingId pcGetackTransportReceiverRoutingId(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTransportReceiverRoutingId;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 4);
		return obj.ackTransportReceiverRoutingId;
	}

	protected static final void pcSetackTransportReceiverRoutingId(EdifactAgreement obj, RoutingId value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTransportReceiverRoutingId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactAgreement.pcInheritedFieldCount + 4, obj.ackTransportReceiverRoutingId, value, 0);
	}

	protected static final String pcGetappRef(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appRef;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 5);
		return obj.appRef;
	}

	protected static final void pcSetappRef(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appRef = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 5, obj.appRef, value, 0);
	}

	protected static final boolean pcGetbypassEdiProcessing(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.bypassEdiProcessing;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 6);
		return obj.bypassEdiProcessing;
	}

	protected static final void pcSetbypassEdiProcessing(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.bypassEdiProcessing = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 6, obj.bypassEdiProcessing, value, 0);
	}

	protected static final String pcGetcharEncodingCoded(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.charEncodingCoded;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 7);
		return obj.charEncodingCoded;
	}

	protected static final void pcSetcharEncodingCoded(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.charEncodingCoded = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 7, obj.charEncodingCoded, value, 0);
	}

	protected static final String pcGetcharEncodingCodedAsString(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.charEncodingCodedAsString;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 8);
		return obj.charEncodingCodedAsString;
	}

	protected static final void pcSetcharEncodingCodedAsString(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.charEncodingCodedAsString = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 8, obj.charEncodingCodedAsString, value, 0);
	}

	protected static final String pcGetcommunicationsAgreementId(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.communicationsAgreementId;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 9);
		return obj.communicationsAgreementId;
	}

	protected static final void pcSetcommunicationsAgreementId(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.communicationsAgreementId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 9, obj.communicationsAgreementId, value, 0);
	}

	protected static final String pcGetcomponentElementSeperator(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.componentElementSeperator;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 10);
		return obj.componentElementSeperator;
	}

	protected static final void pcSetcomponentElementSeperator(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.componentElementSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 10, obj.componentElementSeperator, value, 0);
	}

	protected static final String pcGetcontrolReference(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.controlReference;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 11);
		return obj.controlReference;
	}

	protected static final void pcSetcontrolReference(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.controlReference = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 11, obj.controlReference, value, 0);
	}

	protected static final String pcGetcustomRejectionTypes(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.customRejectionTypes;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 12);
		return obj.customRejectionTypes;
	}

	protected static final void pcSetcustomRejectionTypes(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.customRejectionTypes = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 12, obj.customRejectionTypes, value, 0);
	}

	protected static final String pcGetdecimalMark(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.decimalMark;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 13);
		return obj.decimalMark;
	}

	protected static final void pcSetdecimalMark(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.decimalMark = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 13, obj.decimalMark, value, 0);
	}

	protected static final String pcGetdocumentControlNumber(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.documentControlNumber;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 14);
		return obj.documentControlNumber;
	}

	protected static final void pcSetdocumentControlNumber(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.documentControlNumber = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 14, obj.documentControlNumber, value, 0);
	}

	protected static final String pcGetdupAction(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dupAction;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 15);
		return obj.dupAction;
	}

	protected static final void pcSetdupAction(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dupAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 15, obj.dupAction, value, 0);
	}

	protected static final boolean pcGetdupCheckControlNumbs(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dupCheckControlNumbs;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 16);
		return obj.dupCheckControlNumbs;
	}

	protected static final void pcSetdupCheckControlNumbs(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dupCheckControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 16, obj.dupCheckControlNumbs, value, 0);
	}

	protected static final boolean pcGetdupCheckGroupControlNumbs(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dupCheckGroupControlNumbs;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 17);
		return obj.dupCheckGroupControlNumbs;
	}

	protected static final void pcSetdupCheckGroupControlNumbs(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dupCheckGroupControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 17, obj.dupCheckGroupControlNumbs, value, 0);
	}

	protected static final String pcGetelementSeperator(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.elementSeperator;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 18);
		return obj.elementSeperator;
	}

	protected static final void pcSetelementSeperator(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.elementSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 18, obj.elementSeperator, value, 0);
	}

	protected static final String pcGetenvelopeTimeout(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.envelopeTimeout;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 19);
		return obj.envelopeTimeout;
	}

	protected static final void pcSetenvelopeTimeout(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.envelopeTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 19, obj.envelopeTimeout, value, 0);
	}

	protected static final boolean pcGetforceGenerateUNA(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.forceGenerateUNA;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 20);
		return obj.forceGenerateUNA;
	}

	protected static final void pcSetforceGenerateUNA(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.forceGenerateUNA = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 20, obj.forceGenerateUNA, value, 0);
	}

	protected static final String pcGetgenerateAckRule(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.generateAckRule;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 21);
		return obj.generateAckRule;
	}

	protected static final void pcSetgenerateAckRule(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.generateAckRule = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 21, obj.generateAckRule, value, 0);
	}

	protected static final String pcGetgenerateAckType(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.generateAckType;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 22);
		return obj.generateAckType;
	}

	protected static final void pcSetgenerateAckType(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.generateAckType = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 22, obj.generateAckType, value, 0);
	}

	protected static final String pcGetgroupTimeout(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupTimeout;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 23);
		return obj.groupTimeout;
	}

	protected static final void pcSetgroupTimeout(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 23, obj.groupTimeout, value, 0);
	}

	protected static final String pcGetgroupTimeoutAction(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupTimeoutAction;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 24);
		return obj.groupTimeoutAction;
	}

	protected static final void pcSetgroupTimeoutAction(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupTimeoutAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 24, obj.groupTimeoutAction, value, 0);
	}

	protected static final String pcGetgroupingAction(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupingAction;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 25);
		return obj.groupingAction;
	}

	protected static final void pcSetgroupingAction(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupingAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 25, obj.groupingAction, value, 0);
	}

	protected static final int pcGetmaxNumbDocs(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.maxNumbDocs;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 26);
		return obj.maxNumbDocs;
	}

	protected static final void pcSetmaxNumbDocs(EdifactAgreement obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.maxNumbDocs = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, EdifactAgreement.pcInheritedFieldCount + 26, obj.maxNumbDocs, value, 0);
	}

	protected static final String pcGetnextGroupControl(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.nextGroupControl;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 27);
		return obj.nextGroupControl;
	}

	protected static final void pcSetnextGroupControl(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.nextGroupControl = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 27, obj.nextGroupControl, value, 0);
	}

	protected static final String pcGetnextInterchangeControl(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.nextInterchangeControl;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 28);
		return obj.nextInterchangeControl;
	}

	protected static final void pcSetnextInterchangeControl(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.nextInterchangeControl = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 28, obj.nextInterchangeControl, value, 0);
	}

	protected static final String pcGetoutOfSeqAction(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.outOfSeqAction;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 29);
		return obj.outOfSeqAction;
	}

	protected static final void pcSetoutOfSeqAction(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.outOfSeqAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 29, obj.outOfSeqAction, value, 0);
	}

	protected static final boolean pcGetoverrideAckTransportReceiver(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.overrideAckTransportReceiver;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 30);
		return obj.overrideAckTransportReceiver;
	}

	protected static final void pcSetoverrideAckTransportReceiver(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.overrideAckTransportReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 30, obj.overrideAckTransportReceiver, value, 0);
	}

	protected static final String pcGetprocessingPriorityCode(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.processingPriorityCode;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 31);
		return obj.processingPriorityCode;
	}

	protected static final void pcSetprocessingPriorityCode(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.processingPriorityCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 31, obj.processingPriorityCode, value, 0);
	}

	protected static final String pcGetrecipientRefPassword(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.recipientRefPassword;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 32);
		return obj.recipientRefPassword;
	}

	protected static final void pcSetrecipientRefPassword(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.recipientRefPassword = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 32, obj.recipientRefPassword, value, 0);
	}

	protected static final String pcGetrecipientRefPasswordQualifier(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.recipientRefPasswordQualifier;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 33);
		return obj.recipientRefPasswordQualifier;
	}

	protected static final void pcSetrecipientRefPasswordQualifier(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.recipientRefPasswordQualifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 33, obj.recipientRefPasswordQualifier, value, 0);
	}

	protected static final String pcGetrejectionRule(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.rejectionRule;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 34);
		return obj.rejectionRule;
	}

	protected static final void pcSetrejectionRule(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.rejectionRule = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 34, obj.rejectionRule, value, 0);
	}

	protected static final String pcGetreleaseChar(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.releaseChar;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 35);
		return obj.releaseChar;
	}

	protected static final void pcSetreleaseChar(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.releaseChar = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 35, obj.releaseChar, value, 0);
	}

	protected static final String pcGetrepeatingElementSeperator(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.repeatingElementSeperator;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 36);
		return obj.repeatingElementSeperator;
	}

	protected static final void pcSetrepeatingElementSeperator(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.repeatingElementSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 36, obj.repeatingElementSeperator, value, 0);
	}

	protected static final boolean pcGetrequestAcks(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.requestAcks;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 37);
		return obj.requestAcks;
	}

	protected static final void pcSetrequestAcks(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.requestAcks = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 37, obj.requestAcks, value, 0);
	}

	protected static final String pcGetsegmentSeperator(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.segmentSeperator;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 38);
		return obj.segmentSeperator;
	}

	protected static final void pcSetsegmentSeperator(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.segmentSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 38, obj.segmentSeperator, value, 0);
	}

	protected static final boolean pcGetseqCheckControlNumbs(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.seqCheckControlNumbs;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 39);
		return obj.seqCheckControlNumbs;
	}

	protected static final void pcSetseqCheckControlNumbs(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.seqCheckControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 39, obj.seqCheckControlNumbs, value, 0);
	}

	protected static final boolean pcGetseqCheckGroupControlNumbs(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.seqCheckGroupControlNumbs;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 40);
		return obj.seqCheckGroupControlNumbs;
	}

	protected static final void pcSetseqCheckGroupControlNumbs(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.seqCheckGroupControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 40, obj.seqCheckGroupControlNumbs, value, 0);
	}

	protected static final int pcGetserviceCodeDirNumber(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.serviceCodeDirNumber;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 41);
		return obj.serviceCodeDirNumber;
	}

	protected static final void pcSetserviceCodeDirNumber(EdifactAgreement obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.serviceCodeDirNumber = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, EdifactAgreement.pcInheritedFieldCount + 41, obj.serviceCodeDirNumber, value, 0);
	}

	protected static final String pcGetsyntaxIdentifier(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.syntaxIdentifier;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 42);
		return obj.syntaxIdentifier;
	}

	protected static final void pcSetsyntaxIdentifier(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.syntaxIdentifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 42, obj.syntaxIdentifier, value, 0);
	}

	protected static final String pcGettestIndicator(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.testIndicator;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 43);
		return obj.testIndicator;
	}

	protected static final void pcSettestIndicator(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.testIndicator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 43, obj.testIndicator, value, 0);
	}

	protected static final boolean pcGetuseApplicationReference(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useApplicationReference;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 44);
		return obj.useApplicationReference;
	}

	protected static final void pcSetuseApplicationReference(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useApplicationReference = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 44, obj.useApplicationReference, value, 0);
	}

	protected static final boolean pcGetuseCommunicationAgreementId(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useCommunicationAgreementId;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 45);
		return obj.useCommunicationAgreementId;
	}

	protected static final void pcSetuseCommunicationAgreementId(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useCommunicationAgreementId = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 45, obj.useCommunicationAgreementId, value, 0);
	}

	protected static final boolean pcGetuseDefaultSyntax(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useDefaultSyntax;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 46);
		return obj.useDefaultSyntax;
	}

	protected static final void pcSetuseDefaultSyntax(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useDefaultSyntax = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 46, obj.useDefaultSyntax, value, 0);
	}

	protected static final boolean pcGetuseIdCodeQualifierReceiver(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useIdCodeQualifierReceiver;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 47);
		return obj.useIdCodeQualifierReceiver;
	}

	protected static final void pcSetuseIdCodeQualifierReceiver(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useIdCodeQualifierReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 47, obj.useIdCodeQualifierReceiver, value, 0);
	}

	protected static final boolean pcGetuseIdCodeQualifierSender(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useIdCodeQualifierSender;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 48);
		return obj.useIdCodeQualifierSender;
	}

	protected static final void pcSetuseIdCodeQualifierSender(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useIdCodeQualifierSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 48, obj.useIdCodeQualifierSender, value, 0);
	}

	protected static final boolean pcGetusePartnerIdInternalIdReceiver(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerIdInternalIdReceiver;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 49);
		return obj.usePartnerIdInternalIdReceiver;
	}

	protected static final void pcSetusePartnerIdInternalIdReceiver(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerIdInternalIdReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 49, obj.usePartnerIdInternalIdReceiver, value, 0);
	}

	protected static final boolean pcGetusePartnerIdInternalIdSender(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerIdInternalIdSender;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 50);
		return obj.usePartnerIdInternalIdSender;
	}

	protected static final void pcSetusePartnerIdInternalIdSender(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerIdInternalIdSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 50, obj.usePartnerIdInternalIdSender, value, 0);
	}

	protected static final boolean pcGetusePartnerIdInternalSubIdReceiver(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerIdInternalSubIdReceiver;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 51);
		return obj.usePartnerIdInternalSubIdReceiver;
	}

	protected static final void pcSetusePartnerIdInternalSubIdReceiver(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerIdInternalSubIdReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 51, obj.usePartnerIdInternalSubIdReceiver, value, 0);
	}

	protected static final boolean pcGetusePartnerIdInternalSubIdSender(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerIdInternalSubIdSender;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 52);
		return obj.usePartnerIdInternalSubIdSender;
	}

	protected static final void pcSetusePartnerIdInternalSubIdSender(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerIdInternalSubIdSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 52, obj.usePartnerIdInternalSubIdSender, value, 0);
	}

	protected static final boolean pcGetusePartnerIdReceiver(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerIdReceiver;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 53);
		return obj.usePartnerIdReceiver;
	}

	protected static final void pcSetusePartnerIdReceiver(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerIdReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 53, obj.usePartnerIdReceiver, value, 0);
	}

	protected static final boolean pcGetusePartnerIdSender(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerIdSender;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 54);
		return obj.usePartnerIdSender;
	}

	protected static final void pcSetusePartnerIdSender(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerIdSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 54, obj.usePartnerIdSender, value, 0);
	}

	protected static final boolean pcGetuseSyntaxIdentifier(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useSyntaxIdentifier;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 55);
		return obj.useSyntaxIdentifier;
	}

	protected static final void pcSetuseSyntaxIdentifier(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useSyntaxIdentifier = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 55, obj.useSyntaxIdentifier, value, 0);
	}

	protected static final boolean pcGetuseSyntaxVersion(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useSyntaxVersion;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 56);
		return obj.useSyntaxVersion;
	}

	protected static final void pcSetuseSyntaxVersion(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useSyntaxVersion = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 56, obj.useSyntaxVersion, value, 0);
	}

	protected static final boolean pcGetuseTestIndicator(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useTestIndicator;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 57);
		return obj.useTestIndicator;
	}

	protected static final void pcSetuseTestIndicator(EdifactAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useTestIndicator = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactAgreement.pcInheritedFieldCount + 57, obj.useTestIndicator, value, 0);
	}

	protected static final String pcGetversion(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.version;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 58);
		return obj.version;
	}

	protected static final void pcSetversion(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.version = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 58, obj.version, value, 0);
	}

	protected static final String pcGetversionGroup(EdifactAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.versionGroup;
		}
		obj.pcStateManager.accessingField(EdifactAgreement.pcInheritedFieldCount + 59);
		return obj.versionGroup;
	}

	protected static final void pcSetversionGroup(EdifactAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.versionGroup = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactAgreement.pcInheritedFieldCount + 59, obj.versionGroup, value, 0);
	}

	protected void pcReadUnmanaged(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(input);
	}

	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		this.community = (LocalParty) input.readObject();
		this.communityRoutingId = (RoutingId) input.readObject();
		this.documentAgreements = (List) input.readObject();
		this.documentService = (DocumentService) input.readObject();
		this.groupingAgreements = (List) input.readObject();
		this.isComplete = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.name = (String) input.readObject();
		this.owningAgreement = (Agreement) input.readObject();
		this.standard = (String) input.readObject();
		this.useDocumentService = input.readBoolean();
		this.acceptgroups = input.readBoolean();
		this.ackDeliveryExchange = (ExchangePoint) input.readObject();
		this.ackTimeout = (String) input.readObject();
		this.ackTransportReceiver = (Party) input.readObject();
		this.ackTransportReceiverRoutingId = (RoutingId) input.readObject();
		this.appRef = (String) input.readObject();
		this.bypassEdiProcessing = input.readBoolean();
		this.charEncodingCoded = (String) input.readObject();
		this.charEncodingCodedAsString = (String) input.readObject();
		this.communicationsAgreementId = (String) input.readObject();
		this.componentElementSeperator = (String) input.readObject();
		this.controlReference = (String) input.readObject();
		this.customRejectionTypes = (String) input.readObject();
		this.decimalMark = (String) input.readObject();
		this.documentControlNumber = (String) input.readObject();
		this.dupAction = (String) input.readObject();
		this.dupCheckControlNumbs = input.readBoolean();
		this.dupCheckGroupControlNumbs = input.readBoolean();
		this.elementSeperator = (String) input.readObject();
		this.envelopeTimeout = (String) input.readObject();
		this.forceGenerateUNA = input.readBoolean();
		this.generateAckRule = (String) input.readObject();
		this.generateAckType = (String) input.readObject();
		this.groupTimeout = (String) input.readObject();
		this.groupTimeoutAction = (String) input.readObject();
		this.groupingAction = (String) input.readObject();
		this.maxNumbDocs = input.readInt();
		this.nextGroupControl = (String) input.readObject();
		this.nextInterchangeControl = (String) input.readObject();
		this.outOfSeqAction = (String) input.readObject();
		this.overrideAckTransportReceiver = input.readBoolean();
		this.processingPriorityCode = (String) input.readObject();
		this.recipientRefPassword = (String) input.readObject();
		this.recipientRefPasswordQualifier = (String) input.readObject();
		this.rejectionRule = (String) input.readObject();
		this.releaseChar = (String) input.readObject();
		this.repeatingElementSeperator = (String) input.readObject();
		this.requestAcks = input.readBoolean();
		this.segmentSeperator = (String) input.readObject();
		this.seqCheckControlNumbs = input.readBoolean();
		this.seqCheckGroupControlNumbs = input.readBoolean();
		this.serviceCodeDirNumber = input.readInt();
		this.syntaxIdentifier = (String) input.readObject();
		this.testIndicator = (String) input.readObject();
		this.useApplicationReference = input.readBoolean();
		this.useCommunicationAgreementId = input.readBoolean();
		this.useDefaultSyntax = input.readBoolean();
		this.useIdCodeQualifierReceiver = input.readBoolean();
		this.useIdCodeQualifierSender = input.readBoolean();
		this.usePartnerIdInternalIdReceiver = input.readBoolean();
		this.usePartnerIdInternalIdSender = input.readBoolean();
		this.usePartnerIdInternalSubIdReceiver = input.readBoolean();
		this.usePartnerIdInternalSubIdSender = input.readBoolean();
		this.usePartnerIdReceiver = input.readBoolean();
		this.usePartnerIdSender = input.readBoolean();
		this.useSyntaxIdentifier = input.readBoolean();
		this.useSyntaxVersion = input.readBoolean();
		this.useTestIndicator = input.readBoolean();
		this.version = (String) input.readObject();
		this.versionGroup = (String) input.readObject();
	}

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException
	{
		super.pcWriteUnmanaged(output);
	}

	@Override
	public void writeExternal(ObjectOutput output)
			throws IOException
	{
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.writeDetached(output)) {
				return;
			}
		}
		else
		{
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeObject(this.community);
		output.writeObject(this.communityRoutingId);
		output.writeObject(this.documentAgreements);
		output.writeObject(this.documentService);
		output.writeObject(this.groupingAgreements);
		output.writeBoolean(this.isComplete);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.name);
		output.writeObject(this.owningAgreement);
		output.writeObject(this.standard);
		output.writeBoolean(this.useDocumentService);
		output.writeBoolean(this.acceptgroups);
		output.writeObject(this.ackDeliveryExchange);
		output.writeObject(this.ackTimeout);
		output.writeObject(this.ackTransportReceiver);
		output.writeObject(this.ackTransportReceiverRoutingId);
		output.writeObject(this.appRef);
		output.writeBoolean(this.bypassEdiProcessing);
		output.writeObject(this.charEncodingCoded);
		output.writeObject(this.charEncodingCodedAsString);
		output.writeObject(this.communicationsAgreementId);
		output.writeObject(this.componentElementSeperator);
		output.writeObject(this.controlReference);
		output.writeObject(this.customRejectionTypes);
		output.writeObject(this.decimalMark);
		output.writeObject(this.documentControlNumber);
		output.writeObject(this.dupAction);
		output.writeBoolean(this.dupCheckControlNumbs);
		output.writeBoolean(this.dupCheckGroupControlNumbs);
		output.writeObject(this.elementSeperator);
		output.writeObject(this.envelopeTimeout);
		output.writeBoolean(this.forceGenerateUNA);
		output.writeObject(this.generateAckRule);
		output.writeObject(this.generateAckType);
		output.writeObject(this.groupTimeout);
		output.writeObject(this.groupTimeoutAction);
		output.writeObject(this.groupingAction);
		output.writeInt(this.maxNumbDocs);
		output.writeObject(this.nextGroupControl);
		output.writeObject(this.nextInterchangeControl);
		output.writeObject(this.outOfSeqAction);
		output.writeBoolean(this.overrideAckTransportReceiver);
		output.writeObject(this.processingPriorityCode);
		output.writeObject(this.recipientRefPassword);
		output.writeObject(this.recipientRefPasswordQualifier);
		output.writeObject(this.rejectionRule);
		output.writeObject(this.releaseChar);
		output.writeObject(this.repeatingElementSeperator);
		output.writeBoolean(this.requestAcks);
		output.writeObject(this.segmentSeperator);
		output.writeBoolean(this.seqCheckControlNumbs);
		output.writeBoolean(this.seqCheckGroupControlNumbs);
		output.writeInt(this.serviceCodeDirNumber);
		output.writeObject(this.syntaxIdentifier);
		output.writeObject(this.testIndicator);
		output.writeBoolean(this.useApplicationReference);
		output.writeBoolean(this.useCommunicationAgreementId);
		output.writeBoolean(this.useDefaultSyntax);
		output.writeBoolean(this.useIdCodeQualifierReceiver);
		output.writeBoolean(this.useIdCodeQualifierSender);
		output.writeBoolean(this.usePartnerIdInternalIdReceiver);
		output.writeBoolean(this.usePartnerIdInternalIdSender);
		output.writeBoolean(this.usePartnerIdInternalSubIdReceiver);
		output.writeBoolean(this.usePartnerIdInternalSubIdSender);
		output.writeBoolean(this.usePartnerIdReceiver);
		output.writeBoolean(this.usePartnerIdSender);
		output.writeBoolean(this.useSyntaxIdentifier);
		output.writeBoolean(this.useSyntaxVersion);
		output.writeBoolean(this.useTestIndicator);
		output.writeObject(this.version);
		output.writeObject(this.versionGroup);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = AckDeliveryAgreementStandard.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"acceptgroups", "ackDeliveryExchange", "ackTimeout", "ackTransportReceiver", "ackTransportReceiverRoutingId", "appRef", "bypassEdiProcessing", "charEncodingCoded", "charEncodingCodedAsString", "communicationsAgreementId", "componentElementSeperator", "controlReference", "customRejectionTypes", "decimalMark", "documentControlNumber", "dupAction", "dupCheckControlNumbs", "dupCheckGroupControlNumbs", "elementSeperator", "envelopeTimeout", "forceGenerateUNA", "generateAckRule", "generateAckType", "groupTimeout", "groupTimeoutAction", "groupingAction", "maxNumbDocs", "nextGroupControl", "nextInterchangeControl", "outOfSeqAction", "overrideAckTransportReceiver", "processingPriorityCode", "recipientRefPassword", "recipientRefPasswordQualifier", "rejectionRule", "releaseChar", "repeatingElementSeperator", "requestAcks", "segmentSeperator", "seqCheckControlNumbs", "seqCheckGroupControlNumbs", "serviceCodeDirNumber", "syntaxIdentifier", "testIndicator", "useApplicationReference", "useCommunicationAgreementId", "useDefaultSyntax", "useIdCodeQualifierReceiver", "useIdCodeQualifierSender", "usePartnerIdInternalIdReceiver", "usePartnerIdInternalIdSender", "usePartnerIdInternalSubIdReceiver", "usePartnerIdInternalSubIdSender", "usePartnerIdReceiver", "usePartnerIdSender", "useSyntaxIdentifier", "useSyntaxVersion", "useTestIndicator", "version", "versionGroup"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 21, 26, 21, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class ackDeliveryAgreementStandardClass;
	static Class edifactAgreementClass;

	static
	{
		pcFieldTypes = new Class[] {Boolean.TYPE, ExchangePoint.class, String.class, Party.class, RoutingId.class, String.class, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, String.class, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, Integer.TYPE, String.class, String.class, String.class, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, String.class, Boolean.TYPE, Boolean.TYPE, Integer.TYPE, String.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, String.class, String.class};
		PCRegistry.register(edifactAgreementClass != null ? edifactAgreementClass : (edifactAgreementClass = classForName("com.elronor.collaboration.agreements.EdifactAgreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				ackDeliveryAgreementStandardClass != null ? ackDeliveryAgreementStandardClass : (ackDeliveryAgreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")), "EdifactAgreement", new EdifactAgreement());
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields()
	{
		super.pcClearFields();
		this.acceptgroups = false;
		this.ackDeliveryExchange = null;
		this.ackTimeout = null;
		this.ackTransportReceiver = null;
		this.ackTransportReceiverRoutingId = null;
		this.appRef = null;
		this.bypassEdiProcessing = false;
		this.charEncodingCoded = null;
		this.charEncodingCodedAsString = null;
		this.communicationsAgreementId = null;
		this.componentElementSeperator = null;
		this.controlReference = null;
		this.customRejectionTypes = null;
		this.decimalMark = null;
		this.documentControlNumber = null;
		this.dupAction = null;
		this.dupCheckControlNumbs = false;
		this.dupCheckGroupControlNumbs = false;
		this.elementSeperator = null;
		this.envelopeTimeout = null;
		this.forceGenerateUNA = false;
		this.generateAckRule = null;
		this.generateAckType = null;
		this.groupTimeout = null;
		this.groupTimeoutAction = null;
		this.groupingAction = null;
		this.maxNumbDocs = 0;
		this.nextGroupControl = null;
		this.nextInterchangeControl = null;
		this.outOfSeqAction = null;
		this.overrideAckTransportReceiver = false;
		this.processingPriorityCode = null;
		this.recipientRefPassword = null;
		this.recipientRefPasswordQualifier = null;
		this.rejectionRule = null;
		this.releaseChar = null;
		this.repeatingElementSeperator = null;
		this.requestAcks = false;
		this.segmentSeperator = null;
		this.seqCheckControlNumbs = false;
		this.seqCheckGroupControlNumbs = false;
		this.serviceCodeDirNumber = 0;
		this.syntaxIdentifier = null;
		this.testIndicator = null;
		this.useApplicationReference = false;
		this.useCommunicationAgreementId = false;
		this.useDefaultSyntax = false;
		this.useIdCodeQualifierReceiver = false;
		this.useIdCodeQualifierSender = false;
		this.usePartnerIdInternalIdReceiver = false;
		this.usePartnerIdInternalIdSender = false;
		this.usePartnerIdInternalSubIdReceiver = false;
		this.usePartnerIdInternalSubIdSender = false;
		this.usePartnerIdReceiver = false;
		this.usePartnerIdSender = false;
		this.useSyntaxIdentifier = false;
		this.useSyntaxVersion = false;
		this.useTestIndicator = false;
		this.version = null;
		this.versionGroup = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		EdifactAgreement obj = new EdifactAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		EdifactAgreement obj = new EdifactAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
