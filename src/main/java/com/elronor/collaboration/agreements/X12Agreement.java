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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * Holds the X12 standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "X12Agreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X12Agreement extends AckDeliveryAgreementStandard implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "X12";

    @Column(name = "AcceptGroups")
    private boolean acceptGroups;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckDeliveryExchangeOID")
    private ExchangePoint ackDeliveryExchange;

    @Enumerated(EnumType.STRING)
    @Column(name = "AckEnvelopingMode")
    private AckEnvelopingMode ackEnvelopingMode;

    @Column(name = "AckGroupCntrlNumberGenerator")
    private String ackGroupCntrlNumberGenerator;

    @Column(name = "AckGroupTimeFormat")
    private String ackGroupTimeFormat;

    @Column(name = "AckInterchangeCntrlNumberGenerator")
    private String ackInterchangeCntrlNumberGenerator;

    @Column(name = "AckTransSetCntrlNumberGenerator")
    private String ackTransSetCntrlNumberGenerator;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverOID")
    private Party ackTransportReceiver;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverRoutingIdOID")
    private RoutingId ackTransportReceiverRoutingId;

    @Column(name = "AuthCode")
    private String authCode;

    @Column(name = "AuthCodeQualifier")
    private String authCodeQualifier;

    @Column(name = "BypassEdiProcessing")
    private boolean bypassEdiProcessing;

    @Column(name = "CompositeElementSeperator")
    private String compositeElementSeperator;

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

    @Column(name = "GroupTimeout")
    private String groupTimeout;

    @Column(name = "GroupTimeoutAction")
    private String groupTimeoutAction;

    @Column(name = "GsOnlyMode")
    private boolean gsOnlyMode;

    @Column(name = "InboundCompositeElementSeperator")
    private String inboundCompositeElementSeperator;

    @Column(name = "InterchangeControlNumber")
    private String interchangeControlNumber;

    @Column(name = "InterchangeControlVersion")
    private String interchangeControlVersion;

    @Column(name = "MaxNumbDocs")
    private String maxNumbDocs;

    @Column(name = "NextGroupControl")
    private String nextGroupControl;

    @Column(name = "NextInterchangeControl")
    private String nextInterchangeControl;

    @Column(name = "OutOfSeqAction")
    private String outOfSeqAction;

    @Column(name = "OverrideAckTransportReceiver")
    private boolean overrideAckTransportReceiver;

    @Column(name = "RejectionRule")
    private String rejectionRule;

    @Column(name = "RepetitionSeperator")
    private String repetitionSeperator;

    @Column(name = "Request997Acks")
    private boolean request997Acks;

    @Column(name = "RequestTa1Acks")
    private boolean requestTa1Acks;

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

    @Column(name = "UseInterchangeReceiverId")
    private boolean useInterchangeReceiverId;

    @Column(name = "UseInterchangeReceiverIdQualifier")
    private boolean useInterchangeReceiverIdQualifier;

    @Column(name = "UseInterchangeSenderId")
    private boolean useInterchangeSenderId;

    @Column(name = "UseInterchangeSenderIdQualifier")
    private boolean useInterchangeSenderIdQualifier;

    @Column(name = "UseX12TestIndicator")
    private boolean useX12TestIndicator;

    @Column(name = "X12TestIndicator")
    private String x12TestIndicator;

    public X12Agreement() {
        super();
    }

    /**
     * Creates the X12 settings of the given agreement.
     */
    public X12Agreement(final Agreement agreement) {
        super(agreement);
    }

    public boolean isAcceptGroups() {
        return pcGetacceptGroups(this);
    }

    public void setAcceptGroups(final boolean acceptGroups) {
        pcSetacceptGroups(this, acceptGroups);
    }

    public ExchangePoint getAckDeliveryExchange() {
        return pcGetackDeliveryExchange(this);
    }

    public void setAckDeliveryExchange(final ExchangePoint ackDeliveryExchange) {
        pcSetackDeliveryExchange(this, ackDeliveryExchange);
    }

    public AckEnvelopingMode getAckEnvelopingMode() {
        return pcGetackEnvelopingMode(this);
    }

    public void setAckEnvelopingMode(final AckEnvelopingMode ackEnvelopingMode) {
        pcSetackEnvelopingMode(this, ackEnvelopingMode);
    }

    public String getAckGroupCntrlNumberGenerator() {
        return pcGetackGroupCntrlNumberGenerator(this);
    }

    public void setAckGroupCntrlNumberGenerator(final String ackGroupCntrlNumberGenerator) {
        pcSetackGroupCntrlNumberGenerator(this, ackGroupCntrlNumberGenerator);
    }

    public String getAckGroupTimeFormat() {
        return pcGetackGroupTimeFormat(this);
    }

    public void setAckGroupTimeFormat(final String ackGroupTimeFormat) {
        pcSetackGroupTimeFormat(this, ackGroupTimeFormat);
    }

    public String getAckInterchangeCntrlNumberGenerator() {
        return pcGetackInterchangeCntrlNumberGenerator(this);
    }

    public void setAckInterchangeCntrlNumberGenerator(final String ackInterchangeCntrlNumberGenerator) {
        pcSetackInterchangeCntrlNumberGenerator(this, ackInterchangeCntrlNumberGenerator);
    }

    public String getAckTransSetCntrlNumberGenerator() {
        return pcGetackTransSetCntrlNumberGenerator(this);
    }

    public void setAckTransSetCntrlNumberGenerator(final String ackTransSetCntrlNumberGenerator) {
        pcSetackTransSetCntrlNumberGenerator(this, ackTransSetCntrlNumberGenerator);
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

    public String getAuthCode() {
        return pcGetauthCode(this);
    }

    public void setAuthCode(final String authCode) {
        pcSetauthCode(this, authCode);
    }

    public String getAuthCodeQualifier() {
        return pcGetauthCodeQualifier(this);
    }

    public void setAuthCodeQualifier(final String authCodeQualifier) {
        pcSetauthCodeQualifier(this, authCodeQualifier);
    }

    public boolean isBypassEdiProcessing() {
        return pcGetbypassEdiProcessing(this);
    }

    public void setBypassEdiProcessing(final boolean bypassEdiProcessing) {
        pcSetbypassEdiProcessing(this, bypassEdiProcessing);
    }

    public String getCompositeElementSeperator() {
        return pcGetcompositeElementSeperator(this);
    }

    public void setCompositeElementSeperator(final String compositeElementSeperator) {
        pcSetcompositeElementSeperator(this, compositeElementSeperator);
    }

    public String getCustomRejectionTypes() {
        return pcGetcustomRejectionTypes(this);
    }

    public void setCustomRejectionTypes(final String customRejectionTypes) {
        pcSetcustomRejectionTypes(this, customRejectionTypes);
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

    public String getGenerateAckRule() {
        return pcGetgenerateAckRule(this);
    }

    public void setGenerateAckRule(final String generateAckRule) {
        pcSetgenerateAckRule(this, generateAckRule);
    }

    public String getGroupAckWaitTime() {
        return pcGetgroupAckWaitTime(this);
    }

    public void setGroupAckWaitTime(final String groupAckWaitTime) {
        pcSetgroupAckWaitTime(this, groupAckWaitTime);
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

    public boolean isGsOnlyMode() {
        return pcGetgsOnlyMode(this);
    }

    public void setGsOnlyMode(final boolean gsOnlyMode) {
        pcSetgsOnlyMode(this, gsOnlyMode);
    }

    public String getInboundCompositeElementSeperator() {
        return pcGetinboundCompositeElementSeperator(this);
    }

    public void setInboundCompositeElementSeperator(final String inboundCompositeElementSeperator) {
        pcSetinboundCompositeElementSeperator(this, inboundCompositeElementSeperator);
    }

    public String getInterchangeControlNumber() {
        return pcGetinterchangeControlNumber(this);
    }

    public void setInterchangeControlNumber(final String interchangeControlNumber) {
        pcSetinterchangeControlNumber(this, interchangeControlNumber);
    }

    public String getInterchangeControlVersion() {
        return pcGetinterchangeControlVersion(this);
    }

    public void setInterchangeControlVersion(final String interchangeControlVersion) {
        pcSetinterchangeControlVersion(this, interchangeControlVersion);
    }

    public String getMaxNumbDocs() {
        return pcGetmaxNumbDocs(this);
    }

    public void setMaxNumbDocs(final String maxNumbDocs) {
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

    public String getRejectionRule() {
        return pcGetrejectionRule(this);
    }

    public void setRejectionRule(final String rejectionRule) {
        pcSetrejectionRule(this, rejectionRule);
    }

    public String getRepetitionSeperator() {
        return pcGetrepetitionSeperator(this);
    }

    public void setRepetitionSeperator(final String repetitionSeperator) {
        pcSetrepetitionSeperator(this, repetitionSeperator);
    }

    public boolean isRequest997Acks() {
        return pcGetrequest997Acks(this);
    }

    public void setRequest997Acks(final boolean request997Acks) {
        pcSetrequest997Acks(this, request997Acks);
    }

    public boolean isRequestTa1Acks() {
        return pcGetrequestTa1Acks(this);
    }

    public void setRequestTa1Acks(final boolean requestTa1Acks) {
        pcSetrequestTa1Acks(this, requestTa1Acks);
    }

    public String getSecurityCode() {
        return pcGetsecurityCode(this);
    }

    public void setSecurityCode(final String securityCode) {
        pcSetsecurityCode(this, securityCode);
    }

    public String getSecurityCodeQualifier() {
        return pcGetsecurityCodeQualifier(this);
    }

    public void setSecurityCodeQualifier(final String securityCodeQualifier) {
        pcSetsecurityCodeQualifier(this, securityCodeQualifier);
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

    public String getTransSetControlNumb() {
        return pcGettransSetControlNumb(this);
    }

    public void setTransSetControlNumb(final String transSetControlNumb) {
        pcSettransSetControlNumb(this, transSetControlNumb);
    }

    public boolean isUseInterchangeReceiverId() {
        return pcGetuseInterchangeReceiverId(this);
    }

    public void setUseInterchangeReceiverId(final boolean useInterchangeReceiverId) {
        pcSetuseInterchangeReceiverId(this, useInterchangeReceiverId);
    }

    public boolean isUseInterchangeReceiverIdQualifier() {
        return pcGetuseInterchangeReceiverIdQualifier(this);
    }

    public void setUseInterchangeReceiverIdQualifier(final boolean useInterchangeReceiverIdQualifier) {
        pcSetuseInterchangeReceiverIdQualifier(this, useInterchangeReceiverIdQualifier);
    }

    public boolean isUseInterchangeSenderId() {
        return pcGetuseInterchangeSenderId(this);
    }

    public void setUseInterchangeSenderId(final boolean useInterchangeSenderId) {
        pcSetuseInterchangeSenderId(this, useInterchangeSenderId);
    }

    public boolean isUseInterchangeSenderIdQualifier() {
        return pcGetuseInterchangeSenderIdQualifier(this);
    }

    public void setUseInterchangeSenderIdQualifier(final boolean useInterchangeSenderIdQualifier) {
        pcSetuseInterchangeSenderIdQualifier(this, useInterchangeSenderIdQualifier);
    }

    public boolean isUseX12TestIndicator() {
        return pcGetuseX12TestIndicator(this);
    }

    public void setUseX12TestIndicator(final boolean useX12TestIndicator) {
        pcSetuseX12TestIndicator(this, useX12TestIndicator);
    }

    public String getX12TestIndicator() {
        return pcGetx12TestIndicator(this);
    }

    public void setX12TestIndicator(final String x12TestIndicator) {
        pcSetx12TestIndicator(this, x12TestIndicator);
    }

    public Object copy() {
        final X12Agreement copy = new X12Agreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final X12Agreement t = (X12Agreement) target;
        pcSetacceptGroups(t, pcGetacceptGroups(this));
        pcSetackDeliveryExchange(t, pcGetackDeliveryExchange(this));
        pcSetackEnvelopingMode(t, pcGetackEnvelopingMode(this));
        pcSetackGroupCntrlNumberGenerator(t, pcGetackGroupCntrlNumberGenerator(this));
        pcSetackGroupTimeFormat(t, pcGetackGroupTimeFormat(this));
        pcSetackInterchangeCntrlNumberGenerator(t, pcGetackInterchangeCntrlNumberGenerator(this));
        pcSetackTransSetCntrlNumberGenerator(t, pcGetackTransSetCntrlNumberGenerator(this));
        pcSetackTransportReceiver(t, pcGetackTransportReceiver(this));
        pcSetackTransportReceiverRoutingId(t, pcGetackTransportReceiverRoutingId(this));
        pcSetauthCode(t, pcGetauthCode(this));
        pcSetauthCodeQualifier(t, pcGetauthCodeQualifier(this));
        pcSetbypassEdiProcessing(t, pcGetbypassEdiProcessing(this));
        pcSetcompositeElementSeperator(t, pcGetcompositeElementSeperator(this));
        pcSetcustomRejectionTypes(t, pcGetcustomRejectionTypes(this));
        pcSetdupAction(t, pcGetdupAction(this));
        pcSetdupCheckControlNumbs(t, pcGetdupCheckControlNumbs(this));
        pcSetdupCheckGroupControlNumbs(t, pcGetdupCheckGroupControlNumbs(this));
        pcSetelementSeperator(t, pcGetelementSeperator(this));
        pcSetenvelopeTimeout(t, pcGetenvelopeTimeout(this));
        pcSetgenerateAckRule(t, pcGetgenerateAckRule(this));
        pcSetgroupAckWaitTime(t, pcGetgroupAckWaitTime(this));
        pcSetgroupTimeout(t, pcGetgroupTimeout(this));
        pcSetgroupTimeoutAction(t, pcGetgroupTimeoutAction(this));
        pcSetgsOnlyMode(t, pcGetgsOnlyMode(this));
        pcSetinboundCompositeElementSeperator(t, pcGetinboundCompositeElementSeperator(this));
        pcSetinterchangeControlNumber(t, pcGetinterchangeControlNumber(this));
        pcSetinterchangeControlVersion(t, pcGetinterchangeControlVersion(this));
        pcSetmaxNumbDocs(t, pcGetmaxNumbDocs(this));
        pcSetnextGroupControl(t, pcGetnextGroupControl(this));
        pcSetnextInterchangeControl(t, pcGetnextInterchangeControl(this));
        pcSetoutOfSeqAction(t, pcGetoutOfSeqAction(this));
        pcSetoverrideAckTransportReceiver(t, pcGetoverrideAckTransportReceiver(this));
        pcSetrejectionRule(t, pcGetrejectionRule(this));
        pcSetrepetitionSeperator(t, pcGetrepetitionSeperator(this));
        pcSetrequest997Acks(t, pcGetrequest997Acks(this));
        pcSetrequestTa1Acks(t, pcGetrequestTa1Acks(this));
        pcSetsecurityCode(t, pcGetsecurityCode(this));
        pcSetsecurityCodeQualifier(t, pcGetsecurityCodeQualifier(this));
        pcSetsegmentSeperator(t, pcGetsegmentSeperator(this));
        pcSetseqCheckControlNumbs(t, pcGetseqCheckControlNumbs(this));
        pcSetseqCheckGroupControlNumbs(t, pcGetseqCheckGroupControlNumbs(this));
        pcSettransSetControlNumb(t, pcGettransSetControlNumb(this));
        pcSetuseInterchangeReceiverId(t, pcGetuseInterchangeReceiverId(this));
        pcSetuseInterchangeReceiverIdQualifier(t, pcGetuseInterchangeReceiverIdQualifier(this));
        pcSetuseInterchangeSenderId(t, pcGetuseInterchangeSenderId(this));
        pcSetuseInterchangeSenderIdQualifier(t, pcGetuseInterchangeSenderIdQualifier(this));
        pcSetuseX12TestIndicator(t, pcGetuseX12TestIndicator(this));
        pcSetx12TestIndicator(t, pcGetx12TestIndicator(this));
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        return new HashCodeBuilder()
                .append(pcGetauthCode(this))
                .append(pcGetauthCodeQualifier(this))
                .append(pcGetoverrideAckTransportReceiver(this))
                .append(pcGetsecurityCode(this))
                .append(pcGetsecurityCodeQualifier(this))
                .append(pcGetuseInterchangeReceiverId(this))
                .append(pcGetuseInterchangeReceiverIdQualifier(this))
                .append(pcGetuseInterchangeSenderId(this))
                .append(pcGetuseInterchangeSenderIdQualifier(this))
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        return new HashCodeBuilder()
                .append(pcGetacceptGroups(this))
                .append(pcGetackEnvelopingMode(this))
                .append(pcGetackGroupCntrlNumberGenerator(this))
                .append(pcGetackGroupTimeFormat(this))
                .append(pcGetackInterchangeCntrlNumberGenerator(this))
                .append(pcGetackTransSetCntrlNumberGenerator(this))
                .append(pcGetbypassEdiProcessing(this))
                .append(pcGetcompositeElementSeperator(this))
                .append(pcGetcustomRejectionTypes(this))
                .append(pcGetdupAction(this))
                .append(pcGetdupCheckControlNumbs(this))
                .append(pcGetdupCheckGroupControlNumbs(this))
                .append(pcGetelementSeperator(this))
                .append(pcGetenvelopeTimeout(this))
                .append(pcGetgenerateAckRule(this))
                .append(pcGetgroupAckWaitTime(this))
                .append(pcGetgroupTimeout(this))
                .append(pcGetgroupTimeoutAction(this))
                .append(pcGetgsOnlyMode(this))
                .append(pcGetinboundCompositeElementSeperator(this))
                .append(pcGetinterchangeControlNumber(this))
                .append(pcGetinterchangeControlVersion(this))
                .append(pcGetmaxNumbDocs(this))
                .append(pcGetnextGroupControl(this))
                .append(pcGetnextInterchangeControl(this))
                .append(pcGetoutOfSeqAction(this))
                .append(pcGetrejectionRule(this))
                .append(pcGetrepetitionSeperator(this))
                .append(pcGetrequest997Acks(this))
                .append(pcGetrequestTa1Acks(this))
                .append(pcGetsegmentSeperator(this))
                .append(pcGetseqCheckControlNumbs(this))
                .append(pcGetseqCheckGroupControlNumbs(this))
                .append(pcGettransSetControlNumb(this))
                .append(pcGetuseX12TestIndicator(this))
                .append(pcGetx12TestIndicator(this))
                .toHashCode();
    }

    /**
     * The object id of the exchange point that acknowledgements are delivered to, if one is set.
     */
    public String getAckDeliveryExchangeOverrideId() {
        return pcGetackDeliveryExchange(this) == null ? null : pcGetackDeliveryExchange(this).getObjectIdAsString();
    }

	protected static int pcGetManagedFieldCount()
	{
		return 48 + AckDeliveryAgreementStandard.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - X12Agreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.acceptGroups = pcStateManager.replaceBooleanField(this, index);
				return;
			case 1:
				this.ackDeliveryExchange = (ExchangePoint) pcStateManager.replaceObjectField(this, index);
				return;
			case 2:
				this.ackEnvelopingMode = (AckEnvelopingMode) pcStateManager.replaceObjectField(this, index);
				return;
			case 3:
				this.ackGroupCntrlNumberGenerator = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.ackGroupTimeFormat = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.ackInterchangeCntrlNumberGenerator = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.ackTransSetCntrlNumberGenerator = pcStateManager.replaceStringField(this, index);
				return;
			case 7:
				this.ackTransportReceiver = (Party) pcStateManager.replaceObjectField(this, index);
				return;
			case 8:
				this.ackTransportReceiverRoutingId = (RoutingId) pcStateManager.replaceObjectField(this, index);
				return;
			case 9:
				this.authCode = pcStateManager.replaceStringField(this, index);
				return;
			case 10:
				this.authCodeQualifier = pcStateManager.replaceStringField(this, index);
				return;
			case 11:
				this.bypassEdiProcessing = pcStateManager.replaceBooleanField(this, index);
				return;
			case 12:
				this.compositeElementSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 13:
				this.customRejectionTypes = pcStateManager.replaceStringField(this, index);
				return;
			case 14:
				this.dupAction = pcStateManager.replaceStringField(this, index);
				return;
			case 15:
				this.dupCheckControlNumbs = pcStateManager.replaceBooleanField(this, index);
				return;
			case 16:
				this.dupCheckGroupControlNumbs = pcStateManager.replaceBooleanField(this, index);
				return;
			case 17:
				this.elementSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 18:
				this.envelopeTimeout = pcStateManager.replaceStringField(this, index);
				return;
			case 19:
				this.generateAckRule = pcStateManager.replaceStringField(this, index);
				return;
			case 20:
				this.groupAckWaitTime = pcStateManager.replaceStringField(this, index);
				return;
			case 21:
				this.groupTimeout = pcStateManager.replaceStringField(this, index);
				return;
			case 22:
				this.groupTimeoutAction = pcStateManager.replaceStringField(this, index);
				return;
			case 23:
				this.gsOnlyMode = pcStateManager.replaceBooleanField(this, index);
				return;
			case 24:
				this.inboundCompositeElementSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 25:
				this.interchangeControlNumber = pcStateManager.replaceStringField(this, index);
				return;
			case 26:
				this.interchangeControlVersion = pcStateManager.replaceStringField(this, index);
				return;
			case 27:
				this.maxNumbDocs = pcStateManager.replaceStringField(this, index);
				return;
			case 28:
				this.nextGroupControl = pcStateManager.replaceStringField(this, index);
				return;
			case 29:
				this.nextInterchangeControl = pcStateManager.replaceStringField(this, index);
				return;
			case 30:
				this.outOfSeqAction = pcStateManager.replaceStringField(this, index);
				return;
			case 31:
				this.overrideAckTransportReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 32:
				this.rejectionRule = pcStateManager.replaceStringField(this, index);
				return;
			case 33:
				this.repetitionSeperator = pcStateManager.replaceStringField(this, index);
				return;
			case 34:
				this.request997Acks = pcStateManager.replaceBooleanField(this, index);
				return;
			case 35:
				this.requestTa1Acks = pcStateManager.replaceBooleanField(this, index);
				return;
			case 36:
				this.securityCode = pcStateManager.replaceStringField(this, index);
				return;
			case 37:
				this.securityCodeQualifier = pcStateManager.replaceStringField(this, index);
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
				this.transSetControlNumb = pcStateManager.replaceStringField(this, index);
				return;
			case 42:
				this.useInterchangeReceiverId = pcStateManager.replaceBooleanField(this, index);
				return;
			case 43:
				this.useInterchangeReceiverIdQualifier = pcStateManager.replaceBooleanField(this, index);
				return;
			case 44:
				this.useInterchangeSenderId = pcStateManager.replaceBooleanField(this, index);
				return;
			case 45:
				this.useInterchangeSenderIdQualifier = pcStateManager.replaceBooleanField(this, index);
				return;
			case 46:
				this.useX12TestIndicator = pcStateManager.replaceBooleanField(this, index);
				return;
			case 47:
				this.x12TestIndicator = pcStateManager.replaceStringField(this, index);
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
		int i = index - X12Agreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedBooleanField(this, index, this.acceptGroups);
				return;
			case 1:
				this.pcStateManager.providedObjectField(this, index, this.ackDeliveryExchange);
				return;
			case 2:
				this.pcStateManager.providedObjectField(this, index, this.ackEnvelopingMode);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.ackGroupCntrlNumberGenerator);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.ackGroupTimeFormat);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.ackInterchangeCntrlNumberGenerator);
				return;
			case 6:
				this.pcStateManager.providedStringField(this, index, this.ackTransSetCntrlNumberGenerator);
				return;
			case 7:
				this.pcStateManager.providedObjectField(this, index, this.ackTransportReceiver);
				return;
			case 8:
				this.pcStateManager.providedObjectField(this, index, this.ackTransportReceiverRoutingId);
				return;
			case 9:
				this.pcStateManager.providedStringField(this, index, this.authCode);
				return;
			case 10:
				this.pcStateManager.providedStringField(this, index, this.authCodeQualifier);
				return;
			case 11:
				this.pcStateManager.providedBooleanField(this, index, this.bypassEdiProcessing);
				return;
			case 12:
				this.pcStateManager.providedStringField(this, index, this.compositeElementSeperator);
				return;
			case 13:
				this.pcStateManager.providedStringField(this, index, this.customRejectionTypes);
				return;
			case 14:
				this.pcStateManager.providedStringField(this, index, this.dupAction);
				return;
			case 15:
				this.pcStateManager.providedBooleanField(this, index, this.dupCheckControlNumbs);
				return;
			case 16:
				this.pcStateManager.providedBooleanField(this, index, this.dupCheckGroupControlNumbs);
				return;
			case 17:
				this.pcStateManager.providedStringField(this, index, this.elementSeperator);
				return;
			case 18:
				this.pcStateManager.providedStringField(this, index, this.envelopeTimeout);
				return;
			case 19:
				this.pcStateManager.providedStringField(this, index, this.generateAckRule);
				return;
			case 20:
				this.pcStateManager.providedStringField(this, index, this.groupAckWaitTime);
				return;
			case 21:
				this.pcStateManager.providedStringField(this, index, this.groupTimeout);
				return;
			case 22:
				this.pcStateManager.providedStringField(this, index, this.groupTimeoutAction);
				return;
			case 23:
				this.pcStateManager.providedBooleanField(this, index, this.gsOnlyMode);
				return;
			case 24:
				this.pcStateManager.providedStringField(this, index, this.inboundCompositeElementSeperator);
				return;
			case 25:
				this.pcStateManager.providedStringField(this, index, this.interchangeControlNumber);
				return;
			case 26:
				this.pcStateManager.providedStringField(this, index, this.interchangeControlVersion);
				return;
			case 27:
				this.pcStateManager.providedStringField(this, index, this.maxNumbDocs);
				return;
			case 28:
				this.pcStateManager.providedStringField(this, index, this.nextGroupControl);
				return;
			case 29:
				this.pcStateManager.providedStringField(this, index, this.nextInterchangeControl);
				return;
			case 30:
				this.pcStateManager.providedStringField(this, index, this.outOfSeqAction);
				return;
			case 31:
				this.pcStateManager.providedBooleanField(this, index, this.overrideAckTransportReceiver);
				return;
			case 32:
				this.pcStateManager.providedStringField(this, index, this.rejectionRule);
				return;
			case 33:
				this.pcStateManager.providedStringField(this, index, this.repetitionSeperator);
				return;
			case 34:
				this.pcStateManager.providedBooleanField(this, index, this.request997Acks);
				return;
			case 35:
				this.pcStateManager.providedBooleanField(this, index, this.requestTa1Acks);
				return;
			case 36:
				this.pcStateManager.providedStringField(this, index, this.securityCode);
				return;
			case 37:
				this.pcStateManager.providedStringField(this, index, this.securityCodeQualifier);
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
				this.pcStateManager.providedStringField(this, index, this.transSetControlNumb);
				return;
			case 42:
				this.pcStateManager.providedBooleanField(this, index, this.useInterchangeReceiverId);
				return;
			case 43:
				this.pcStateManager.providedBooleanField(this, index, this.useInterchangeReceiverIdQualifier);
				return;
			case 44:
				this.pcStateManager.providedBooleanField(this, index, this.useInterchangeSenderId);
				return;
			case 45:
				this.pcStateManager.providedBooleanField(this, index, this.useInterchangeSenderIdQualifier);
				return;
			case 46:
				this.pcStateManager.providedBooleanField(this, index, this.useX12TestIndicator);
				return;
			case 47:
				this.pcStateManager.providedStringField(this, index, this.x12TestIndicator);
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

	protected void pcCopyField(X12Agreement source, int index)
	{
		int i = index - X12Agreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.acceptGroups = source.acceptGroups;
				return;
			case 1:
				this.ackDeliveryExchange = source.ackDeliveryExchange;
				return;
			case 2:
				this.ackEnvelopingMode = source.ackEnvelopingMode;
				return;
			case 3:
				this.ackGroupCntrlNumberGenerator = source.ackGroupCntrlNumberGenerator;
				return;
			case 4:
				this.ackGroupTimeFormat = source.ackGroupTimeFormat;
				return;
			case 5:
				this.ackInterchangeCntrlNumberGenerator = source.ackInterchangeCntrlNumberGenerator;
				return;
			case 6:
				this.ackTransSetCntrlNumberGenerator = source.ackTransSetCntrlNumberGenerator;
				return;
			case 7:
				this.ackTransportReceiver = source.ackTransportReceiver;
				return;
			case 8:
				this.ackTransportReceiverRoutingId = source.ackTransportReceiverRoutingId;
				return;
			case 9:
				this.authCode = source.authCode;
				return;
			case 10:
				this.authCodeQualifier = source.authCodeQualifier;
				return;
			case 11:
				this.bypassEdiProcessing = source.bypassEdiProcessing;
				return;
			case 12:
				this.compositeElementSeperator = source.compositeElementSeperator;
				return;
			case 13:
				this.customRejectionTypes = source.customRejectionTypes;
				return;
			case 14:
				this.dupAction = source.dupAction;
				return;
			case 15:
				this.dupCheckControlNumbs = source.dupCheckControlNumbs;
				return;
			case 16:
				this.dupCheckGroupControlNumbs = source.dupCheckGroupControlNumbs;
				return;
			case 17:
				this.elementSeperator = source.elementSeperator;
				return;
			case 18:
				this.envelopeTimeout = source.envelopeTimeout;
				return;
			case 19:
				this.generateAckRule = source.generateAckRule;
				return;
			case 20:
				this.groupAckWaitTime = source.groupAckWaitTime;
				return;
			case 21:
				this.groupTimeout = source.groupTimeout;
				return;
			case 22:
				this.groupTimeoutAction = source.groupTimeoutAction;
				return;
			case 23:
				this.gsOnlyMode = source.gsOnlyMode;
				return;
			case 24:
				this.inboundCompositeElementSeperator = source.inboundCompositeElementSeperator;
				return;
			case 25:
				this.interchangeControlNumber = source.interchangeControlNumber;
				return;
			case 26:
				this.interchangeControlVersion = source.interchangeControlVersion;
				return;
			case 27:
				this.maxNumbDocs = source.maxNumbDocs;
				return;
			case 28:
				this.nextGroupControl = source.nextGroupControl;
				return;
			case 29:
				this.nextInterchangeControl = source.nextInterchangeControl;
				return;
			case 30:
				this.outOfSeqAction = source.outOfSeqAction;
				return;
			case 31:
				this.overrideAckTransportReceiver = source.overrideAckTransportReceiver;
				return;
			case 32:
				this.rejectionRule = source.rejectionRule;
				return;
			case 33:
				this.repetitionSeperator = source.repetitionSeperator;
				return;
			case 34:
				this.request997Acks = source.request997Acks;
				return;
			case 35:
				this.requestTa1Acks = source.requestTa1Acks;
				return;
			case 36:
				this.securityCode = source.securityCode;
				return;
			case 37:
				this.securityCodeQualifier = source.securityCodeQualifier;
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
				this.transSetControlNumb = source.transSetControlNumb;
				return;
			case 42:
				this.useInterchangeReceiverId = source.useInterchangeReceiverId;
				return;
			case 43:
				this.useInterchangeReceiverIdQualifier = source.useInterchangeReceiverIdQualifier;
				return;
			case 44:
				this.useInterchangeSenderId = source.useInterchangeSenderId;
				return;
			case 45:
				this.useInterchangeSenderIdQualifier = source.useInterchangeSenderIdQualifier;
				return;
			case 46:
				this.useX12TestIndicator = source.useX12TestIndicator;
				return;
			case 47:
				this.x12TestIndicator = source.x12TestIndicator;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		X12Agreement source = (X12Agreement) other;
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

	protected static final boolean pcGetacceptGroups(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.acceptGroups;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 0);
		return obj.acceptGroups;
	}

	protected static final void pcSetacceptGroups(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.acceptGroups = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 0, obj.acceptGroups, value, 0);
	}

	protected static final ExchangePoint pcGetackDeliveryExchange(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackDeliveryExchange;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 1);
		return obj.ackDeliveryExchange;
	}

	protected static final void pcSetackDeliveryExchange(X12Agreement obj, ExchangePoint value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackDeliveryExchange = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12Agreement.pcInheritedFieldCount + 1, obj.ackDeliveryExchange, value, 0);
	}

	protected static final AckEnvelopingMode pcGetackEnvelopingMode(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackEnvelopingMode;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 2);
		return obj.ackEnvelopingMode;
	}

	protected static final void pcSetackEnvelopingMode(X12Agreement obj, AckEnvelopingMode value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackEnvelopingMode = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12Agreement.pcInheritedFieldCount + 2, obj.ackEnvelopingMode, value, 0);
	}

	protected static final String pcGetackGroupCntrlNumberGenerator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackGroupCntrlNumberGenerator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 3);
		return obj.ackGroupCntrlNumberGenerator;
	}

	protected static final void pcSetackGroupCntrlNumberGenerator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackGroupCntrlNumberGenerator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 3, obj.ackGroupCntrlNumberGenerator, value, 0);
	}

	protected static final String pcGetackGroupTimeFormat(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackGroupTimeFormat;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 4);
		return obj.ackGroupTimeFormat;
	}

	protected static final void pcSetackGroupTimeFormat(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackGroupTimeFormat = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 4, obj.ackGroupTimeFormat, value, 0);
	}

	protected static final String pcGetackInterchangeCntrlNumberGenerator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackInterchangeCntrlNumberGenerator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 5);
		return obj.ackInterchangeCntrlNumberGenerator;
	}

	protected static final void pcSetackInterchangeCntrlNumberGenerator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackInterchangeCntrlNumberGenerator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 5, obj.ackInterchangeCntrlNumberGenerator, value, 0);
	}

	protected static final String pcGetackTransSetCntrlNumberGenerator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTransSetCntrlNumberGenerator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 6);
		return obj.ackTransSetCntrlNumberGenerator;
	}

	protected static final void pcSetackTransSetCntrlNumberGenerator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTransSetCntrlNumberGenerator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 6, obj.ackTransSetCntrlNumberGenerator, value, 0);
	}

	protected static final Party pcGetackTransportReceiver(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTransportReceiver;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 7);
		return obj.ackTransportReceiver;
	}

	protected static final void pcSetackTransportReceiver(X12Agreement obj, Party value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTransportReceiver = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12Agreement.pcInheritedFieldCount + 7, obj.ackTransportReceiver, value, 0);
	}

	protected static final RoutingId pcGetackTransportReceiverRoutingId(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTransportReceiverRoutingId;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 8);
		return obj.ackTransportReceiverRoutingId;
	}

	protected static final void pcSetackTransportReceiverRoutingId(X12Agreement obj, RoutingId value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTransportReceiverRoutingId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12Agreement.pcInheritedFieldCount + 8, obj.ackTransportReceiverRoutingId, value, 0);
	}

	protected static final String pcGetauthCode(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.authCode;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 9);
		return obj.authCode;
	}

	protected static final void pcSetauthCode(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.authCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 9, obj.authCode, value, 0);
	}

	protected static final String pcGetauthCodeQualifier(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.authCodeQualifier;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 10);
		return obj.authCodeQualifier;
	}

	protected static final void pcSetauthCodeQualifier(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.authCodeQualifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 10, obj.authCodeQualifier, value, 0);
	}

	protected static final boolean pcGetbypassEdiProcessing(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.bypassEdiProcessing;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 11);
		return obj.bypassEdiProcessing;
	}

	protected static final void pcSetbypassEdiProcessing(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.bypassEdiProcessing = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 11, obj.bypassEdiProcessing, value, 0);
	}

	protected static final String pcGetcompositeElementSeperator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.compositeElementSeperator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 12);
		return obj.compositeElementSeperator;
	}

	protected static final void pcSetcompositeElementSeperator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.compositeElementSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 12, obj.compositeElementSeperator, value, 0);
	}

	protected static final String pcGetcustomRejectionTypes(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.customRejectionTypes;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 13);
		return obj.customRejectionTypes;
	}

	protected static final void pcSetcustomRejectionTypes(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.customRejectionTypes = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 13, obj.customRejectionTypes, value, 0);
	}

	protected static final String pcGetdupAction(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dupAction;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 14);
		return obj.dupAction;
	}

	protected static final void pcSetdupAction(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dupAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 14, obj.dupAction, value, 0);
	}

	protected static final boolean pcGetdupCheckControlNumbs(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dupCheckControlNumbs;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 15);
		return obj.dupCheckControlNumbs;
	}

	protected static final void pcSetdupCheckControlNumbs(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dupCheckControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 15, obj.dupCheckControlNumbs, value, 0);
	}

	protected static final boolean pcGetdupCheckGroupControlNumbs(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dupCheckGroupControlNumbs;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 16);
		return obj.dupCheckGroupControlNumbs;
	}

	protected static final void pcSetdupCheckGroupControlNumbs(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dupCheckGroupControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 16, obj.dupCheckGroupControlNumbs, value, 0);
	}

	protected static final String pcGetelementSeperator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.elementSeperator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 17);
		return obj.elementSeperator;
	}

	protected static final void pcSetelementSeperator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.elementSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 17, obj.elementSeperator, value, 0);
	}

	protected static final String pcGetenvelopeTimeout(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.envelopeTimeout;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 18);
		return obj.envelopeTimeout;
	}

	protected static final void pcSetenvelopeTimeout(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.envelopeTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 18, obj.envelopeTimeout, value, 0);
	}

	protected static final String pcGetgenerateAckRule(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.generateAckRule;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 19);
		return obj.generateAckRule;
	}

	protected static final void pcSetgenerateAckRule(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.generateAckRule = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 19, obj.generateAckRule, value, 0);
	}

	protected static final String pcGetgroupAckWaitTime(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupAckWaitTime;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 20);
		return obj.groupAckWaitTime;
	}

	protected static final void pcSetgroupAckWaitTime(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupAckWaitTime = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 20, obj.groupAckWaitTime, value, 0);
	}

	protected static final String pcGetgroupTimeout(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupTimeout;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 21);
		return obj.groupTimeout;
	}

	protected static final void pcSetgroupTimeout(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 21, obj.groupTimeout, value, 0);
	}

	protected static final String pcGetgroupTimeoutAction(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupTimeoutAction;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 22);
		return obj.groupTimeoutAction;
	}

	protected static final void pcSetgroupTimeoutAction(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupTimeoutAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 22, obj.groupTimeoutAction, value, 0);
	}

	protected static final boolean pcGetgsOnlyMode(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.gsOnlyMode;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 23);
		return obj.gsOnlyMode;
	}

	protected static final void pcSetgsOnlyMode(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.gsOnlyMode = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 23, obj.gsOnlyMode, value, 0);
	}

	protected static final String pcGetinboundCompositeElementSeperator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.inboundCompositeElementSeperator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 24);
		return obj.inboundCompositeElementSeperator;
	}

	protected static final void pcSetinboundCompositeElementSeperator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.inboundCompositeElementSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 24, obj.inboundCompositeElementSeperator, value, 0);
	}

	protected static final String pcGetinterchangeControlNumber(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.interchangeControlNumber;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 25);
		return obj.interchangeControlNumber;
	}

	protected static final void pcSetinterchangeControlNumber(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.interchangeControlNumber = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 25, obj.interchangeControlNumber, value, 0);
	}

	protected static final String pcGetinterchangeControlVersion(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.interchangeControlVersion;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 26);
		return obj.interchangeControlVersion;
	}

	protected static final void pcSetinterchangeControlVersion(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.interchangeControlVersion = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 26, obj.interchangeControlVersion, value, 0);
	}

	protected static final String pcGetmaxNumbDocs(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.maxNumbDocs;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 27);
		return obj.maxNumbDocs;
	}

	protected static final void pcSetmaxNumbDocs(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.maxNumbDocs = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 27, obj.maxNumbDocs, value, 0);
	}

	protected static final String pcGetnextGroupControl(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.nextGroupControl;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 28);
		return obj.nextGroupControl;
	}

	protected static final void pcSetnextGroupControl(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.nextGroupControl = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 28, obj.nextGroupControl, value, 0);
	}

	protected static final String pcGetnextInterchangeControl(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.nextInterchangeControl;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 29);
		return obj.nextInterchangeControl;
	}

	protected static final void pcSetnextInterchangeControl(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.nextInterchangeControl = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 29, obj.nextInterchangeControl, value, 0);
	}

	protected static final String pcGetoutOfSeqAction(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.outOfSeqAction;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 30);
		return obj.outOfSeqAction;
	}

	protected static final void pcSetoutOfSeqAction(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.outOfSeqAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 30, obj.outOfSeqAction, value, 0);
	}

	protected static final boolean pcGetoverrideAckTransportReceiver(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.overrideAckTransportReceiver;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 31);
		return obj.overrideAckTransportReceiver;
	}

	protected static final void pcSetoverrideAckTransportReceiver(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.overrideAckTransportReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 31, obj.overrideAckTransportReceiver, value, 0);
	}

	protected static final String pcGetrejectionRule(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.rejectionRule;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 32);
		return obj.rejectionRule;
	}

	protected static final void pcSetrejectionRule(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.rejectionRule = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 32, obj.rejectionRule, value, 0);
	}

	protected static final String pcGetrepetitionSeperator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.repetitionSeperator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 33);
		return obj.repetitionSeperator;
	}

	protected static final void pcSetrepetitionSeperator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.repetitionSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 33, obj.repetitionSeperator, value, 0);
	}

	protected static final boolean pcGetrequest997Acks(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.request997Acks;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 34);
		return obj.request997Acks;
	}

	protected static final void pcSetrequest997Acks(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.request997Acks = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 34, obj.request997Acks, value, 0);
	}

	protected static final boolean pcGetrequestTa1Acks(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.requestTa1Acks;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 35);
		return obj.requestTa1Acks;
	}

	protected static final void pcSetrequestTa1Acks(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.requestTa1Acks = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 35, obj.requestTa1Acks, value, 0);
	}

	protected static final String pcGetsecurityCode(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.securityCode;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 36);
		return obj.securityCode;
	}

	protected static final void pcSetsecurityCode(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.securityCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 36, obj.securityCode, value, 0);
	}

	protected static final String pcGetsecurityCodeQualifier(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.securityCodeQualifier;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 37);
		return obj.securityCodeQualifier;
	}

	protected static final void pcSetsecurityCodeQualifier(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.securityCodeQualifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 37, obj.securityCodeQualifier, value, 0);
	}

	protected static final String pcGetsegmentSeperator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.segmentSeperator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 38);
		return obj.segmentSeperator;
	}

	protected static final void pcSetsegmentSeperator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.segmentSeperator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 38, obj.segmentSeperator, value, 0);
	}

	protected static final boolean pcGetseqCheckControlNumbs(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.seqCheckControlNumbs;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 39);
		return obj.seqCheckControlNumbs;
	}

	protected static final void pcSetseqCheckControlNumbs(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.seqCheckControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 39, obj.seqCheckControlNumbs, value, 0);
	}

	protected static final boolean pcGetseqCheckGroupControlNumbs(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.seqCheckGroupControlNumbs;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 40);
		return obj.seqCheckGroupControlNumbs;
	}

	protected static final void pcSetseqCheckGroupControlNumbs(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.seqCheckGroupControlNumbs = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 40, obj.seqCheckGroupControlNumbs, value, 0);
	}

	protected static final String pcGettransSetControlNumb(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.transSetControlNumb;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 41);
		return obj.transSetControlNumb;
	}

	protected static final void pcSettransSetControlNumb(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.transSetControlNumb = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 41, obj.transSetControlNumb, value, 0);
	}

	protected static final boolean pcGetuseInterchangeReceiverId(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useInterchangeReceiverId;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 42);
		return obj.useInterchangeReceiverId;
	}

	protected static final void pcSetuseInterchangeReceiverId(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useInterchangeReceiverId = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 42, obj.useInterchangeReceiverId, value, 0);
	}

	protected static final boolean pcGetuseInterchangeReceiverIdQualifier(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useInterchangeReceiverIdQualifier;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 43);
		return obj.useInterchangeReceiverIdQualifier;
	}

	protected static final void pcSetuseInterchangeReceiverIdQualifier(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useInterchangeReceiverIdQualifier = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 43, obj.useInterchangeReceiverIdQualifier, value, 0);
	}

	protected static final boolean pcGetuseInterchangeSenderId(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useInterchangeSenderId;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 44);
		return obj.useInterchangeSenderId;
	}

	protected static final void pcSetuseInterchangeSenderId(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useInterchangeSenderId = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 44, obj.useInterchangeSenderId, value, 0);
	}

	protected static final boolean pcGetuseInterchangeSenderIdQualifier(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useInterchangeSenderIdQualifier;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 45);
		return obj.useInterchangeSenderIdQualifier;
	}

	protected static final void pcSetuseInterchangeSenderIdQualifier(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useInterchangeSenderIdQualifier = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 45, obj.useInterchangeSenderIdQualifier, value, 0);
	}

	protected static final boolean pcGetuseX12TestIndicator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useX12TestIndicator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 46);
		return obj.useX12TestIndicator;
	}

	protected static final void pcSetuseX12TestIndicator(X12Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useX12TestIndicator = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12Agreement.pcInheritedFieldCount + 46, obj.useX12TestIndicator, value, 0);
	}

	protected static final String pcGetx12TestIndicator(X12Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.x12TestIndicator;
		}
		obj.pcStateManager.accessingField(X12Agreement.pcInheritedFieldCount + 47);
		return obj.x12TestIndicator;
	}

	protected static final void pcSetx12TestIndicator(X12Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.x12TestIndicator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12Agreement.pcInheritedFieldCount + 47, obj.x12TestIndicator, value, 0);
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
		this.acceptGroups = input.readBoolean();
		this.ackDeliveryExchange = (ExchangePoint) input.readObject();
		this.ackEnvelopingMode = (AckEnvelopingMode) input.readObject();
		this.ackGroupCntrlNumberGenerator = (String) input.readObject();
		this.ackGroupTimeFormat = (String) input.readObject();
		this.ackInterchangeCntrlNumberGenerator = (String) input.readObject();
		this.ackTransSetCntrlNumberGenerator = (String) input.readObject();
		this.ackTransportReceiver = (Party) input.readObject();
		this.ackTransportReceiverRoutingId = (RoutingId) input.readObject();
		this.authCode = (String) input.readObject();
		this.authCodeQualifier = (String) input.readObject();
		this.bypassEdiProcessing = input.readBoolean();
		this.compositeElementSeperator = (String) input.readObject();
		this.customRejectionTypes = (String) input.readObject();
		this.dupAction = (String) input.readObject();
		this.dupCheckControlNumbs = input.readBoolean();
		this.dupCheckGroupControlNumbs = input.readBoolean();
		this.elementSeperator = (String) input.readObject();
		this.envelopeTimeout = (String) input.readObject();
		this.generateAckRule = (String) input.readObject();
		this.groupAckWaitTime = (String) input.readObject();
		this.groupTimeout = (String) input.readObject();
		this.groupTimeoutAction = (String) input.readObject();
		this.gsOnlyMode = input.readBoolean();
		this.inboundCompositeElementSeperator = (String) input.readObject();
		this.interchangeControlNumber = (String) input.readObject();
		this.interchangeControlVersion = (String) input.readObject();
		this.maxNumbDocs = (String) input.readObject();
		this.nextGroupControl = (String) input.readObject();
		this.nextInterchangeControl = (String) input.readObject();
		this.outOfSeqAction = (String) input.readObject();
		this.overrideAckTransportReceiver = input.readBoolean();
		this.rejectionRule = (String) input.readObject();
		this.repetitionSeperator = (String) input.readObject();
		this.request997Acks = input.readBoolean();
		this.requestTa1Acks = input.readBoolean();
		this.securityCode = (String) input.readObject();
		this.securityCodeQualifier = (String) input.readObject();
		this.segmentSeperator = (String) input.readObject();
		this.seqCheckControlNumbs = input.readBoolean();
		this.seqCheckGroupControlNumbs = input.readBoolean();
		this.transSetControlNumb = (String) input.readObject();
		this.useInterchangeReceiverId = input.readBoolean();
		this.useInterchangeReceiverIdQualifier = input.readBoolean();
		this.useInterchangeSenderId = input.readBoolean();
		this.useInterchangeSenderIdQualifier = input.readBoolean();
		this.useX12TestIndicator = input.readBoolean();
		this.x12TestIndicator = (String) input.readObject();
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
		output.writeBoolean(this.acceptGroups);
		output.writeObject(this.ackDeliveryExchange);
		output.writeObject(this.ackEnvelopingMode);
		output.writeObject(this.ackGroupCntrlNumberGenerator);
		output.writeObject(this.ackGroupTimeFormat);
		output.writeObject(this.ackInterchangeCntrlNumberGenerator);
		output.writeObject(this.ackTransSetCntrlNumberGenerator);
		output.writeObject(this.ackTransportReceiver);
		output.writeObject(this.ackTransportReceiverRoutingId);
		output.writeObject(this.authCode);
		output.writeObject(this.authCodeQualifier);
		output.writeBoolean(this.bypassEdiProcessing);
		output.writeObject(this.compositeElementSeperator);
		output.writeObject(this.customRejectionTypes);
		output.writeObject(this.dupAction);
		output.writeBoolean(this.dupCheckControlNumbs);
		output.writeBoolean(this.dupCheckGroupControlNumbs);
		output.writeObject(this.elementSeperator);
		output.writeObject(this.envelopeTimeout);
		output.writeObject(this.generateAckRule);
		output.writeObject(this.groupAckWaitTime);
		output.writeObject(this.groupTimeout);
		output.writeObject(this.groupTimeoutAction);
		output.writeBoolean(this.gsOnlyMode);
		output.writeObject(this.inboundCompositeElementSeperator);
		output.writeObject(this.interchangeControlNumber);
		output.writeObject(this.interchangeControlVersion);
		output.writeObject(this.maxNumbDocs);
		output.writeObject(this.nextGroupControl);
		output.writeObject(this.nextInterchangeControl);
		output.writeObject(this.outOfSeqAction);
		output.writeBoolean(this.overrideAckTransportReceiver);
		output.writeObject(this.rejectionRule);
		output.writeObject(this.repetitionSeperator);
		output.writeBoolean(this.request997Acks);
		output.writeBoolean(this.requestTa1Acks);
		output.writeObject(this.securityCode);
		output.writeObject(this.securityCodeQualifier);
		output.writeObject(this.segmentSeperator);
		output.writeBoolean(this.seqCheckControlNumbs);
		output.writeBoolean(this.seqCheckGroupControlNumbs);
		output.writeObject(this.transSetControlNumb);
		output.writeBoolean(this.useInterchangeReceiverId);
		output.writeBoolean(this.useInterchangeReceiverIdQualifier);
		output.writeBoolean(this.useInterchangeSenderId);
		output.writeBoolean(this.useInterchangeSenderIdQualifier);
		output.writeBoolean(this.useX12TestIndicator);
		output.writeObject(this.x12TestIndicator);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = AckDeliveryAgreementStandard.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"acceptGroups", "ackDeliveryExchange", "ackEnvelopingMode", "ackGroupCntrlNumberGenerator", "ackGroupTimeFormat", "ackInterchangeCntrlNumberGenerator", "ackTransSetCntrlNumberGenerator", "ackTransportReceiver", "ackTransportReceiverRoutingId", "authCode", "authCodeQualifier", "bypassEdiProcessing", "compositeElementSeperator", "customRejectionTypes", "dupAction", "dupCheckControlNumbs", "dupCheckGroupControlNumbs", "elementSeperator", "envelopeTimeout", "generateAckRule", "groupAckWaitTime", "groupTimeout", "groupTimeoutAction", "gsOnlyMode", "inboundCompositeElementSeperator", "interchangeControlNumber", "interchangeControlVersion", "maxNumbDocs", "nextGroupControl", "nextInterchangeControl", "outOfSeqAction", "overrideAckTransportReceiver", "rejectionRule", "repetitionSeperator", "request997Acks", "requestTa1Acks", "securityCode", "securityCodeQualifier", "segmentSeperator", "seqCheckControlNumbs", "seqCheckGroupControlNumbs", "transSetControlNumb", "useInterchangeReceiverId", "useInterchangeReceiverIdQualifier", "useInterchangeSenderId", "useInterchangeSenderIdQualifier", "useX12TestIndicator", "x12TestIndicator"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 21, 26, 26, 26, 26, 26, 21, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class ackDeliveryAgreementStandardClass;
	static Class x12AgreementClass;

	static
	{
		pcFieldTypes = new Class[] {Boolean.TYPE, ExchangePoint.class, AckEnvelopingMode.class, String.class, String.class, String.class, String.class, Party.class, RoutingId.class, String.class, String.class, Boolean.TYPE, String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, String.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, String.class};
		PCRegistry.register(x12AgreementClass != null ? x12AgreementClass : (x12AgreementClass = classForName("com.elronor.collaboration.agreements.X12Agreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				ackDeliveryAgreementStandardClass != null ? ackDeliveryAgreementStandardClass : (ackDeliveryAgreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")), "X12Agreement", new X12Agreement());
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
		this.acceptGroups = false;
		this.ackDeliveryExchange = null;
		this.ackEnvelopingMode = null;
		this.ackGroupCntrlNumberGenerator = null;
		this.ackGroupTimeFormat = null;
		this.ackInterchangeCntrlNumberGenerator = null;
		this.ackTransSetCntrlNumberGenerator = null;
		this.ackTransportReceiver = null;
		this.ackTransportReceiverRoutingId = null;
		this.authCode = null;
		this.authCodeQualifier = null;
		this.bypassEdiProcessing = false;
		this.compositeElementSeperator = null;
		this.customRejectionTypes = null;
		this.dupAction = null;
		this.dupCheckControlNumbs = false;
		this.dupCheckGroupControlNumbs = false;
		this.elementSeperator = null;
		this.envelopeTimeout = null;
		this.generateAckRule = null;
		this.groupAckWaitTime = null;
		this.groupTimeout = null;
		this.groupTimeoutAction = null;
		this.gsOnlyMode = false;
		this.inboundCompositeElementSeperator = null;
		this.interchangeControlNumber = null;
		this.interchangeControlVersion = null;
		this.maxNumbDocs = null;
		this.nextGroupControl = null;
		this.nextInterchangeControl = null;
		this.outOfSeqAction = null;
		this.overrideAckTransportReceiver = false;
		this.rejectionRule = null;
		this.repetitionSeperator = null;
		this.request997Acks = false;
		this.requestTa1Acks = false;
		this.securityCode = null;
		this.securityCodeQualifier = null;
		this.segmentSeperator = null;
		this.seqCheckControlNumbs = false;
		this.seqCheckGroupControlNumbs = false;
		this.transSetControlNumb = null;
		this.useInterchangeReceiverId = false;
		this.useInterchangeReceiverIdQualifier = false;
		this.useInterchangeSenderId = false;
		this.useInterchangeSenderIdQualifier = false;
		this.useX12TestIndicator = false;
		this.x12TestIndicator = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		X12Agreement obj = new X12Agreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		X12Agreement obj = new X12Agreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
