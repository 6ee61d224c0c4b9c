/*
 * Holds the X12 settings of one agreement as a JPA entity whose row is joined by OID to its base
 * standard row. It adds four associations, to an exchange point, a party, a routing id and an
 * outbound agreement, beside 45 plain string, enum and flag settings. copy and copyInto duplicate
 * the state after the base class copies its part. writeExternal and readExternal stream it in one
 * fixed order after the base class's data. Two hash methods split the 45 plain settings into nine
 * identification values and thirty-six enveloping values, while getAckDeliveryExchangeOverrideId
 * reduces the delivery exchange point to its id string or null.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds the X12 standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "X12Agreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X12Agreement extends AckDeliveryAgreementStandard implements Externalizable {

    /**
     * This is a static class constant, so it is not a mapped column and is not part of the
     * externalized stream.
     */
    public static final String STANDARD = "X12";

    /**
     * Plain settings are null or false on a new instance. None of them is checked or parsed in
     * this class, so timeouts, counts and separators are kept as whatever string the setter
     * received.
     */
    @Column(name = "AcceptGroups")
    private boolean acceptGroups;

    /**
     * Because of cascade PERSIST, persisting this agreement also persists a new ExchangePoint set
     * here, but merge and remove are not cascaded. Because of LAZY fetch, the provider may defer
     * loading it until first use.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckDeliveryExchangeOID")
    private ExchangePoint ackDeliveryExchange;

    /**
     * The column stores the constant's name, so renaming a constant no longer matches existing
     * rows, while reordering the constants leaves them readable.
     */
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

    /**
     * The party and its routing id follow the same cascade and fetch rules as ackDeliveryExchange.
     * They are two independent one-to-one links with separate join columns, so one can be set
     * without the other.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverOID")
    private Party ackTransportReceiver;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverRoutingIdOID")
    private RoutingId ackTransportReceiverRoutingId;

    /** The outbound agreement whose envelope the acknowledgements of this inbound flow are sent in. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OutboundAgreementForAckEnvelopeOID")
    private Agreement outboundAgreementForAckEnvelope;

    /**
     * The two authorization strings, the two security strings, overrideAckTransportReceiver and
     * the four interchange id flags are the only inputs of getIdentificationHashCode.
     */
    @Column(name = "AuthCode")
    private String authCode;

    @Column(name = "AuthCodeQualifier")
    private String authCodeQualifier;

    @Column(name = "BypassEdiProcessing")
    private boolean bypassEdiProcessing;

    /**
     * The separator strings, the inbound composite separator included, are stored with no length
     * or value check, and each of them feeds the enveloping hash.
     */
    @Column(name = "CompositeElementSeperator")
    private String compositeElementSeperator;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "DupAction")
    private String dupAction;

    /**
     * Duplicate checks and sequence checks each have separate flags for interchange control
     * numbers and for group control numbers. All four are set independently.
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

    @Column(name = "GroupTimeout")
    private String groupTimeout;

    @Column(name = "GroupTimeoutAction")
    private String groupTimeoutAction;

    @Column(name = "GsOnlyMode")
    private boolean gsOnlyMode;

    @Column(name = "InboundCompositeElementSeperator")
    private String inboundCompositeElementSeperator;

    /**
     * The interchange control number, the next group and interchange controls and the transaction
     * set control number are all held as strings. This class never increments or compares them,
     * and all four count toward the enveloping hash.
     */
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

    /**
     * This flag counts toward the identification hash, but the party and routing id it sits beside
     * count toward neither hash.
     */
    @Column(name = "OverrideAckTransportReceiver")
    private boolean overrideAckTransportReceiver;

    @Column(name = "RejectionRule")
    private String rejectionRule;

    @Column(name = "RepetitionSeperator")
    private String repetitionSeperator;

    /**
     * The 997 and TA1 requests are independent flags, so both, either or neither can be on.
     */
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

    /**
     * The test indicator string is stored, copied and hashed even while useX12TestIndicator is
     * false.
     */
    @Column(name = "UseX12TestIndicator")
    private boolean useX12TestIndicator;

    @Column(name = "X12TestIndicator")
    private String x12TestIndicator;

    /**
     * JPA needs this public no-argument constructor to build loaded rows. Externalizable
     * deserialization needs it to create the object before readExternal, and copy uses it as well.
     */
    public X12Agreement() {
        super();
    }

    /**
     * Creates the X12 settings of the given agreement.
     */
    public X12Agreement(final Agreement agreement) {
        // Only the base class receives the agreement, so every X12 field and association starts as
        // null or false.
        super(agreement);
    }

    public boolean isAcceptGroups() {
        return this.acceptGroups;
    }

    public void setAcceptGroups(final boolean acceptGroups) {
        this.acceptGroups = acceptGroups;
    }

    public ExchangePoint getAckDeliveryExchange() {
        return this.ackDeliveryExchange;
    }

    public void setAckDeliveryExchange(final ExchangePoint ackDeliveryExchange) {
        // The reference is stored as given. Passing null clears the link, and
        // getAckDeliveryExchangeOverrideId then returns null.
        this.ackDeliveryExchange = ackDeliveryExchange;
    }

    public AckEnvelopingMode getAckEnvelopingMode() {
        return this.ackEnvelopingMode;
    }

    public void setAckEnvelopingMode(final AckEnvelopingMode ackEnvelopingMode) {
        this.ackEnvelopingMode = ackEnvelopingMode;
    }

    public String getAckGroupCntrlNumberGenerator() {
        return this.ackGroupCntrlNumberGenerator;
    }

    public void setAckGroupCntrlNumberGenerator(final String ackGroupCntrlNumberGenerator) {
        this.ackGroupCntrlNumberGenerator = ackGroupCntrlNumberGenerator;
    }

    public String getAckGroupTimeFormat() {
        return this.ackGroupTimeFormat;
    }

    public void setAckGroupTimeFormat(final String ackGroupTimeFormat) {
        this.ackGroupTimeFormat = ackGroupTimeFormat;
    }

    public String getAckInterchangeCntrlNumberGenerator() {
        return this.ackInterchangeCntrlNumberGenerator;
    }

    public void setAckInterchangeCntrlNumberGenerator(final String ackInterchangeCntrlNumberGenerator) {
        this.ackInterchangeCntrlNumberGenerator = ackInterchangeCntrlNumberGenerator;
    }

    public String getAckTransSetCntrlNumberGenerator() {
        return this.ackTransSetCntrlNumberGenerator;
    }

    public void setAckTransSetCntrlNumberGenerator(final String ackTransSetCntrlNumberGenerator) {
        this.ackTransSetCntrlNumberGenerator = ackTransSetCntrlNumberGenerator;
    }

    public Party getAckTransportReceiver() {
        return this.ackTransportReceiver;
    }

    public void setAckTransportReceiver(final Party ackTransportReceiver) {
        this.ackTransportReceiver = ackTransportReceiver;
    }

    /**
     * This overrides an inherited declaration, so callers that hold the object as its inherited
     * type read this entity's ManyToOne link.
     */
    @Override
    public Agreement getOutboundAgreementForAckEnvelope() {
        return this.outboundAgreementForAckEnvelope;
    }

    @Override
    public void setOutboundAgreementForAckEnvelope(final Agreement outboundAgreementForAckEnvelope) {
        // No cascade is declared on this ManyToOne, so an outbound agreement set here has to be
        // persisted on its own before the entity manager flushes this one.
        this.outboundAgreementForAckEnvelope = outboundAgreementForAckEnvelope;
    }

    public RoutingId getAckTransportReceiverRoutingId() {
        return this.ackTransportReceiverRoutingId;
    }

    public void setAckTransportReceiverRoutingId(final RoutingId ackTransportReceiverRoutingId) {
        this.ackTransportReceiverRoutingId = ackTransportReceiverRoutingId;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCodeQualifier() {
        return this.authCodeQualifier;
    }

    public void setAuthCodeQualifier(final String authCodeQualifier) {
        this.authCodeQualifier = authCodeQualifier;
    }

    public boolean isBypassEdiProcessing() {
        return this.bypassEdiProcessing;
    }

    public void setBypassEdiProcessing(final boolean bypassEdiProcessing) {
        this.bypassEdiProcessing = bypassEdiProcessing;
    }

    public String getCompositeElementSeperator() {
        return this.compositeElementSeperator;
    }

    public void setCompositeElementSeperator(final String compositeElementSeperator) {
        this.compositeElementSeperator = compositeElementSeperator;
    }

    public String getCustomRejectionTypes() {
        return this.customRejectionTypes;
    }

    public void setCustomRejectionTypes(final String customRejectionTypes) {
        this.customRejectionTypes = customRejectionTypes;
    }

    public String getDupAction() {
        return this.dupAction;
    }

    public void setDupAction(final String dupAction) {
        this.dupAction = dupAction;
    }

    public boolean isDupCheckControlNumbs() {
        return this.dupCheckControlNumbs;
    }

    public void setDupCheckControlNumbs(final boolean dupCheckControlNumbs) {
        this.dupCheckControlNumbs = dupCheckControlNumbs;
    }

    public boolean isDupCheckGroupControlNumbs() {
        return this.dupCheckGroupControlNumbs;
    }

    public void setDupCheckGroupControlNumbs(final boolean dupCheckGroupControlNumbs) {
        this.dupCheckGroupControlNumbs = dupCheckGroupControlNumbs;
    }

    public String getElementSeperator() {
        return this.elementSeperator;
    }

    public void setElementSeperator(final String elementSeperator) {
        this.elementSeperator = elementSeperator;
    }

    public String getEnvelopeTimeout() {
        return this.envelopeTimeout;
    }

    public void setEnvelopeTimeout(final String envelopeTimeout) {
        this.envelopeTimeout = envelopeTimeout;
    }

    public String getGenerateAckRule() {
        return this.generateAckRule;
    }

    public void setGenerateAckRule(final String generateAckRule) {
        this.generateAckRule = generateAckRule;
    }

    public String getGroupAckWaitTime() {
        return this.groupAckWaitTime;
    }

    public void setGroupAckWaitTime(final String groupAckWaitTime) {
        this.groupAckWaitTime = groupAckWaitTime;
    }

    public String getGroupTimeout() {
        return this.groupTimeout;
    }

    public void setGroupTimeout(final String groupTimeout) {
        this.groupTimeout = groupTimeout;
    }

    public String getGroupTimeoutAction() {
        return this.groupTimeoutAction;
    }

    public void setGroupTimeoutAction(final String groupTimeoutAction) {
        this.groupTimeoutAction = groupTimeoutAction;
    }

    public boolean isGsOnlyMode() {
        return this.gsOnlyMode;
    }

    public void setGsOnlyMode(final boolean gsOnlyMode) {
        this.gsOnlyMode = gsOnlyMode;
    }

    public String getInboundCompositeElementSeperator() {
        return this.inboundCompositeElementSeperator;
    }

    public void setInboundCompositeElementSeperator(final String inboundCompositeElementSeperator) {
        this.inboundCompositeElementSeperator = inboundCompositeElementSeperator;
    }

    public String getInterchangeControlNumber() {
        return this.interchangeControlNumber;
    }

    public void setInterchangeControlNumber(final String interchangeControlNumber) {
        this.interchangeControlNumber = interchangeControlNumber;
    }

    public String getInterchangeControlVersion() {
        return this.interchangeControlVersion;
    }

    public void setInterchangeControlVersion(final String interchangeControlVersion) {
        this.interchangeControlVersion = interchangeControlVersion;
    }

    public String getMaxNumbDocs() {
        return this.maxNumbDocs;
    }

    public void setMaxNumbDocs(final String maxNumbDocs) {
        this.maxNumbDocs = maxNumbDocs;
    }

    public String getNextGroupControl() {
        return this.nextGroupControl;
    }

    public void setNextGroupControl(final String nextGroupControl) {
        this.nextGroupControl = nextGroupControl;
    }

    public String getNextInterchangeControl() {
        return this.nextInterchangeControl;
    }

    public void setNextInterchangeControl(final String nextInterchangeControl) {
        this.nextInterchangeControl = nextInterchangeControl;
    }

    public String getOutOfSeqAction() {
        return this.outOfSeqAction;
    }

    public void setOutOfSeqAction(final String outOfSeqAction) {
        this.outOfSeqAction = outOfSeqAction;
    }

    public boolean isOverrideAckTransportReceiver() {
        return this.overrideAckTransportReceiver;
    }

    public void setOverrideAckTransportReceiver(final boolean overrideAckTransportReceiver) {
        this.overrideAckTransportReceiver = overrideAckTransportReceiver;
    }

    public String getRejectionRule() {
        return this.rejectionRule;
    }

    public void setRejectionRule(final String rejectionRule) {
        this.rejectionRule = rejectionRule;
    }

    public String getRepetitionSeperator() {
        return this.repetitionSeperator;
    }

    public void setRepetitionSeperator(final String repetitionSeperator) {
        this.repetitionSeperator = repetitionSeperator;
    }

    public boolean isRequest997Acks() {
        return this.request997Acks;
    }

    public void setRequest997Acks(final boolean request997Acks) {
        this.request997Acks = request997Acks;
    }

    public boolean isRequestTa1Acks() {
        return this.requestTa1Acks;
    }

    public void setRequestTa1Acks(final boolean requestTa1Acks) {
        this.requestTa1Acks = requestTa1Acks;
    }

    public String getSecurityCode() {
        return this.securityCode;
    }

    public void setSecurityCode(final String securityCode) {
        this.securityCode = securityCode;
    }

    public String getSecurityCodeQualifier() {
        return this.securityCodeQualifier;
    }

    public void setSecurityCodeQualifier(final String securityCodeQualifier) {
        this.securityCodeQualifier = securityCodeQualifier;
    }

    public String getSegmentSeperator() {
        return this.segmentSeperator;
    }

    public void setSegmentSeperator(final String segmentSeperator) {
        this.segmentSeperator = segmentSeperator;
    }

    public boolean isSeqCheckControlNumbs() {
        return this.seqCheckControlNumbs;
    }

    public void setSeqCheckControlNumbs(final boolean seqCheckControlNumbs) {
        this.seqCheckControlNumbs = seqCheckControlNumbs;
    }

    public boolean isSeqCheckGroupControlNumbs() {
        return this.seqCheckGroupControlNumbs;
    }

    public void setSeqCheckGroupControlNumbs(final boolean seqCheckGroupControlNumbs) {
        this.seqCheckGroupControlNumbs = seqCheckGroupControlNumbs;
    }

    public String getTransSetControlNumb() {
        return this.transSetControlNumb;
    }

    public void setTransSetControlNumb(final String transSetControlNumb) {
        this.transSetControlNumb = transSetControlNumb;
    }

    public boolean isUseInterchangeReceiverId() {
        return this.useInterchangeReceiverId;
    }

    public void setUseInterchangeReceiverId(final boolean useInterchangeReceiverId) {
        this.useInterchangeReceiverId = useInterchangeReceiverId;
    }

    public boolean isUseInterchangeReceiverIdQualifier() {
        return this.useInterchangeReceiverIdQualifier;
    }

    public void setUseInterchangeReceiverIdQualifier(final boolean useInterchangeReceiverIdQualifier) {
        this.useInterchangeReceiverIdQualifier = useInterchangeReceiverIdQualifier;
    }

    public boolean isUseInterchangeSenderId() {
        return this.useInterchangeSenderId;
    }

    public void setUseInterchangeSenderId(final boolean useInterchangeSenderId) {
        this.useInterchangeSenderId = useInterchangeSenderId;
    }

    public boolean isUseInterchangeSenderIdQualifier() {
        return this.useInterchangeSenderIdQualifier;
    }

    public void setUseInterchangeSenderIdQualifier(final boolean useInterchangeSenderIdQualifier) {
        this.useInterchangeSenderIdQualifier = useInterchangeSenderIdQualifier;
    }

    public boolean isUseX12TestIndicator() {
        return this.useX12TestIndicator;
    }

    public void setUseX12TestIndicator(final boolean useX12TestIndicator) {
        this.useX12TestIndicator = useX12TestIndicator;
    }

    public String getX12TestIndicator() {
        return this.x12TestIndicator;
    }

    public void setX12TestIndicator(final String x12TestIndicator) {
        this.x12TestIndicator = x12TestIndicator;
    }

    public Object copy() {
        // The copy starts empty from the no-argument constructor and gets all of its state, the
        // base part included, from copyInto.
        final X12Agreement copy = new X12Agreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        // A null target is ignored without an error, and nothing is copied.
        if (target == null) {
            return;
        }
        // The base fields are copied first. The cast below then throws ClassCastException for a
        // target of another standard, after that target's base fields have already been
        // overwritten.
        super.copyInto(target);
        final X12Agreement t = (X12Agreement) target;
        t.acceptGroups = this.acceptGroups;
        // The four associations are copied by reference, so the copy points to the same
        // ExchangePoint, Party, RoutingId and Agreement objects as this instance, and a change
        // made to one of those objects shows through both.
        t.ackDeliveryExchange = this.ackDeliveryExchange;
        t.ackEnvelopingMode = this.ackEnvelopingMode;
        t.ackGroupCntrlNumberGenerator = this.ackGroupCntrlNumberGenerator;
        t.ackGroupTimeFormat = this.ackGroupTimeFormat;
        t.ackInterchangeCntrlNumberGenerator = this.ackInterchangeCntrlNumberGenerator;
        t.ackTransSetCntrlNumberGenerator = this.ackTransSetCntrlNumberGenerator;
        t.ackTransportReceiver = this.ackTransportReceiver;
        t.ackTransportReceiverRoutingId = this.ackTransportReceiverRoutingId;
        t.outboundAgreementForAckEnvelope = this.outboundAgreementForAckEnvelope;
        t.authCode = this.authCode;
        t.authCodeQualifier = this.authCodeQualifier;
        t.bypassEdiProcessing = this.bypassEdiProcessing;
        t.compositeElementSeperator = this.compositeElementSeperator;
        t.customRejectionTypes = this.customRejectionTypes;
        t.dupAction = this.dupAction;
        t.dupCheckControlNumbs = this.dupCheckControlNumbs;
        t.dupCheckGroupControlNumbs = this.dupCheckGroupControlNumbs;
        t.elementSeperator = this.elementSeperator;
        t.envelopeTimeout = this.envelopeTimeout;
        t.generateAckRule = this.generateAckRule;
        t.groupAckWaitTime = this.groupAckWaitTime;
        t.groupTimeout = this.groupTimeout;
        t.groupTimeoutAction = this.groupTimeoutAction;
        t.gsOnlyMode = this.gsOnlyMode;
        t.inboundCompositeElementSeperator = this.inboundCompositeElementSeperator;
        t.interchangeControlNumber = this.interchangeControlNumber;
        t.interchangeControlVersion = this.interchangeControlVersion;
        t.maxNumbDocs = this.maxNumbDocs;
        t.nextGroupControl = this.nextGroupControl;
        t.nextInterchangeControl = this.nextInterchangeControl;
        t.outOfSeqAction = this.outOfSeqAction;
        t.overrideAckTransportReceiver = this.overrideAckTransportReceiver;
        t.rejectionRule = this.rejectionRule;
        t.repetitionSeperator = this.repetitionSeperator;
        t.request997Acks = this.request997Acks;
        t.requestTa1Acks = this.requestTa1Acks;
        t.securityCode = this.securityCode;
        t.securityCodeQualifier = this.securityCodeQualifier;
        t.segmentSeperator = this.segmentSeperator;
        t.seqCheckControlNumbs = this.seqCheckControlNumbs;
        t.seqCheckGroupControlNumbs = this.seqCheckGroupControlNumbs;
        t.transSetControlNumb = this.transSetControlNumb;
        t.useInterchangeReceiverId = this.useInterchangeReceiverId;
        t.useInterchangeReceiverIdQualifier = this.useInterchangeReceiverIdQualifier;
        t.useInterchangeSenderId = this.useInterchangeSenderId;
        t.useInterchangeSenderIdQualifier = this.useInterchangeSenderIdQualifier;
        t.useX12TestIndicator = this.useX12TestIndicator;
        t.x12TestIndicator = this.x12TestIndicator;
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        // HashCodeBuilder starts at 17. Each append multiplies the total by 37 and adds the
        // value's hash, where null adds 0, true adds 0 and false adds 1. Worked example: for null,
        // null and false as the first three values, the total is 17 × 37 × 37 × 37 + 1 = 861102.
        // Later steps overflow, and int arithmetic wraps silently, so the result can be negative.
        return new HashCodeBuilder()
                .append(this.authCode)
                .append(this.authCodeQualifier)
                .append(this.overrideAckTransportReceiver)
                .append(this.securityCode)
                .append(this.securityCodeQualifier)
                .append(this.useInterchangeReceiverId)
                .append(this.useInterchangeReceiverIdQualifier)
                .append(this.useInterchangeSenderId)
                .append(this.useInterchangeSenderIdQualifier)
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        // These are the thirty-six plain settings left out of the identification hash, folded by
        // the same 17 and 37 rule. Because each step depends on the total so far, moving one
        // append line changes the value for identical settings. The four associations are in
        // neither hash, so changing only them leaves both values unchanged.
        return new HashCodeBuilder()
                .append(this.acceptGroups)
                .append(this.ackEnvelopingMode)
                .append(this.ackGroupCntrlNumberGenerator)
                .append(this.ackGroupTimeFormat)
                .append(this.ackInterchangeCntrlNumberGenerator)
                .append(this.ackTransSetCntrlNumberGenerator)
                .append(this.bypassEdiProcessing)
                .append(this.compositeElementSeperator)
                .append(this.customRejectionTypes)
                .append(this.dupAction)
                .append(this.dupCheckControlNumbs)
                .append(this.dupCheckGroupControlNumbs)
                .append(this.elementSeperator)
                .append(this.envelopeTimeout)
                .append(this.generateAckRule)
                .append(this.groupAckWaitTime)
                .append(this.groupTimeout)
                .append(this.groupTimeoutAction)
                .append(this.gsOnlyMode)
                .append(this.inboundCompositeElementSeperator)
                .append(this.interchangeControlNumber)
                .append(this.interchangeControlVersion)
                .append(this.maxNumbDocs)
                .append(this.nextGroupControl)
                .append(this.nextInterchangeControl)
                .append(this.outOfSeqAction)
                .append(this.rejectionRule)
                .append(this.repetitionSeperator)
                .append(this.request997Acks)
                .append(this.requestTa1Acks)
                .append(this.segmentSeperator)
                .append(this.seqCheckControlNumbs)
                .append(this.seqCheckGroupControlNumbs)
                .append(this.transSetControlNumb)
                .append(this.useX12TestIndicator)
                .append(this.x12TestIndicator)
                .toHashCode();
    }

    /**
     * The object id of the exchange point that acknowledgements are delivered to, if one is set.
     */
    public String getAckDeliveryExchangeOverrideId() {
        // With no exchange point set, this returns null rather than throwing. Otherwise it returns
        // the exchange point's own id string.
        return this.ackDeliveryExchange == null ? null : this.ackDeliveryExchange.getObjectIdAsString();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The base class reads first, mirroring writeExternal. All 49 reads below must match their
        // writes in position and type, because a boolean read where an object was written, or the
        // reverse, shifts every value after it or breaks the cast.
        super.readExternal(input);
        this.acceptGroups = input.readBoolean();
        // The associations come back as new objects built from the stream, not as instances
        // managed by an EntityManager.
        this.ackDeliveryExchange = (ExchangePoint) input.readObject();
        // Java serialization restores an enum constant by its name, so this yields the same
        // AckEnvelopingMode constant that was written, or null.
        this.ackEnvelopingMode = (AckEnvelopingMode) input.readObject();
        this.ackGroupCntrlNumberGenerator = (String) input.readObject();
        this.ackGroupTimeFormat = (String) input.readObject();
        this.ackInterchangeCntrlNumberGenerator = (String) input.readObject();
        this.ackTransSetCntrlNumberGenerator = (String) input.readObject();
        this.ackTransportReceiver = (Party) input.readObject();
        this.ackTransportReceiverRoutingId = (RoutingId) input.readObject();
        this.outboundAgreementForAckEnvelope = (Agreement) input.readObject();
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

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The base class's data is written first, then each field in the exact order readExternal
        // expects. A new field must be added at the same position in both methods, since a stream
        // written with one layout cannot be read with another.
        super.writeExternal(output);
        output.writeBoolean(this.acceptGroups);
        // For each association that is not null, writeObject requires the object to be
        // Serializable or Externalizable, and otherwise throws NotSerializableException.
        output.writeObject(this.ackDeliveryExchange);
        output.writeObject(this.ackEnvelopingMode);
        output.writeObject(this.ackGroupCntrlNumberGenerator);
        output.writeObject(this.ackGroupTimeFormat);
        output.writeObject(this.ackInterchangeCntrlNumberGenerator);
        output.writeObject(this.ackTransSetCntrlNumberGenerator);
        output.writeObject(this.ackTransportReceiver);
        output.writeObject(this.ackTransportReceiverRoutingId);
        output.writeObject(this.outboundAgreementForAckEnvelope);
        output.writeObject(this.authCode);
        output.writeObject(this.authCodeQualifier);
        // Each flag takes one byte through writeBoolean and has to be read back with readBoolean
        // at the same position.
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
}
