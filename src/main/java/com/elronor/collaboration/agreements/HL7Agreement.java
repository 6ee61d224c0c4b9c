/*
 * Stores the HL7v2 settings of an agreement as a JPA entity joined to its parent table through
 * OID. It holds partner identification flags, separator and enveloping options, sequence-number
 * handling, and where acknowledgements go. Four fields are lazily fetched references to other
 * entities; the rest are strings, booleans, one enum and one int. copyInto, readExternal and
 * writeExternal each call the parent first and then handle every field declared here, and the
 * write order must match the read order exactly. The two hash methods split the scalar settings
 * between them, and isHL7DocAgreementUnique scans the inherited document agreements for an enabled
 * duplicate.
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
 * Holds the HL7v2 standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "HL7Agreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HL7Agreement extends AckDeliveryAgreementStandard implements Externalizable {

    public static final String STANDARD = "HL7v2";

    /**
     * CascadeType.PERSIST means persisting this agreement also persists a new ExchangePoint
     * assigned here. Merge and remove are not cascaded. LAZY lets the provider defer loading the
     * exchange until the field is used.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckDeliveryExchangeOID")
    private ExchangePoint ackDeliveryExchange;

    /**
     * The enum is stored by constant name. Renaming an AckEnvelopingMode constant breaks the
     * mapping of rows already stored, while reordering the constants does not affect them.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "AckEnvelopingMode")
    private AckEnvelopingMode ackEnvelopingMode;

    @Column(name = "AckTimeout")
    private String ackTimeout;

    /**
     * As with the delivery exchange, only persist cascades to this Party, and the row keeps the
     * Party's key in its own join column.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverOID")
    private Party ackTransportReceiver;

    /**
     * This reference has its own join column, separate from ackTransportReceiver, and it too
     * cascades only persist.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverRoutingIdOID")
    private RoutingId ackTransportReceiverRoutingId;

    /** The outbound agreement whose envelope the acknowledgements of this inbound flow are sent in. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OutboundAgreementForAckEnvelopeOID")
    private Agreement outboundAgreementForAckEnvelope;

    @Column(name = "AllowNonDefaultSeparators")
    private boolean allowNonDefaultSeparators;

    @Column(name = "AppAcknowledgement")
    private String appAcknowledgement;

    @Column(name = "CharacterSet")
    private String characterSet;

    @Column(name = "ComponentSeparator")
    private String componentSeparator;

    @Column(name = "CountryCode")
    private String countryCode;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "DupAction")
    private String dupAction;

    @Column(name = "EscapeCharacter")
    private String escapeCharacter;

    @Column(name = "FieldSeparator")
    private String fieldSeparator;

    @Column(name = "MessageCtrlID")
    private String messageCtrlID;

    /**
     * This is a plain int, so it reads 0 until set. It feeds computeEnvelopingHashCode, so
     * advancing the counter changes that hash.
     */
    @Column(name = "NextExpectedSeqNum")
    private int nextExpectedSeqNum;

    @Column(name = "OutOfSeqAction")
    private String outOfSeqAction;

    @Column(name = "OverrideAckTransportReceiver")
    private boolean overrideAckTransportReceiver;

    @Column(name = "ProcessingID")
    private String processingID;

    @Column(name = "ProcessingMode")
    private String processingMode;

    @Column(name = "RejectionRule")
    private String rejectionRule;

    @Column(name = "RepetitionCharacter")
    private String repetitionCharacter;

    @Column(name = "Security")
    private String security;

    @Column(name = "SeqCheckOnSeqNum")
    private boolean seqCheckOnSeqNum;

    @Column(name = "SeqNumGenerator")
    private String seqNumGenerator;

    @Column(name = "SubComponentSeparator")
    private String subComponentSeparator;

    @Column(name = "UseAcceptAck")
    private boolean useAcceptAck;

    /**
     * The twelve application and facility use flags all feed getIdentificationHashCode. A new
     * setting must join one of the two hash methods, and also copyInto, readExternal and
     * writeExternal.
     */
    @Column(name = "UseAppNIDReceiver")
    private boolean useAppNIDReceiver;

    @Column(name = "UseAppNIDSender")
    private boolean useAppNIDSender;

    @Column(name = "UseAppUIDReceiver")
    private boolean useAppUIDReceiver;

    @Column(name = "UseAppUIDSender")
    private boolean useAppUIDSender;

    @Column(name = "UseAppUIDTypeReceiver")
    private boolean useAppUIDTypeReceiver;

    @Column(name = "UseAppUIDTypeSender")
    private boolean useAppUIDTypeSender;

    @Column(name = "UseCharacterSet")
    private boolean useCharacterSet;

    @Column(name = "UseFacNIDReceiver")
    private boolean useFacNIDReceiver;

    @Column(name = "UseFacNIDSender")
    private boolean useFacNIDSender;

    @Column(name = "UseFacUIDReceiver")
    private boolean useFacUIDReceiver;

    @Column(name = "UseFacUIDSender")
    private boolean useFacUIDSender;

    @Column(name = "UseFacUIDTypeReceiver")
    private boolean useFacUIDTypeReceiver;

    @Column(name = "UseFacUIDTypeSender")
    private boolean useFacUIDTypeSender;

    @Column(name = "UseProcessingID")
    private boolean useProcessingID;

    @Column(name = "UseProcessingMode")
    private boolean useProcessingMode;

    /**
     * JPA needs this public no-argument constructor, and so does Externalizable, which creates the
     * instance this way before readExternal runs. copy builds its result from it too.
     */
    public HL7Agreement() {
        super();
    }

    /**
     * Creates the HL7v2 settings of the given agreement.
     */
    public HL7Agreement(final Agreement agreement) {
        super(agreement);
    }

    public ExchangePoint getAckDeliveryExchange() {
        return this.ackDeliveryExchange;
    }

    public void setAckDeliveryExchange(final ExchangePoint ackDeliveryExchange) {
        this.ackDeliveryExchange = ackDeliveryExchange;
    }

    public AckEnvelopingMode getAckEnvelopingMode() {
        return this.ackEnvelopingMode;
    }

    public void setAckEnvelopingMode(final AckEnvelopingMode ackEnvelopingMode) {
        this.ackEnvelopingMode = ackEnvelopingMode;
    }

    public String getAckTimeout() {
        return this.ackTimeout;
    }

    public void setAckTimeout(final String ackTimeout) {
        this.ackTimeout = ackTimeout;
    }

    public Party getAckTransportReceiver() {
        return this.ackTransportReceiver;
    }

    public void setAckTransportReceiver(final Party ackTransportReceiver) {
        this.ackTransportReceiver = ackTransportReceiver;
    }

    /**
     * This override keeps the reference in this class's own many-to-one column. Nothing cascades
     * through it, so the agreement passed in must already be persisted, or be persisted
     * separately, before this one is flushed.
     */
    @Override
    public Agreement getOutboundAgreementForAckEnvelope() {
        return this.outboundAgreementForAckEnvelope;
    }

    @Override
    public void setOutboundAgreementForAckEnvelope(final Agreement outboundAgreementForAckEnvelope) {
        this.outboundAgreementForAckEnvelope = outboundAgreementForAckEnvelope;
    }

    public RoutingId getAckTransportReceiverRoutingId() {
        return this.ackTransportReceiverRoutingId;
    }

    public void setAckTransportReceiverRoutingId(final RoutingId ackTransportReceiverRoutingId) {
        this.ackTransportReceiverRoutingId = ackTransportReceiverRoutingId;
    }

    public boolean isAllowNonDefaultSeparators() {
        return this.allowNonDefaultSeparators;
    }

    public void setAllowNonDefaultSeparators(final boolean allowNonDefaultSeparators) {
        this.allowNonDefaultSeparators = allowNonDefaultSeparators;
    }

    public String getAppAcknowledgement() {
        return this.appAcknowledgement;
    }

    public void setAppAcknowledgement(final String appAcknowledgement) {
        this.appAcknowledgement = appAcknowledgement;
    }

    public String getCharacterSet() {
        return this.characterSet;
    }

    public void setCharacterSet(final String characterSet) {
        this.characterSet = characterSet;
    }

    public String getComponentSeparator() {
        return this.componentSeparator;
    }

    public void setComponentSeparator(final String componentSeparator) {
        this.componentSeparator = componentSeparator;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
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

    public String getEscapeCharacter() {
        return this.escapeCharacter;
    }

    public void setEscapeCharacter(final String escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    public String getFieldSeparator() {
        return this.fieldSeparator;
    }

    public void setFieldSeparator(final String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public String getMessageCtrlID() {
        return this.messageCtrlID;
    }

    public void setMessageCtrlID(final String messageCtrlID) {
        this.messageCtrlID = messageCtrlID;
    }

    public int getNextExpectedSeqNum() {
        return this.nextExpectedSeqNum;
    }

    public void setNextExpectedSeqNum(final int nextExpectedSeqNum) {
        this.nextExpectedSeqNum = nextExpectedSeqNum;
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

    public String getProcessingID() {
        return this.processingID;
    }

    public void setProcessingID(final String processingID) {
        this.processingID = processingID;
    }

    public String getProcessingMode() {
        return this.processingMode;
    }

    public void setProcessingMode(final String processingMode) {
        this.processingMode = processingMode;
    }

    public String getRejectionRule() {
        return this.rejectionRule;
    }

    public void setRejectionRule(final String rejectionRule) {
        this.rejectionRule = rejectionRule;
    }

    public String getRepetitionCharacter() {
        return this.repetitionCharacter;
    }

    public void setRepetitionCharacter(final String repetitionCharacter) {
        this.repetitionCharacter = repetitionCharacter;
    }

    public String getSecurity() {
        return this.security;
    }

    public void setSecurity(final String security) {
        this.security = security;
    }

    public boolean isSeqCheckOnSeqNum() {
        return this.seqCheckOnSeqNum;
    }

    public void setSeqCheckOnSeqNum(final boolean seqCheckOnSeqNum) {
        this.seqCheckOnSeqNum = seqCheckOnSeqNum;
    }

    public String getSeqNumGenerator() {
        return this.seqNumGenerator;
    }

    public void setSeqNumGenerator(final String seqNumGenerator) {
        this.seqNumGenerator = seqNumGenerator;
    }

    public String getSubComponentSeparator() {
        return this.subComponentSeparator;
    }

    public void setSubComponentSeparator(final String subComponentSeparator) {
        this.subComponentSeparator = subComponentSeparator;
    }

    public boolean isUseAcceptAck() {
        return this.useAcceptAck;
    }

    public void setUseAcceptAck(final boolean useAcceptAck) {
        this.useAcceptAck = useAcceptAck;
    }

    public boolean isUseAppNIDReceiver() {
        return this.useAppNIDReceiver;
    }

    public void setUseAppNIDReceiver(final boolean useAppNIDReceiver) {
        this.useAppNIDReceiver = useAppNIDReceiver;
    }

    public boolean isUseAppNIDSender() {
        return this.useAppNIDSender;
    }

    public void setUseAppNIDSender(final boolean useAppNIDSender) {
        this.useAppNIDSender = useAppNIDSender;
    }

    public boolean isUseAppUIDReceiver() {
        return this.useAppUIDReceiver;
    }

    public void setUseAppUIDReceiver(final boolean useAppUIDReceiver) {
        this.useAppUIDReceiver = useAppUIDReceiver;
    }

    public boolean isUseAppUIDSender() {
        return this.useAppUIDSender;
    }

    public void setUseAppUIDSender(final boolean useAppUIDSender) {
        this.useAppUIDSender = useAppUIDSender;
    }

    public boolean isUseAppUIDTypeReceiver() {
        return this.useAppUIDTypeReceiver;
    }

    public void setUseAppUIDTypeReceiver(final boolean useAppUIDTypeReceiver) {
        this.useAppUIDTypeReceiver = useAppUIDTypeReceiver;
    }

    public boolean isUseAppUIDTypeSender() {
        return this.useAppUIDTypeSender;
    }

    public void setUseAppUIDTypeSender(final boolean useAppUIDTypeSender) {
        this.useAppUIDTypeSender = useAppUIDTypeSender;
    }

    public boolean isUseCharacterSet() {
        return this.useCharacterSet;
    }

    public void setUseCharacterSet(final boolean useCharacterSet) {
        this.useCharacterSet = useCharacterSet;
    }

    public boolean isUseFacNIDReceiver() {
        return this.useFacNIDReceiver;
    }

    public void setUseFacNIDReceiver(final boolean useFacNIDReceiver) {
        this.useFacNIDReceiver = useFacNIDReceiver;
    }

    public boolean isUseFacNIDSender() {
        return this.useFacNIDSender;
    }

    public void setUseFacNIDSender(final boolean useFacNIDSender) {
        this.useFacNIDSender = useFacNIDSender;
    }

    public boolean isUseFacUIDReceiver() {
        return this.useFacUIDReceiver;
    }

    public void setUseFacUIDReceiver(final boolean useFacUIDReceiver) {
        this.useFacUIDReceiver = useFacUIDReceiver;
    }

    public boolean isUseFacUIDSender() {
        return this.useFacUIDSender;
    }

    public void setUseFacUIDSender(final boolean useFacUIDSender) {
        this.useFacUIDSender = useFacUIDSender;
    }

    public boolean isUseFacUIDTypeReceiver() {
        return this.useFacUIDTypeReceiver;
    }

    public void setUseFacUIDTypeReceiver(final boolean useFacUIDTypeReceiver) {
        this.useFacUIDTypeReceiver = useFacUIDTypeReceiver;
    }

    public boolean isUseFacUIDTypeSender() {
        return this.useFacUIDTypeSender;
    }

    public void setUseFacUIDTypeSender(final boolean useFacUIDTypeSender) {
        this.useFacUIDTypeSender = useFacUIDTypeSender;
    }

    public boolean isUseProcessingID() {
        return this.useProcessingID;
    }

    public void setUseProcessingID(final boolean useProcessingID) {
        this.useProcessingID = useProcessingID;
    }

    public boolean isUseProcessingMode() {
        return this.useProcessingMode;
    }

    public void setUseProcessingMode(final boolean useProcessingMode) {
        this.useProcessingMode = useProcessingMode;
    }

    /**
     * Starts from the no-argument constructor and relies on copyInto for both inherited and local
     * state. The result is typed Object, so callers must cast it.
     */
    public Object copy() {
        final HL7Agreement copy = new HL7Agreement();
        copyInto(copy);
        return copy;
    }

    /**
     * Makes a shallow copy. The four entity references are shared, so both agreements point at the
     * same ExchangePoint, Party, RoutingId and Agreement objects, and a change made through one is
     * visible from both. A null target is ignored. The parent copy runs before the cast, and that
     * cast throws ClassCastException when the target is not an HL7Agreement.
     */
    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final HL7Agreement t = (HL7Agreement) target;
        t.ackDeliveryExchange = this.ackDeliveryExchange;
        t.ackEnvelopingMode = this.ackEnvelopingMode;
        t.ackTimeout = this.ackTimeout;
        t.ackTransportReceiver = this.ackTransportReceiver;
        t.ackTransportReceiverRoutingId = this.ackTransportReceiverRoutingId;
        t.outboundAgreementForAckEnvelope = this.outboundAgreementForAckEnvelope;
        t.allowNonDefaultSeparators = this.allowNonDefaultSeparators;
        t.appAcknowledgement = this.appAcknowledgement;
        t.characterSet = this.characterSet;
        t.componentSeparator = this.componentSeparator;
        t.countryCode = this.countryCode;
        t.customRejectionTypes = this.customRejectionTypes;
        t.dupAction = this.dupAction;
        t.escapeCharacter = this.escapeCharacter;
        t.fieldSeparator = this.fieldSeparator;
        t.messageCtrlID = this.messageCtrlID;
        t.nextExpectedSeqNum = this.nextExpectedSeqNum;
        t.outOfSeqAction = this.outOfSeqAction;
        t.overrideAckTransportReceiver = this.overrideAckTransportReceiver;
        t.processingID = this.processingID;
        t.processingMode = this.processingMode;
        t.rejectionRule = this.rejectionRule;
        t.repetitionCharacter = this.repetitionCharacter;
        t.security = this.security;
        t.seqCheckOnSeqNum = this.seqCheckOnSeqNum;
        t.seqNumGenerator = this.seqNumGenerator;
        t.subComponentSeparator = this.subComponentSeparator;
        t.useAcceptAck = this.useAcceptAck;
        t.useAppNIDReceiver = this.useAppNIDReceiver;
        t.useAppNIDSender = this.useAppNIDSender;
        t.useAppUIDReceiver = this.useAppUIDReceiver;
        t.useAppUIDSender = this.useAppUIDSender;
        t.useAppUIDTypeReceiver = this.useAppUIDTypeReceiver;
        t.useAppUIDTypeSender = this.useAppUIDTypeSender;
        t.useCharacterSet = this.useCharacterSet;
        t.useFacNIDReceiver = this.useFacNIDReceiver;
        t.useFacNIDSender = this.useFacNIDSender;
        t.useFacUIDReceiver = this.useFacUIDReceiver;
        t.useFacUIDSender = this.useFacUIDSender;
        t.useFacUIDTypeReceiver = this.useFacUIDTypeReceiver;
        t.useFacUIDTypeSender = this.useFacUIDTypeSender;
        t.useProcessingID = this.useProcessingID;
        t.useProcessingMode = this.useProcessingMode;
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        // Appends seventeen settings in a fixed order to a HashCodeBuilder that starts at 17 and
        // multiplies by 37. None of the four entity references is included, so switching the
        // receiver or the exchange leaves the value unchanged. Each boolean adds 0 for true and 1
        // for false: a builder at 17 becomes 629 after a true and 630 after a false. Equal values
        // suggest matching settings, but they don't prove it.
        return new HashCodeBuilder()
                .append(this.countryCode)
                .append(this.messageCtrlID)
                .append(this.overrideAckTransportReceiver)
                .append(this.processingID)
                .append(this.useAppNIDReceiver)
                .append(this.useAppNIDSender)
                .append(this.useAppUIDReceiver)
                .append(this.useAppUIDSender)
                .append(this.useAppUIDTypeReceiver)
                .append(this.useAppUIDTypeSender)
                .append(this.useFacNIDReceiver)
                .append(this.useFacNIDSender)
                .append(this.useFacUIDReceiver)
                .append(this.useFacUIDSender)
                .append(this.useFacUIDTypeReceiver)
                .append(this.useFacUIDTypeSender)
                .append(this.useProcessingID)
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        // Covers the other twenty-two scalar settings, so every non-reference field declared here
        // lands in exactly one of the two hashes. nextExpectedSeqNum goes in as an int (running
        // total times 37, plus the value). Moving it from 5 to 6 raises the running total at that
        // step by one and changes the result. The enum goes in through its hashCode.
        return new HashCodeBuilder()
                .append(this.ackEnvelopingMode)
                .append(this.ackTimeout)
                .append(this.allowNonDefaultSeparators)
                .append(this.appAcknowledgement)
                .append(this.characterSet)
                .append(this.componentSeparator)
                .append(this.customRejectionTypes)
                .append(this.dupAction)
                .append(this.escapeCharacter)
                .append(this.fieldSeparator)
                .append(this.nextExpectedSeqNum)
                .append(this.outOfSeqAction)
                .append(this.processingMode)
                .append(this.rejectionRule)
                .append(this.repetitionCharacter)
                .append(this.security)
                .append(this.seqCheckOnSeqNum)
                .append(this.seqNumGenerator)
                .append(this.subComponentSeparator)
                .append(this.useAcceptAck)
                .append(this.useCharacterSet)
                .append(this.useProcessingMode)
                .toHashCode();
    }

    /**
     * The object id of the exchange point that acknowledgements are delivered to, if one is set.
     */
    public String getAckDeliveryExchangeOverrideId() {
        // Checks for null first, so an agreement without an override exchange returns null instead
        // of throwing NullPointerException.
        return this.ackDeliveryExchange == null ? null : this.ackDeliveryExchange.getObjectIdAsString();
    }

    /**
     * Whether no enabled document agreement of this standard, other than the excluded one, has the
     * given version, type and hl7 key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isHL7DocAgreementUnique(final String docVersion, final String docType, final String triggerEvent, final String messageStructure, final DocumentAgreement exclude) {
        // Walks the inherited documentAgreements collection. Every element must be a
        // DocumentAgreement or the cast throws ClassCastException. An empty collection yields
        // true.
        for (Object o : this.documentAgreements) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            // exclude is compared by reference. A different object holding the same document
            // agreement is not skipped and would be reported as a duplicate of itself. Disabled
            // entries and non-HL7 entries never count as duplicates.
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof HL7DocumentAgreement)) {
                continue;
            }
            HL7DocumentAgreement other = (HL7DocumentAgreement) documentAgreement;
            // All four values must match, and null matches only null. For example, checking
            // ("2.5", "ADT", "A01", null) against an enabled entry holding 2.5, ADT, A01 and no
            // message structure returns false. The same entry with structure "ADT_A01" does not
            // block it.
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && same(triggerEvent, other.getTriggerEvent()) && same(messageStructure, other.getMessageStructure())) {
                // Returns at the first duplicate. The order of the collection changes only how
                // soon that happens, not the answer.
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls are equal, and a null against a non-null is not. Otherwise the equals method of
     * the first value decides.
     */
    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the parent state first, matching writeExternal. Each read below must use the same
        // position and method as its write, or every later field is misread.
        super.readExternal(input);
        // The cast must match the type that was written. A stream holding something else at this
        // position throws ClassCastException here.
        this.ackDeliveryExchange = (ExchangePoint) input.readObject();
        this.ackEnvelopingMode = (AckEnvelopingMode) input.readObject();
        this.ackTimeout = (String) input.readObject();
        this.ackTransportReceiver = (Party) input.readObject();
        this.ackTransportReceiverRoutingId = (RoutingId) input.readObject();
        this.outboundAgreementForAckEnvelope = (Agreement) input.readObject();
        this.allowNonDefaultSeparators = input.readBoolean();
        this.appAcknowledgement = (String) input.readObject();
        this.characterSet = (String) input.readObject();
        this.componentSeparator = (String) input.readObject();
        this.countryCode = (String) input.readObject();
        this.customRejectionTypes = (String) input.readObject();
        this.dupAction = (String) input.readObject();
        this.escapeCharacter = (String) input.readObject();
        this.fieldSeparator = (String) input.readObject();
        this.messageCtrlID = (String) input.readObject();
        // An int read with readInt, mirroring the writeInt in writeExternal.
        this.nextExpectedSeqNum = input.readInt();
        this.outOfSeqAction = (String) input.readObject();
        this.overrideAckTransportReceiver = input.readBoolean();
        this.processingID = (String) input.readObject();
        this.processingMode = (String) input.readObject();
        this.rejectionRule = (String) input.readObject();
        this.repetitionCharacter = (String) input.readObject();
        this.security = (String) input.readObject();
        this.seqCheckOnSeqNum = input.readBoolean();
        this.seqNumGenerator = (String) input.readObject();
        this.subComponentSeparator = (String) input.readObject();
        this.useAcceptAck = input.readBoolean();
        this.useAppNIDReceiver = input.readBoolean();
        this.useAppNIDSender = input.readBoolean();
        this.useAppUIDReceiver = input.readBoolean();
        this.useAppUIDSender = input.readBoolean();
        this.useAppUIDTypeReceiver = input.readBoolean();
        this.useAppUIDTypeSender = input.readBoolean();
        this.useCharacterSet = input.readBoolean();
        this.useFacNIDReceiver = input.readBoolean();
        this.useFacNIDSender = input.readBoolean();
        this.useFacUIDReceiver = input.readBoolean();
        this.useFacUIDSender = input.readBoolean();
        this.useFacUIDTypeReceiver = input.readBoolean();
        this.useFacUIDTypeSender = input.readBoolean();
        this.useProcessingID = input.readBoolean();
        this.useProcessingMode = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes the parent state, then the fields in exactly the order readExternal reads them.
        // With an ObjectOutputStream, each non-null Party, RoutingId, ExchangePoint or Agreement
        // must be serializable, or writeObject throws NotSerializableException.
        super.writeExternal(output);
        output.writeObject(this.ackDeliveryExchange);
        output.writeObject(this.ackEnvelopingMode);
        output.writeObject(this.ackTimeout);
        output.writeObject(this.ackTransportReceiver);
        output.writeObject(this.ackTransportReceiverRoutingId);
        output.writeObject(this.outboundAgreementForAckEnvelope);
        // Primitives use the typed writes writeBoolean and writeInt. Switching any of them to
        // writeObject needs the matching change in readExternal, and leaves streams written before
        // the change unreadable.
        output.writeBoolean(this.allowNonDefaultSeparators);
        output.writeObject(this.appAcknowledgement);
        output.writeObject(this.characterSet);
        output.writeObject(this.componentSeparator);
        output.writeObject(this.countryCode);
        output.writeObject(this.customRejectionTypes);
        output.writeObject(this.dupAction);
        output.writeObject(this.escapeCharacter);
        output.writeObject(this.fieldSeparator);
        output.writeObject(this.messageCtrlID);
        output.writeInt(this.nextExpectedSeqNum);
        output.writeObject(this.outOfSeqAction);
        output.writeBoolean(this.overrideAckTransportReceiver);
        output.writeObject(this.processingID);
        output.writeObject(this.processingMode);
        output.writeObject(this.rejectionRule);
        output.writeObject(this.repetitionCharacter);
        output.writeObject(this.security);
        output.writeBoolean(this.seqCheckOnSeqNum);
        output.writeObject(this.seqNumGenerator);
        output.writeObject(this.subComponentSeparator);
        output.writeBoolean(this.useAcceptAck);
        output.writeBoolean(this.useAppNIDReceiver);
        output.writeBoolean(this.useAppNIDSender);
        output.writeBoolean(this.useAppUIDReceiver);
        output.writeBoolean(this.useAppUIDSender);
        output.writeBoolean(this.useAppUIDTypeReceiver);
        output.writeBoolean(this.useAppUIDTypeSender);
        output.writeBoolean(this.useCharacterSet);
        output.writeBoolean(this.useFacNIDReceiver);
        output.writeBoolean(this.useFacNIDSender);
        output.writeBoolean(this.useFacUIDReceiver);
        output.writeBoolean(this.useFacUIDSender);
        output.writeBoolean(this.useFacUIDTypeReceiver);
        output.writeBoolean(this.useFacUIDTypeSender);
        output.writeBoolean(this.useProcessingID);
        output.writeBoolean(this.useProcessingMode);
    }
}
