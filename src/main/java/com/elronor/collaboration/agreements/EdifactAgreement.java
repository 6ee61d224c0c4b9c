/*
 * Persists the EDIFACT standard settings of one agreement as a JPA entity. Its rows live in the
 * EdifactAgreement table and join to the parent's row through the OID key. Most members are plain
 * accessors over columns. The rest copy the settings into another instance, hash them in two
 * separate groups, check that an enabled EDIFACT document agreement stays unique, and write and
 * read the whole state for Java externalization. copyInto, the two hash methods, readExternal and
 * writeExternal each name the fields one by one, so a new field must be added by hand to every one
 * of them that should cover it.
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
 * Holds the EDIFACT standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "EdifactAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdifactAgreement extends AckDeliveryAgreementStandard implements Externalizable {

    /**
     * Name of the standard whose settings this entity holds, kept as a plain string constant.
     */
    public static final String STANDARD = "EDIFACT";

    /**
     * Boolean columns such as this one have no initializer, so they are false on a new instance;
     * the two int columns, maxNumbDocs and serviceCodeDirNumber, start at 0 and every String and
     * reference field starts as null.
     */
    @Column(name = "Acceptgroups")
    private boolean acceptgroups;

    /**
     * Cascade PERSIST means that persisting this agreement also persists a new exchange point set
     * here, while merge and remove are not cascaded. LAZY fetch lets the provider defer loading
     * the exchange point until it is first accessed.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckDeliveryExchangeOID")
    private ExchangePoint ackDeliveryExchange;

    /**
     * Timeouts here and in envelopeTimeout and groupTimeout are stored as strings, and nothing in
     * this class parses or checks them.
     */
    @Column(name = "AckTimeout")
    private String ackTimeout;

    /**
     * Has the same persist-only cascade and lazy fetch as the exchange point above. Unlike the
     * overrideAckTransportReceiver flag, this reference and the routing id below enter neither
     * hash method.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverOID")
    private Party ackTransportReceiver;

    /**
     * Holds the routing id stored alongside the receiver party above, with the same cascade and
     * fetch settings.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverRoutingIdOID")
    private RoutingId ackTransportReceiverRoutingId;

    /** The outbound agreement whose envelope the acknowledgements of this inbound flow are sent in. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OutboundAgreementForAckEnvelopeOID")
    private Agreement outboundAgreementForAckEnvelope;

    /**
     * appRef and useApplicationReference both enter the enveloping hash, so changing either one
     * changes computeEnvelopingHashCode.
     */
    @Column(name = "AppRef")
    private String appRef;

    @Column(name = "BypassEdiProcessing")
    private boolean bypassEdiProcessing;

    /**
     * charEncodingCoded and charEncodingCodedAsString are two independent columns: nothing in this
     * class derives one from the other, so a caller that changes one must set the other itself.
     */
    @Column(name = "CharEncodingCoded")
    private String charEncodingCoded;

    @Column(name = "CharEncodingCodedAsString")
    private String charEncodingCodedAsString;

    @Column(name = "CommunicationsAgreementId")
    private String communicationsAgreementId;

    /**
     * The separator columns, like decimalMark and releaseChar, are stored as strings without any
     * length or content check.
     */
    @Column(name = "ComponentElementSeperator")
    private String componentElementSeperator;

    @Column(name = "ControlReference")
    private String controlReference;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "DecimalMark")
    private String decimalMark;

    /**
     * documentControlNumber and controlReference are free strings that feed the enveloping hash.
     */
    @Column(name = "DocumentControlNumber")
    private String documentControlNumber;

    @Column(name = "DupAction")
    private String dupAction;

    /**
     * The duplicate-check and sequence-check flags come in pairs, one for control numbers and one
     * for group control numbers, and each flag is stored and copied on its own.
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

    @Column(name = "GroupingAction")
    private String groupingAction;

    /**
     * Stored as a primitive int, so it can never be null, and 0 is the value of an instance that
     * was never set.
     */
    @Column(name = "MaxNumbDocs")
    private int maxNumbDocs;

    /**
     * The next control numbers are kept as text exactly as set; no method in this class increments
     * or validates them.
     */
    @Column(name = "NextGroupControl")
    private String nextGroupControl;

    @Column(name = "NextInterchangeControl")
    private String nextInterchangeControl;

    @Column(name = "OutOfSeqAction")
    private String outOfSeqAction;

    /**
     * This flag is part of the identification hash, while the receiver party and routing id it
     * sits beside are part of neither hash.
     */
    @Column(name = "OverrideAckTransportReceiver")
    private boolean overrideAckTransportReceiver;

    @Column(name = "ProcessingPriorityCode")
    private String processingPriorityCode;

    /**
     * The password goes into the enveloping hash, while its qualifier goes into the identification
     * hash.
     */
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
     * Stored as a primitive int that feeds the identification hash and is externalized with
     * writeInt and readInt.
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

    /**
     * JPA and Externalizable both need a public no-argument constructor; deserialization creates
     * the instance through it before readExternal fills in the fields, and copy() also starts from
     * it.
     */
    public EdifactAgreement() {
        super();
    }

    /**
     * Creates the EDIFACT settings of the given agreement.
     */
    public EdifactAgreement(final Agreement agreement) {
        // The parent constructor does all the wiring to the given agreement; every field declared
        // in this class keeps its default value.
        super(agreement);
    }

    /**
     * Accessors like this one return the stored field directly; because each field falls into one
     * of the hash groups or is a reference, a setter changes at most one of the two hash results.
     */
    public boolean isAcceptgroups() {
        return this.acceptgroups;
    }

    /**
     * Setters store the value as given, with no validation, trimming or normalization.
     */
    public void setAcceptgroups(final boolean acceptgroups) {
        this.acceptgroups = acceptgroups;
    }

    /**
     * Returns the stored reference; under lazy fetch the exchange point may be loaded on this
     * access while the entity is managed.
     */
    public ExchangePoint getAckDeliveryExchange() {
        return this.ackDeliveryExchange;
    }

    /**
     * Only the reference is stored; the PERSIST cascade on the field means that a new exchange
     * point set here is persisted together with this agreement.
     */
    public void setAckDeliveryExchange(final ExchangePoint ackDeliveryExchange) {
        this.ackDeliveryExchange = ackDeliveryExchange;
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

    /**
     * As with the exchange point, a new Party set here is persisted together with this agreement
     * through the cascade.
     */
    public void setAckTransportReceiver(final Party ackTransportReceiver) {
        this.ackTransportReceiver = ackTransportReceiver;
    }

    /**
     * Overrides the parent accessor so that the value comes from this class's own column. The
     * ManyToOne mapping declares no cascade, so persisting this agreement does not persist the
     * referenced agreement.
     */
    @Override
    public Agreement getOutboundAgreementForAckEnvelope() {
        return this.outboundAgreementForAckEnvelope;
    }

    @Override
    public void setOutboundAgreementForAckEnvelope(final Agreement outboundAgreementForAckEnvelope) {
        // Replaces the reference only; the referenced agreement itself is not touched or copied.
        this.outboundAgreementForAckEnvelope = outboundAgreementForAckEnvelope;
    }

    public RoutingId getAckTransportReceiverRoutingId() {
        return this.ackTransportReceiverRoutingId;
    }

    /**
     * A new RoutingId set here is persisted with this agreement through the PERSIST cascade on the
     * field.
     */
    public void setAckTransportReceiverRoutingId(final RoutingId ackTransportReceiverRoutingId) {
        this.ackTransportReceiverRoutingId = ackTransportReceiverRoutingId;
    }

    public String getAppRef() {
        return this.appRef;
    }

    public void setAppRef(final String appRef) {
        this.appRef = appRef;
    }

    public boolean isBypassEdiProcessing() {
        return this.bypassEdiProcessing;
    }

    public void setBypassEdiProcessing(final boolean bypassEdiProcessing) {
        this.bypassEdiProcessing = bypassEdiProcessing;
    }

    public String getCharEncodingCoded() {
        return this.charEncodingCoded;
    }

    public void setCharEncodingCoded(final String charEncodingCoded) {
        this.charEncodingCoded = charEncodingCoded;
    }

    public String getCharEncodingCodedAsString() {
        return this.charEncodingCodedAsString;
    }

    public void setCharEncodingCodedAsString(final String charEncodingCodedAsString) {
        this.charEncodingCodedAsString = charEncodingCodedAsString;
    }

    public String getCommunicationsAgreementId() {
        return this.communicationsAgreementId;
    }

    public void setCommunicationsAgreementId(final String communicationsAgreementId) {
        this.communicationsAgreementId = communicationsAgreementId;
    }

    public String getComponentElementSeperator() {
        return this.componentElementSeperator;
    }

    public void setComponentElementSeperator(final String componentElementSeperator) {
        this.componentElementSeperator = componentElementSeperator;
    }

    public String getControlReference() {
        return this.controlReference;
    }

    public void setControlReference(final String controlReference) {
        this.controlReference = controlReference;
    }

    public String getCustomRejectionTypes() {
        return this.customRejectionTypes;
    }

    public void setCustomRejectionTypes(final String customRejectionTypes) {
        this.customRejectionTypes = customRejectionTypes;
    }

    public String getDecimalMark() {
        return this.decimalMark;
    }

    public void setDecimalMark(final String decimalMark) {
        this.decimalMark = decimalMark;
    }

    public String getDocumentControlNumber() {
        return this.documentControlNumber;
    }

    public void setDocumentControlNumber(final String documentControlNumber) {
        this.documentControlNumber = documentControlNumber;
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

    public boolean isForceGenerateUNA() {
        return this.forceGenerateUNA;
    }

    public void setForceGenerateUNA(final boolean forceGenerateUNA) {
        this.forceGenerateUNA = forceGenerateUNA;
    }

    public String getGenerateAckRule() {
        return this.generateAckRule;
    }

    public void setGenerateAckRule(final String generateAckRule) {
        this.generateAckRule = generateAckRule;
    }

    public String getGenerateAckType() {
        return this.generateAckType;
    }

    public void setGenerateAckType(final String generateAckType) {
        this.generateAckType = generateAckType;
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

    public String getGroupingAction() {
        return this.groupingAction;
    }

    public void setGroupingAction(final String groupingAction) {
        this.groupingAction = groupingAction;
    }

    public int getMaxNumbDocs() {
        return this.maxNumbDocs;
    }

    /**
     * Any int is accepted, including zero and negative values.
     */
    public void setMaxNumbDocs(final int maxNumbDocs) {
        this.maxNumbDocs = maxNumbDocs;
    }

    public String getNextGroupControl() {
        return this.nextGroupControl;
    }

    /**
     * Takes the control number as text and does not compare it with nextInterchangeControl or any
     * other field.
     */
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

    public String getProcessingPriorityCode() {
        return this.processingPriorityCode;
    }

    public void setProcessingPriorityCode(final String processingPriorityCode) {
        this.processingPriorityCode = processingPriorityCode;
    }

    public String getRecipientRefPassword() {
        return this.recipientRefPassword;
    }

    public void setRecipientRefPassword(final String recipientRefPassword) {
        this.recipientRefPassword = recipientRefPassword;
    }

    public String getRecipientRefPasswordQualifier() {
        return this.recipientRefPasswordQualifier;
    }

    public void setRecipientRefPasswordQualifier(final String recipientRefPasswordQualifier) {
        this.recipientRefPasswordQualifier = recipientRefPasswordQualifier;
    }

    public String getRejectionRule() {
        return this.rejectionRule;
    }

    public void setRejectionRule(final String rejectionRule) {
        this.rejectionRule = rejectionRule;
    }

    public String getReleaseChar() {
        return this.releaseChar;
    }

    public void setReleaseChar(final String releaseChar) {
        this.releaseChar = releaseChar;
    }

    public String getRepeatingElementSeperator() {
        return this.repeatingElementSeperator;
    }

    public void setRepeatingElementSeperator(final String repeatingElementSeperator) {
        this.repeatingElementSeperator = repeatingElementSeperator;
    }

    public boolean isRequestAcks() {
        return this.requestAcks;
    }

    public void setRequestAcks(final boolean requestAcks) {
        this.requestAcks = requestAcks;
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

    public int getServiceCodeDirNumber() {
        return this.serviceCodeDirNumber;
    }

    /**
     * Any int is accepted here as well; the value is only stored, hashed and externalized.
     */
    public void setServiceCodeDirNumber(final int serviceCodeDirNumber) {
        this.serviceCodeDirNumber = serviceCodeDirNumber;
    }

    public String getSyntaxIdentifier() {
        return this.syntaxIdentifier;
    }

    public void setSyntaxIdentifier(final String syntaxIdentifier) {
        this.syntaxIdentifier = syntaxIdentifier;
    }

    public String getTestIndicator() {
        return this.testIndicator;
    }

    public void setTestIndicator(final String testIndicator) {
        this.testIndicator = testIndicator;
    }

    public boolean isUseApplicationReference() {
        return this.useApplicationReference;
    }

    public void setUseApplicationReference(final boolean useApplicationReference) {
        this.useApplicationReference = useApplicationReference;
    }

    public boolean isUseCommunicationAgreementId() {
        return this.useCommunicationAgreementId;
    }

    public void setUseCommunicationAgreementId(final boolean useCommunicationAgreementId) {
        this.useCommunicationAgreementId = useCommunicationAgreementId;
    }

    public boolean isUseDefaultSyntax() {
        return this.useDefaultSyntax;
    }

    public void setUseDefaultSyntax(final boolean useDefaultSyntax) {
        this.useDefaultSyntax = useDefaultSyntax;
    }

    public boolean isUseIdCodeQualifierReceiver() {
        return this.useIdCodeQualifierReceiver;
    }

    public void setUseIdCodeQualifierReceiver(final boolean useIdCodeQualifierReceiver) {
        this.useIdCodeQualifierReceiver = useIdCodeQualifierReceiver;
    }

    public boolean isUseIdCodeQualifierSender() {
        return this.useIdCodeQualifierSender;
    }

    public void setUseIdCodeQualifierSender(final boolean useIdCodeQualifierSender) {
        this.useIdCodeQualifierSender = useIdCodeQualifierSender;
    }

    public boolean isUsePartnerIdInternalIdReceiver() {
        return this.usePartnerIdInternalIdReceiver;
    }

    public void setUsePartnerIdInternalIdReceiver(final boolean usePartnerIdInternalIdReceiver) {
        this.usePartnerIdInternalIdReceiver = usePartnerIdInternalIdReceiver;
    }

    public boolean isUsePartnerIdInternalIdSender() {
        return this.usePartnerIdInternalIdSender;
    }

    public void setUsePartnerIdInternalIdSender(final boolean usePartnerIdInternalIdSender) {
        this.usePartnerIdInternalIdSender = usePartnerIdInternalIdSender;
    }

    public boolean isUsePartnerIdInternalSubIdReceiver() {
        return this.usePartnerIdInternalSubIdReceiver;
    }

    public void setUsePartnerIdInternalSubIdReceiver(final boolean usePartnerIdInternalSubIdReceiver) {
        this.usePartnerIdInternalSubIdReceiver = usePartnerIdInternalSubIdReceiver;
    }

    public boolean isUsePartnerIdInternalSubIdSender() {
        return this.usePartnerIdInternalSubIdSender;
    }

    public void setUsePartnerIdInternalSubIdSender(final boolean usePartnerIdInternalSubIdSender) {
        this.usePartnerIdInternalSubIdSender = usePartnerIdInternalSubIdSender;
    }

    public boolean isUsePartnerIdReceiver() {
        return this.usePartnerIdReceiver;
    }

    public void setUsePartnerIdReceiver(final boolean usePartnerIdReceiver) {
        this.usePartnerIdReceiver = usePartnerIdReceiver;
    }

    public boolean isUsePartnerIdSender() {
        return this.usePartnerIdSender;
    }

    public void setUsePartnerIdSender(final boolean usePartnerIdSender) {
        this.usePartnerIdSender = usePartnerIdSender;
    }

    public boolean isUseSyntaxIdentifier() {
        return this.useSyntaxIdentifier;
    }

    public void setUseSyntaxIdentifier(final boolean useSyntaxIdentifier) {
        this.useSyntaxIdentifier = useSyntaxIdentifier;
    }

    public boolean isUseSyntaxVersion() {
        return this.useSyntaxVersion;
    }

    public void setUseSyntaxVersion(final boolean useSyntaxVersion) {
        this.useSyntaxVersion = useSyntaxVersion;
    }

    public boolean isUseTestIndicator() {
        return this.useTestIndicator;
    }

    public void setUseTestIndicator(final boolean useTestIndicator) {
        this.useTestIndicator = useTestIndicator;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * version and versionGroup are independent columns, and both feed the enveloping hash.
     */
    public void setVersion(final String version) {
        this.version = version;
    }

    public String getVersionGroup() {
        return this.versionGroup;
    }

    public void setVersionGroup(final String versionGroup) {
        this.versionGroup = versionGroup;
    }

    /**
     * Builds a fresh instance with the no-argument constructor and fills it through copyInto, so
     * both the parent's fields and these fields are copied. The result is typed as Object, and
     * callers cast it.
     */
    public Object copy() {
        final EdifactAgreement copy = new EdifactAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        // A null target is ignored silently instead of raising an error.
        if (target == null) {
            return;
        }
        // The parent's fields are copied first. If target is not an EdifactAgreement, the cast on
        // the next line throws ClassCastException after that parent copy has already been applied.
        super.copyInto(target);
        final EdifactAgreement t = (EdifactAgreement) target;
        t.acceptgroups = this.acceptgroups;
        // Entity references such as this one are assigned, not cloned, so the source and the copy
        // share the same ExchangePoint, Party, RoutingId and Agreement instances.
        t.ackDeliveryExchange = this.ackDeliveryExchange;
        t.ackTimeout = this.ackTimeout;
        t.ackTransportReceiver = this.ackTransportReceiver;
        t.ackTransportReceiverRoutingId = this.ackTransportReceiverRoutingId;
        // The copy points at the same outbound agreement as the source, which stays a single
        // shared many-to-one target.
        t.outboundAgreementForAckEnvelope = this.outboundAgreementForAckEnvelope;
        t.appRef = this.appRef;
        t.bypassEdiProcessing = this.bypassEdiProcessing;
        t.charEncodingCoded = this.charEncodingCoded;
        t.charEncodingCodedAsString = this.charEncodingCodedAsString;
        t.communicationsAgreementId = this.communicationsAgreementId;
        t.componentElementSeperator = this.componentElementSeperator;
        t.controlReference = this.controlReference;
        t.customRejectionTypes = this.customRejectionTypes;
        t.decimalMark = this.decimalMark;
        t.documentControlNumber = this.documentControlNumber;
        t.dupAction = this.dupAction;
        t.dupCheckControlNumbs = this.dupCheckControlNumbs;
        t.dupCheckGroupControlNumbs = this.dupCheckGroupControlNumbs;
        t.elementSeperator = this.elementSeperator;
        t.envelopeTimeout = this.envelopeTimeout;
        t.forceGenerateUNA = this.forceGenerateUNA;
        t.generateAckRule = this.generateAckRule;
        t.generateAckType = this.generateAckType;
        t.groupTimeout = this.groupTimeout;
        t.groupTimeoutAction = this.groupTimeoutAction;
        t.groupingAction = this.groupingAction;
        // Primitive fields are copied by value, and String fields share the same immutable
        // instances, so later changes to either object do not affect the other.
        t.maxNumbDocs = this.maxNumbDocs;
        t.nextGroupControl = this.nextGroupControl;
        t.nextInterchangeControl = this.nextInterchangeControl;
        t.outOfSeqAction = this.outOfSeqAction;
        t.overrideAckTransportReceiver = this.overrideAckTransportReceiver;
        t.processingPriorityCode = this.processingPriorityCode;
        t.recipientRefPassword = this.recipientRefPassword;
        t.recipientRefPasswordQualifier = this.recipientRefPasswordQualifier;
        t.rejectionRule = this.rejectionRule;
        t.releaseChar = this.releaseChar;
        t.repeatingElementSeperator = this.repeatingElementSeperator;
        t.requestAcks = this.requestAcks;
        t.segmentSeperator = this.segmentSeperator;
        t.seqCheckControlNumbs = this.seqCheckControlNumbs;
        t.seqCheckGroupControlNumbs = this.seqCheckGroupControlNumbs;
        t.serviceCodeDirNumber = this.serviceCodeDirNumber;
        t.syntaxIdentifier = this.syntaxIdentifier;
        t.testIndicator = this.testIndicator;
        t.useApplicationReference = this.useApplicationReference;
        t.useCommunicationAgreementId = this.useCommunicationAgreementId;
        t.useDefaultSyntax = this.useDefaultSyntax;
        t.useIdCodeQualifierReceiver = this.useIdCodeQualifierReceiver;
        t.useIdCodeQualifierSender = this.useIdCodeQualifierSender;
        t.usePartnerIdInternalIdReceiver = this.usePartnerIdInternalIdReceiver;
        t.usePartnerIdInternalIdSender = this.usePartnerIdInternalIdSender;
        t.usePartnerIdInternalSubIdReceiver = this.usePartnerIdInternalSubIdReceiver;
        t.usePartnerIdInternalSubIdSender = this.usePartnerIdInternalSubIdSender;
        t.usePartnerIdReceiver = this.usePartnerIdReceiver;
        t.usePartnerIdSender = this.usePartnerIdSender;
        t.useSyntaxIdentifier = this.useSyntaxIdentifier;
        t.useSyntaxVersion = this.useSyntaxVersion;
        t.useTestIndicator = this.useTestIndicator;
        t.version = this.version;
        t.versionGroup = this.versionGroup;
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        // HashCodeBuilder folds each value in turn into a running total from its default seed and
        // multiplier, so the result depends on the order of the appends as well as the values.
        // Reordering or adding an append changes the result for every instance. Null fields fold
        // in like zero. Two instances that agree on these identification fields get the same code
        // whatever their other settings, but equal codes do not prove equal settings.
        return new HashCodeBuilder()
                .append(this.charEncodingCoded)
                .append(this.charEncodingCodedAsString)
                .append(this.communicationsAgreementId)
                .append(this.overrideAckTransportReceiver)
                .append(this.processingPriorityCode)
                .append(this.recipientRefPasswordQualifier)
                .append(this.serviceCodeDirNumber)
                .append(this.syntaxIdentifier)
                .append(this.useCommunicationAgreementId)
                .append(this.useIdCodeQualifierReceiver)
                .append(this.useIdCodeQualifierSender)
                .append(this.usePartnerIdInternalIdReceiver)
                .append(this.usePartnerIdInternalIdSender)
                .append(this.usePartnerIdInternalSubIdReceiver)
                .append(this.usePartnerIdInternalSubIdSender)
                .append(this.usePartnerIdReceiver)
                .append(this.usePartnerIdSender)
                .append(this.useSyntaxIdentifier)
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        // Covers every non-reference field that the identification hash leaves out, so each scalar
        // column is in exactly one of the two hashes. The four entity references and the parent's
        // fields are in neither. The same order rule applies: moving an append changes the result
        // even when no value differs.
        return new HashCodeBuilder()
                .append(this.acceptgroups)
                .append(this.ackTimeout)
                .append(this.appRef)
                .append(this.bypassEdiProcessing)
                .append(this.componentElementSeperator)
                .append(this.controlReference)
                .append(this.customRejectionTypes)
                .append(this.decimalMark)
                .append(this.documentControlNumber)
                .append(this.dupAction)
                .append(this.dupCheckControlNumbs)
                .append(this.dupCheckGroupControlNumbs)
                .append(this.elementSeperator)
                .append(this.envelopeTimeout)
                .append(this.forceGenerateUNA)
                .append(this.generateAckRule)
                .append(this.generateAckType)
                .append(this.groupTimeout)
                .append(this.groupTimeoutAction)
                .append(this.groupingAction)
                .append(this.maxNumbDocs)
                .append(this.nextGroupControl)
                .append(this.nextInterchangeControl)
                .append(this.outOfSeqAction)
                .append(this.recipientRefPassword)
                .append(this.rejectionRule)
                .append(this.releaseChar)
                .append(this.repeatingElementSeperator)
                .append(this.requestAcks)
                .append(this.segmentSeperator)
                .append(this.seqCheckControlNumbs)
                .append(this.seqCheckGroupControlNumbs)
                .append(this.testIndicator)
                .append(this.useApplicationReference)
                .append(this.useDefaultSyntax)
                .append(this.useSyntaxVersion)
                .append(this.useTestIndicator)
                .append(this.version)
                .append(this.versionGroup)
                .toHashCode();
    }

    /**
     * The object id of the exchange point that acknowledgements are delivered to, if one is set.
     */
    public String getAckDeliveryExchangeOverrideId() {
        // Returns null when no exchange point is set, and otherwise that exchange point's object
        // id as a string; with lazy fetch, this call may cause the exchange point to be loaded.
        return this.ackDeliveryExchange == null ? null : this.ackDeliveryExchange.getObjectIdAsString();
    }

    /**
     * Whether no enabled document agreement of this standard, other than the excluded one, has the
     * given version, type and edifact key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isEdifactDocAgreementUnique(final String docVersion, final String docType, final boolean detectBgmContent, final String bgmDocNameCode, final DocumentAgreement exclude) {
        // documentAgreements is inherited and walked as raw Objects, so each element is cast. An
        // empty collection ends the loop at once, and the method returns true.
        for (Object o : this.documentAgreements) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            // exclude is compared by identity, so only the very instance passed in is skipped and
            // an equal copy still counts. Disabled agreements, and document agreements that are
            // not EDIFACT ones, can never clash.
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof EdifactDocumentAgreement)) {
                continue;
            }
            EdifactDocumentAgreement other = (EdifactDocumentAgreement) documentAgreement;
            // All four values must match for a clash. Take an enabled agreement with version A,
            // type X, detection false and a null code: a call with A, X, false, null and a null
            // exclude returns false here, while the same call passing that agreement as exclude
            // returns true.
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && detectBgmContent == other.isDetectBGMContent() && same(bgmDocNameCode, other.getBgmDocNameCode())) {
                return false;
            }
        }
        // Reached only when no enabled EDIFACT document agreement other than the excluded one
        // matched all four values.
        return true;
    }

    /**
     * Equality that accepts nulls: two nulls match, while a null and a non-null never do, so a
     * null argument clashes only with a stored null.
     */
    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The parent's part is read first because writeExternal writes it first; reading in any
        // other order would misalign the whole stream.
        super.readExternal(input);
        // Each read must use the same method and position as its matching write, with booleans and
        // ints through the primitive methods and everything else through readObject and a cast. A
        // field read out of order shifts every later value or fails.
        this.acceptgroups = input.readBoolean();
        // References are rebuilt from the serialized objects in the stream rather than looked up
        // by id, so the result is not tied to a persistence context.
        this.ackDeliveryExchange = (ExchangePoint) input.readObject();
        this.ackTimeout = (String) input.readObject();
        this.ackTransportReceiver = (Party) input.readObject();
        this.ackTransportReceiverRoutingId = (RoutingId) input.readObject();
        this.outboundAgreementForAckEnvelope = (Agreement) input.readObject();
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
        // maxNumbDocs and serviceCodeDirNumber are the only int fields, read with readInt to match
        // writeInt.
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

    /**
     * Mirrors readExternal: the stream format is just the sequence of writes, with no field names
     * or version marker.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes the parent's part first, then this class's fields in the same order that
        // readExternal reads them. A field added to the class must go into the same position in
        // both methods to keep the stream readable.
        super.writeExternal(output);
        output.writeBoolean(this.acceptgroups);
        // References go out through writeObject, so each referenced entity is serialized with its
        // own state and must itself be serializable, or writeObject throws
        // NotSerializableException.
        output.writeObject(this.ackDeliveryExchange);
        output.writeObject(this.ackTimeout);
        output.writeObject(this.ackTransportReceiver);
        output.writeObject(this.ackTransportReceiverRoutingId);
        output.writeObject(this.outboundAgreementForAckEnvelope);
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
        // maxNumbDocs goes out as a four-byte int, matching the readInt at the same position on
        // the reading side.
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
        // serviceCodeDirNumber is the second and last int in the stream, again matched by readInt.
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
        // version and versionGroup close this class's part of the stream; a subclass that calls
        // this method first would write its own data after them.
        output.writeObject(this.version);
        output.writeObject(this.versionGroup);
    }
}
