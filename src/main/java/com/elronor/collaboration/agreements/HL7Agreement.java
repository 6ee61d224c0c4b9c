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
 * Holds the HL7v2 standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "HL7Agreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HL7Agreement extends AckDeliveryAgreementStandard implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "HL7v2";

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckDeliveryExchangeOID")
    private ExchangePoint ackDeliveryExchange;

    @Enumerated(EnumType.STRING)
    @Column(name = "AckEnvelopingMode")
    private AckEnvelopingMode ackEnvelopingMode;

    @Column(name = "AckTimeout")
    private String ackTimeout;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverOID")
    private Party ackTransportReceiver;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AckTransportReceiverRoutingIdOID")
    private RoutingId ackTransportReceiverRoutingId;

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

    public boolean isAllowNonDefaultSeparators() {
        return pcGetallowNonDefaultSeparators(this);
    }

    public void setAllowNonDefaultSeparators(final boolean allowNonDefaultSeparators) {
        pcSetallowNonDefaultSeparators(this, allowNonDefaultSeparators);
    }

    public String getAppAcknowledgement() {
        return pcGetappAcknowledgement(this);
    }

    public void setAppAcknowledgement(final String appAcknowledgement) {
        pcSetappAcknowledgement(this, appAcknowledgement);
    }

    public String getCharacterSet() {
        return pcGetcharacterSet(this);
    }

    public void setCharacterSet(final String characterSet) {
        pcSetcharacterSet(this, characterSet);
    }

    public String getComponentSeparator() {
        return pcGetcomponentSeparator(this);
    }

    public void setComponentSeparator(final String componentSeparator) {
        pcSetcomponentSeparator(this, componentSeparator);
    }

    public String getCountryCode() {
        return pcGetcountryCode(this);
    }

    public void setCountryCode(final String countryCode) {
        pcSetcountryCode(this, countryCode);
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

    public String getEscapeCharacter() {
        return pcGetescapeCharacter(this);
    }

    public void setEscapeCharacter(final String escapeCharacter) {
        pcSetescapeCharacter(this, escapeCharacter);
    }

    public String getFieldSeparator() {
        return pcGetfieldSeparator(this);
    }

    public void setFieldSeparator(final String fieldSeparator) {
        pcSetfieldSeparator(this, fieldSeparator);
    }

    public String getMessageCtrlID() {
        return pcGetmessageCtrlID(this);
    }

    public void setMessageCtrlID(final String messageCtrlID) {
        pcSetmessageCtrlID(this, messageCtrlID);
    }

    public int getNextExpectedSeqNum() {
        return pcGetnextExpectedSeqNum(this);
    }

    public void setNextExpectedSeqNum(final int nextExpectedSeqNum) {
        pcSetnextExpectedSeqNum(this, nextExpectedSeqNum);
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

    public String getProcessingID() {
        return pcGetprocessingID(this);
    }

    public void setProcessingID(final String processingID) {
        pcSetprocessingID(this, processingID);
    }

    public String getProcessingMode() {
        return pcGetprocessingMode(this);
    }

    public void setProcessingMode(final String processingMode) {
        pcSetprocessingMode(this, processingMode);
    }

    public String getRejectionRule() {
        return pcGetrejectionRule(this);
    }

    public void setRejectionRule(final String rejectionRule) {
        pcSetrejectionRule(this, rejectionRule);
    }

    public String getRepetitionCharacter() {
        return pcGetrepetitionCharacter(this);
    }

    public void setRepetitionCharacter(final String repetitionCharacter) {
        pcSetrepetitionCharacter(this, repetitionCharacter);
    }

    public String getSecurity() {
        return pcGetsecurity(this);
    }

    public void setSecurity(final String security) {
        pcSetsecurity(this, security);
    }

    public boolean isSeqCheckOnSeqNum() {
        return pcGetseqCheckOnSeqNum(this);
    }

    public void setSeqCheckOnSeqNum(final boolean seqCheckOnSeqNum) {
        pcSetseqCheckOnSeqNum(this, seqCheckOnSeqNum);
    }

    public String getSeqNumGenerator() {
        return pcGetseqNumGenerator(this);
    }

    public void setSeqNumGenerator(final String seqNumGenerator) {
        pcSetseqNumGenerator(this, seqNumGenerator);
    }

    public String getSubComponentSeparator() {
        return pcGetsubComponentSeparator(this);
    }

    public void setSubComponentSeparator(final String subComponentSeparator) {
        pcSetsubComponentSeparator(this, subComponentSeparator);
    }

    public boolean isUseAcceptAck() {
        return pcGetuseAcceptAck(this);
    }

    public void setUseAcceptAck(final boolean useAcceptAck) {
        pcSetuseAcceptAck(this, useAcceptAck);
    }

    public boolean isUseAppNIDReceiver() {
        return pcGetuseAppNIDReceiver(this);
    }

    public void setUseAppNIDReceiver(final boolean useAppNIDReceiver) {
        pcSetuseAppNIDReceiver(this, useAppNIDReceiver);
    }

    public boolean isUseAppNIDSender() {
        return pcGetuseAppNIDSender(this);
    }

    public void setUseAppNIDSender(final boolean useAppNIDSender) {
        pcSetuseAppNIDSender(this, useAppNIDSender);
    }

    public boolean isUseAppUIDReceiver() {
        return pcGetuseAppUIDReceiver(this);
    }

    public void setUseAppUIDReceiver(final boolean useAppUIDReceiver) {
        pcSetuseAppUIDReceiver(this, useAppUIDReceiver);
    }

    public boolean isUseAppUIDSender() {
        return pcGetuseAppUIDSender(this);
    }

    public void setUseAppUIDSender(final boolean useAppUIDSender) {
        pcSetuseAppUIDSender(this, useAppUIDSender);
    }

    public boolean isUseAppUIDTypeReceiver() {
        return pcGetuseAppUIDTypeReceiver(this);
    }

    public void setUseAppUIDTypeReceiver(final boolean useAppUIDTypeReceiver) {
        pcSetuseAppUIDTypeReceiver(this, useAppUIDTypeReceiver);
    }

    public boolean isUseAppUIDTypeSender() {
        return pcGetuseAppUIDTypeSender(this);
    }

    public void setUseAppUIDTypeSender(final boolean useAppUIDTypeSender) {
        pcSetuseAppUIDTypeSender(this, useAppUIDTypeSender);
    }

    public boolean isUseCharacterSet() {
        return pcGetuseCharacterSet(this);
    }

    public void setUseCharacterSet(final boolean useCharacterSet) {
        pcSetuseCharacterSet(this, useCharacterSet);
    }

    public boolean isUseFacNIDReceiver() {
        return pcGetuseFacNIDReceiver(this);
    }

    public void setUseFacNIDReceiver(final boolean useFacNIDReceiver) {
        pcSetuseFacNIDReceiver(this, useFacNIDReceiver);
    }

    public boolean isUseFacNIDSender() {
        return pcGetuseFacNIDSender(this);
    }

    public void setUseFacNIDSender(final boolean useFacNIDSender) {
        pcSetuseFacNIDSender(this, useFacNIDSender);
    }

    public boolean isUseFacUIDReceiver() {
        return pcGetuseFacUIDReceiver(this);
    }

    public void setUseFacUIDReceiver(final boolean useFacUIDReceiver) {
        pcSetuseFacUIDReceiver(this, useFacUIDReceiver);
    }

    public boolean isUseFacUIDSender() {
        return pcGetuseFacUIDSender(this);
    }

    public void setUseFacUIDSender(final boolean useFacUIDSender) {
        pcSetuseFacUIDSender(this, useFacUIDSender);
    }

    public boolean isUseFacUIDTypeReceiver() {
        return pcGetuseFacUIDTypeReceiver(this);
    }

    public void setUseFacUIDTypeReceiver(final boolean useFacUIDTypeReceiver) {
        pcSetuseFacUIDTypeReceiver(this, useFacUIDTypeReceiver);
    }

    public boolean isUseFacUIDTypeSender() {
        return pcGetuseFacUIDTypeSender(this);
    }

    public void setUseFacUIDTypeSender(final boolean useFacUIDTypeSender) {
        pcSetuseFacUIDTypeSender(this, useFacUIDTypeSender);
    }

    public boolean isUseProcessingID() {
        return pcGetuseProcessingID(this);
    }

    public void setUseProcessingID(final boolean useProcessingID) {
        pcSetuseProcessingID(this, useProcessingID);
    }

    public boolean isUseProcessingMode() {
        return pcGetuseProcessingMode(this);
    }

    public void setUseProcessingMode(final boolean useProcessingMode) {
        pcSetuseProcessingMode(this, useProcessingMode);
    }

    public Object copy() {
        final HL7Agreement copy = new HL7Agreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final HL7Agreement t = (HL7Agreement) target;
        pcSetackDeliveryExchange(t, pcGetackDeliveryExchange(this));
        pcSetackEnvelopingMode(t, pcGetackEnvelopingMode(this));
        pcSetackTimeout(t, pcGetackTimeout(this));
        pcSetackTransportReceiver(t, pcGetackTransportReceiver(this));
        pcSetackTransportReceiverRoutingId(t, pcGetackTransportReceiverRoutingId(this));
        pcSetallowNonDefaultSeparators(t, pcGetallowNonDefaultSeparators(this));
        pcSetappAcknowledgement(t, pcGetappAcknowledgement(this));
        pcSetcharacterSet(t, pcGetcharacterSet(this));
        pcSetcomponentSeparator(t, pcGetcomponentSeparator(this));
        pcSetcountryCode(t, pcGetcountryCode(this));
        pcSetcustomRejectionTypes(t, pcGetcustomRejectionTypes(this));
        pcSetdupAction(t, pcGetdupAction(this));
        pcSetescapeCharacter(t, pcGetescapeCharacter(this));
        pcSetfieldSeparator(t, pcGetfieldSeparator(this));
        pcSetmessageCtrlID(t, pcGetmessageCtrlID(this));
        pcSetnextExpectedSeqNum(t, pcGetnextExpectedSeqNum(this));
        pcSetoutOfSeqAction(t, pcGetoutOfSeqAction(this));
        pcSetoverrideAckTransportReceiver(t, pcGetoverrideAckTransportReceiver(this));
        pcSetprocessingID(t, pcGetprocessingID(this));
        pcSetprocessingMode(t, pcGetprocessingMode(this));
        pcSetrejectionRule(t, pcGetrejectionRule(this));
        pcSetrepetitionCharacter(t, pcGetrepetitionCharacter(this));
        pcSetsecurity(t, pcGetsecurity(this));
        pcSetseqCheckOnSeqNum(t, pcGetseqCheckOnSeqNum(this));
        pcSetseqNumGenerator(t, pcGetseqNumGenerator(this));
        pcSetsubComponentSeparator(t, pcGetsubComponentSeparator(this));
        pcSetuseAcceptAck(t, pcGetuseAcceptAck(this));
        pcSetuseAppNIDReceiver(t, pcGetuseAppNIDReceiver(this));
        pcSetuseAppNIDSender(t, pcGetuseAppNIDSender(this));
        pcSetuseAppUIDReceiver(t, pcGetuseAppUIDReceiver(this));
        pcSetuseAppUIDSender(t, pcGetuseAppUIDSender(this));
        pcSetuseAppUIDTypeReceiver(t, pcGetuseAppUIDTypeReceiver(this));
        pcSetuseAppUIDTypeSender(t, pcGetuseAppUIDTypeSender(this));
        pcSetuseCharacterSet(t, pcGetuseCharacterSet(this));
        pcSetuseFacNIDReceiver(t, pcGetuseFacNIDReceiver(this));
        pcSetuseFacNIDSender(t, pcGetuseFacNIDSender(this));
        pcSetuseFacUIDReceiver(t, pcGetuseFacUIDReceiver(this));
        pcSetuseFacUIDSender(t, pcGetuseFacUIDSender(this));
        pcSetuseFacUIDTypeReceiver(t, pcGetuseFacUIDTypeReceiver(this));
        pcSetuseFacUIDTypeSender(t, pcGetuseFacUIDTypeSender(this));
        pcSetuseProcessingID(t, pcGetuseProcessingID(this));
        pcSetuseProcessingMode(t, pcGetuseProcessingMode(this));
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        return new HashCodeBuilder()
                .append(pcGetcountryCode(this))
                .append(pcGetmessageCtrlID(this))
                .append(pcGetoverrideAckTransportReceiver(this))
                .append(pcGetprocessingID(this))
                .append(pcGetuseAppNIDReceiver(this))
                .append(pcGetuseAppNIDSender(this))
                .append(pcGetuseAppUIDReceiver(this))
                .append(pcGetuseAppUIDSender(this))
                .append(pcGetuseAppUIDTypeReceiver(this))
                .append(pcGetuseAppUIDTypeSender(this))
                .append(pcGetuseFacNIDReceiver(this))
                .append(pcGetuseFacNIDSender(this))
                .append(pcGetuseFacUIDReceiver(this))
                .append(pcGetuseFacUIDSender(this))
                .append(pcGetuseFacUIDTypeReceiver(this))
                .append(pcGetuseFacUIDTypeSender(this))
                .append(pcGetuseProcessingID(this))
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        return new HashCodeBuilder()
                .append(pcGetackEnvelopingMode(this))
                .append(pcGetackTimeout(this))
                .append(pcGetallowNonDefaultSeparators(this))
                .append(pcGetappAcknowledgement(this))
                .append(pcGetcharacterSet(this))
                .append(pcGetcomponentSeparator(this))
                .append(pcGetcustomRejectionTypes(this))
                .append(pcGetdupAction(this))
                .append(pcGetescapeCharacter(this))
                .append(pcGetfieldSeparator(this))
                .append(pcGetnextExpectedSeqNum(this))
                .append(pcGetoutOfSeqAction(this))
                .append(pcGetprocessingMode(this))
                .append(pcGetrejectionRule(this))
                .append(pcGetrepetitionCharacter(this))
                .append(pcGetsecurity(this))
                .append(pcGetseqCheckOnSeqNum(this))
                .append(pcGetseqNumGenerator(this))
                .append(pcGetsubComponentSeparator(this))
                .append(pcGetuseAcceptAck(this))
                .append(pcGetuseCharacterSet(this))
                .append(pcGetuseProcessingMode(this))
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
     * given version, type and hl7 key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isHL7DocAgreementUnique(final String docVersion, final String docType, final String triggerEvent, final String messageStructure, final DocumentAgreement exclude) {
        for (Object o : pcGetdocumentAgreements(this)) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof HL7DocumentAgreement)) {
                continue;
            }
            HL7DocumentAgreement other = (HL7DocumentAgreement) documentAgreement;
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && same(triggerEvent, other.getTriggerEvent()) && same(messageStructure, other.getMessageStructure())) {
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
		return 42 + AckDeliveryAgreementStandard.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - HL7Agreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.ackDeliveryExchange = (ExchangePoint) pcStateManager.replaceObjectField(this, index);
				return;
			case 1:
				this.ackEnvelopingMode = (AckEnvelopingMode) pcStateManager.replaceObjectField(this, index);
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
				this.allowNonDefaultSeparators = pcStateManager.replaceBooleanField(this, index);
				return;
			case 6:
				this.appAcknowledgement = pcStateManager.replaceStringField(this, index);
				return;
			case 7:
				this.characterSet = pcStateManager.replaceStringField(this, index);
				return;
			case 8:
				this.componentSeparator = pcStateManager.replaceStringField(this, index);
				return;
			case 9:
				this.countryCode = pcStateManager.replaceStringField(this, index);
				return;
			case 10:
				this.customRejectionTypes = pcStateManager.replaceStringField(this, index);
				return;
			case 11:
				this.dupAction = pcStateManager.replaceStringField(this, index);
				return;
			case 12:
				this.escapeCharacter = pcStateManager.replaceStringField(this, index);
				return;
			case 13:
				this.fieldSeparator = pcStateManager.replaceStringField(this, index);
				return;
			case 14:
				this.messageCtrlID = pcStateManager.replaceStringField(this, index);
				return;
			case 15:
				this.nextExpectedSeqNum = pcStateManager.replaceIntField(this, index);
				return;
			case 16:
				this.outOfSeqAction = pcStateManager.replaceStringField(this, index);
				return;
			case 17:
				this.overrideAckTransportReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 18:
				this.processingID = pcStateManager.replaceStringField(this, index);
				return;
			case 19:
				this.processingMode = pcStateManager.replaceStringField(this, index);
				return;
			case 20:
				this.rejectionRule = pcStateManager.replaceStringField(this, index);
				return;
			case 21:
				this.repetitionCharacter = pcStateManager.replaceStringField(this, index);
				return;
			case 22:
				this.security = pcStateManager.replaceStringField(this, index);
				return;
			case 23:
				this.seqCheckOnSeqNum = pcStateManager.replaceBooleanField(this, index);
				return;
			case 24:
				this.seqNumGenerator = pcStateManager.replaceStringField(this, index);
				return;
			case 25:
				this.subComponentSeparator = pcStateManager.replaceStringField(this, index);
				return;
			case 26:
				this.useAcceptAck = pcStateManager.replaceBooleanField(this, index);
				return;
			case 27:
				this.useAppNIDReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 28:
				this.useAppNIDSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 29:
				this.useAppUIDReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 30:
				this.useAppUIDSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 31:
				this.useAppUIDTypeReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 32:
				this.useAppUIDTypeSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 33:
				this.useCharacterSet = pcStateManager.replaceBooleanField(this, index);
				return;
			case 34:
				this.useFacNIDReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 35:
				this.useFacNIDSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 36:
				this.useFacUIDReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 37:
				this.useFacUIDSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 38:
				this.useFacUIDTypeReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 39:
				this.useFacUIDTypeSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 40:
				this.useProcessingID = pcStateManager.replaceBooleanField(this, index);
				return;
			case 41:
				this.useProcessingMode = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - HL7Agreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedObjectField(this, index, this.ackDeliveryExchange);
				return;
			case 1:
				this.pcStateManager.providedObjectField(this, index, this.ackEnvelopingMode);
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
				this.pcStateManager.providedBooleanField(this, index, this.allowNonDefaultSeparators);
				return;
			case 6:
				this.pcStateManager.providedStringField(this, index, this.appAcknowledgement);
				return;
			case 7:
				this.pcStateManager.providedStringField(this, index, this.characterSet);
				return;
			case 8:
				this.pcStateManager.providedStringField(this, index, this.componentSeparator);
				return;
			case 9:
				this.pcStateManager.providedStringField(this, index, this.countryCode);
				return;
			case 10:
				this.pcStateManager.providedStringField(this, index, this.customRejectionTypes);
				return;
			case 11:
				this.pcStateManager.providedStringField(this, index, this.dupAction);
				return;
			case 12:
				this.pcStateManager.providedStringField(this, index, this.escapeCharacter);
				return;
			case 13:
				this.pcStateManager.providedStringField(this, index, this.fieldSeparator);
				return;
			case 14:
				this.pcStateManager.providedStringField(this, index, this.messageCtrlID);
				return;
			case 15:
				this.pcStateManager.providedIntField(this, index, this.nextExpectedSeqNum);
				return;
			case 16:
				this.pcStateManager.providedStringField(this, index, this.outOfSeqAction);
				return;
			case 17:
				this.pcStateManager.providedBooleanField(this, index, this.overrideAckTransportReceiver);
				return;
			case 18:
				this.pcStateManager.providedStringField(this, index, this.processingID);
				return;
			case 19:
				this.pcStateManager.providedStringField(this, index, this.processingMode);
				return;
			case 20:
				this.pcStateManager.providedStringField(this, index, this.rejectionRule);
				return;
			case 21:
				this.pcStateManager.providedStringField(this, index, this.repetitionCharacter);
				return;
			case 22:
				this.pcStateManager.providedStringField(this, index, this.security);
				return;
			case 23:
				this.pcStateManager.providedBooleanField(this, index, this.seqCheckOnSeqNum);
				return;
			case 24:
				this.pcStateManager.providedStringField(this, index, this.seqNumGenerator);
				return;
			case 25:
				this.pcStateManager.providedStringField(this, index, this.subComponentSeparator);
				return;
			case 26:
				this.pcStateManager.providedBooleanField(this, index, this.useAcceptAck);
				return;
			case 27:
				this.pcStateManager.providedBooleanField(this, index, this.useAppNIDReceiver);
				return;
			case 28:
				this.pcStateManager.providedBooleanField(this, index, this.useAppNIDSender);
				return;
			case 29:
				this.pcStateManager.providedBooleanField(this, index, this.useAppUIDReceiver);
				return;
			case 30:
				this.pcStateManager.providedBooleanField(this, index, this.useAppUIDSender);
				return;
			case 31:
				this.pcStateManager.providedBooleanField(this, index, this.useAppUIDTypeReceiver);
				return;
			case 32:
				this.pcStateManager.providedBooleanField(this, index, this.useAppUIDTypeSender);
				return;
			case 33:
				this.pcStateManager.providedBooleanField(this, index, this.useCharacterSet);
				return;
			case 34:
				this.pcStateManager.providedBooleanField(this, index, this.useFacNIDReceiver);
				return;
			case 35:
				this.pcStateManager.providedBooleanField(this, index, this.useFacNIDSender);
				return;
			case 36:
				this.pcStateManager.providedBooleanField(this, index, this.useFacUIDReceiver);
				return;
			case 37:
				this.pcStateManager.providedBooleanField(this, index, this.useFacUIDSender);
				return;
			case 38:
				this.pcStateManager.providedBooleanField(this, index, this.useFacUIDTypeReceiver);
				return;
			case 39:
				this.pcStateManager.providedBooleanField(this, index, this.useFacUIDTypeSender);
				return;
			case 40:
				this.pcStateManager.providedBooleanField(this, index, this.useProcessingID);
				return;
			case 41:
				this.pcStateManager.providedBooleanField(this, index, this.useProcessingMode);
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

	protected void pcCopyField(HL7Agreement source, int index)
	{
		int i = index - HL7Agreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.ackDeliveryExchange = source.ackDeliveryExchange;
				return;
			case 1:
				this.ackEnvelopingMode = source.ackEnvelopingMode;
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
				this.allowNonDefaultSeparators = source.allowNonDefaultSeparators;
				return;
			case 6:
				this.appAcknowledgement = source.appAcknowledgement;
				return;
			case 7:
				this.characterSet = source.characterSet;
				return;
			case 8:
				this.componentSeparator = source.componentSeparator;
				return;
			case 9:
				this.countryCode = source.countryCode;
				return;
			case 10:
				this.customRejectionTypes = source.customRejectionTypes;
				return;
			case 11:
				this.dupAction = source.dupAction;
				return;
			case 12:
				this.escapeCharacter = source.escapeCharacter;
				return;
			case 13:
				this.fieldSeparator = source.fieldSeparator;
				return;
			case 14:
				this.messageCtrlID = source.messageCtrlID;
				return;
			case 15:
				this.nextExpectedSeqNum = source.nextExpectedSeqNum;
				return;
			case 16:
				this.outOfSeqAction = source.outOfSeqAction;
				return;
			case 17:
				this.overrideAckTransportReceiver = source.overrideAckTransportReceiver;
				return;
			case 18:
				this.processingID = source.processingID;
				return;
			case 19:
				this.processingMode = source.processingMode;
				return;
			case 20:
				this.rejectionRule = source.rejectionRule;
				return;
			case 21:
				this.repetitionCharacter = source.repetitionCharacter;
				return;
			case 22:
				this.security = source.security;
				return;
			case 23:
				this.seqCheckOnSeqNum = source.seqCheckOnSeqNum;
				return;
			case 24:
				this.seqNumGenerator = source.seqNumGenerator;
				return;
			case 25:
				this.subComponentSeparator = source.subComponentSeparator;
				return;
			case 26:
				this.useAcceptAck = source.useAcceptAck;
				return;
			case 27:
				this.useAppNIDReceiver = source.useAppNIDReceiver;
				return;
			case 28:
				this.useAppNIDSender = source.useAppNIDSender;
				return;
			case 29:
				this.useAppUIDReceiver = source.useAppUIDReceiver;
				return;
			case 30:
				this.useAppUIDSender = source.useAppUIDSender;
				return;
			case 31:
				this.useAppUIDTypeReceiver = source.useAppUIDTypeReceiver;
				return;
			case 32:
				this.useAppUIDTypeSender = source.useAppUIDTypeSender;
				return;
			case 33:
				this.useCharacterSet = source.useCharacterSet;
				return;
			case 34:
				this.useFacNIDReceiver = source.useFacNIDReceiver;
				return;
			case 35:
				this.useFacNIDSender = source.useFacNIDSender;
				return;
			case 36:
				this.useFacUIDReceiver = source.useFacUIDReceiver;
				return;
			case 37:
				this.useFacUIDSender = source.useFacUIDSender;
				return;
			case 38:
				this.useFacUIDTypeReceiver = source.useFacUIDTypeReceiver;
				return;
			case 39:
				this.useFacUIDTypeSender = source.useFacUIDTypeSender;
				return;
			case 40:
				this.useProcessingID = source.useProcessingID;
				return;
			case 41:
				this.useProcessingMode = source.useProcessingMode;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		HL7Agreement source = (HL7Agreement) other;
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

	protected static final ExchangePoint pcGetackDeliveryExchange(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackDeliveryExchange;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 0);
		return obj.ackDeliveryExchange;
	}

	protected static final void pcSetackDeliveryExchange(HL7Agreement obj, ExchangePoint value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackDeliveryExchange = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, HL7Agreement.pcInheritedFieldCount + 0, obj.ackDeliveryExchange, value, 0);
	}

	protected static final AckEnvelopingMode pcGetackEnvelopingMode(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackEnvelopingMode;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 1);
		return obj.ackEnvelopingMode;
	}

	protected static final void pcSetackEnvelopingMode(HL7Agreement obj, AckEnvelopingMode value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackEnvelopingMode = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, HL7Agreement.pcInheritedFieldCount + 1, obj.ackEnvelopingMode, value, 0);
	}

	protected static final String pcGetackTimeout(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTimeout;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 2);
		return obj.ackTimeout;
	}

	protected static final void pcSetackTimeout(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 2, obj.ackTimeout, value, 0);
	}

	protected static final Party pcGetackTransportReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTransportReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 3);
		return obj.ackTransportReceiver;
	}

	protected static final void pcSetackTransportReceiver(HL7Agreement obj, Party value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTransportReceiver = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, HL7Agreement.pcInheritedFieldCount + 3, obj.ackTransportReceiver, value, 0);
	}

	protected static final RoutingId pcGetackTransportReceiverRoutingId(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ackTransportReceiverRoutingId;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 4);
		return obj.ackTransportReceiverRoutingId;
	}

	protected static final void pcSetackTransportReceiverRoutingId(HL7Agreement obj, RoutingId value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ackTransportReceiverRoutingId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, HL7Agreement.pcInheritedFieldCount + 4, obj.ackTransportReceiverRoutingId, value, 0);
	}

	protected static final boolean pcGetallowNonDefaultSeparators(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.allowNonDefaultSeparators;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 5);
		return obj.allowNonDefaultSeparators;
	}

	protected static final void pcSetallowNonDefaultSeparators(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.allowNonDefaultSeparators = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 5, obj.allowNonDefaultSeparators, value, 0);
	}

	protected static final String pcGetappAcknowledgement(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appAcknowledgement;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 6);
		return obj.appAcknowledgement;
	}

	protected static final void pcSetappAcknowledgement(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appAcknowledgement = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 6, obj.appAcknowledgement, value, 0);
	}

	protected static final String pcGetcharacterSet(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.characterSet;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 7);
		return obj.characterSet;
	}

	protected static final void pcSetcharacterSet(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.characterSet = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 7, obj.characterSet, value, 0);
	}

	protected static final String pcGetcomponentSeparator(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.componentSeparator;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 8);
		return obj.componentSeparator;
	}

	protected static final void pcSetcomponentSeparator(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.componentSeparator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 8, obj.componentSeparator, value, 0);
	}

	protected static final String pcGetcountryCode(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.countryCode;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 9);
		return obj.countryCode;
	}

	protected static final void pcSetcountryCode(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.countryCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 9, obj.countryCode, value, 0);
	}

	protected static final String pcGetcustomRejectionTypes(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.customRejectionTypes;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 10);
		return obj.customRejectionTypes;
	}

	protected static final void pcSetcustomRejectionTypes(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.customRejectionTypes = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 10, obj.customRejectionTypes, value, 0);
	}

	protected static final String pcGetdupAction(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dupAction;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 11);
		return obj.dupAction;
	}

	protected static final void pcSetdupAction(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dupAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 11, obj.dupAction, value, 0);
	}

	protected static final String pcGetescapeCharacter(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.escapeCharacter;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 12);
		return obj.escapeCharacter;
	}

	protected static final void pcSetescapeCharacter(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.escapeCharacter = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 12, obj.escapeCharacter, value, 0);
	}

	protected static final String pcGetfieldSeparator(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.fieldSeparator;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 13);
		return obj.fieldSeparator;
	}

	protected static final void pcSetfieldSeparator(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.fieldSeparator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 13, obj.fieldSeparator, value, 0);
	}

	protected static final String pcGetmessageCtrlID(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.messageCtrlID;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 14);
		return obj.messageCtrlID;
	}

	protected static final void pcSetmessageCtrlID(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.messageCtrlID = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 14, obj.messageCtrlID, value, 0);
	}

	protected static final int pcGetnextExpectedSeqNum(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.nextExpectedSeqNum;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 15);
		return obj.nextExpectedSeqNum;
	}

	protected static final void pcSetnextExpectedSeqNum(HL7Agreement obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.nextExpectedSeqNum = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, HL7Agreement.pcInheritedFieldCount + 15, obj.nextExpectedSeqNum, value, 0);
	}

	protected static final String pcGetoutOfSeqAction(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.outOfSeqAction;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 16);
		return obj.outOfSeqAction;
	}

	protected static final void pcSetoutOfSeqAction(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.outOfSeqAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 16, obj.outOfSeqAction, value, 0);
	}

	protected static final boolean pcGetoverrideAckTransportReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.overrideAckTransportReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 17);
		return obj.overrideAckTransportReceiver;
	}

	protected static final void pcSetoverrideAckTransportReceiver(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.overrideAckTransportReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 17, obj.overrideAckTransportReceiver, value, 0);
	}

	protected static final String pcGetprocessingID(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.processingID;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 18);
		return obj.processingID;
	}

	protected static final void pcSetprocessingID(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.processingID = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 18, obj.processingID, value, 0);
	}

	protected static final String pcGetprocessingMode(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.processingMode;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 19);
		return obj.processingMode;
	}

	protected static final void pcSetprocessingMode(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.processingMode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 19, obj.processingMode, value, 0);
	}

	protected static final String pcGetrejectionRule(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.rejectionRule;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 20);
		return obj.rejectionRule;
	}

	protected static final void pcSetrejectionRule(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.rejectionRule = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 20, obj.rejectionRule, value, 0);
	}

	protected static final String pcGetrepetitionCharacter(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.repetitionCharacter;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 21);
		return obj.repetitionCharacter;
	}

	protected static final void pcSetrepetitionCharacter(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.repetitionCharacter = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 21, obj.repetitionCharacter, value, 0);
	}

	protected static final String pcGetsecurity(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.security;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 22);
		return obj.security;
	}

	protected static final void pcSetsecurity(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.security = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 22, obj.security, value, 0);
	}

	protected static final boolean pcGetseqCheckOnSeqNum(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.seqCheckOnSeqNum;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 23);
		return obj.seqCheckOnSeqNum;
	}

	protected static final void pcSetseqCheckOnSeqNum(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.seqCheckOnSeqNum = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 23, obj.seqCheckOnSeqNum, value, 0);
	}

	protected static final String pcGetseqNumGenerator(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.seqNumGenerator;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 24);
		return obj.seqNumGenerator;
	}

	protected static final void pcSetseqNumGenerator(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.seqNumGenerator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 24, obj.seqNumGenerator, value, 0);
	}

	protected static final String pcGetsubComponentSeparator(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.subComponentSeparator;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 25);
		return obj.subComponentSeparator;
	}

	protected static final void pcSetsubComponentSeparator(HL7Agreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.subComponentSeparator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, HL7Agreement.pcInheritedFieldCount + 25, obj.subComponentSeparator, value, 0);
	}

	protected static final boolean pcGetuseAcceptAck(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAcceptAck;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 26);
		return obj.useAcceptAck;
	}

	protected static final void pcSetuseAcceptAck(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAcceptAck = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 26, obj.useAcceptAck, value, 0);
	}

	protected static final boolean pcGetuseAppNIDReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppNIDReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 27);
		return obj.useAppNIDReceiver;
	}

	protected static final void pcSetuseAppNIDReceiver(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppNIDReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 27, obj.useAppNIDReceiver, value, 0);
	}

	protected static final boolean pcGetuseAppNIDSender(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppNIDSender;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 28);
		return obj.useAppNIDSender;
	}

	protected static final void pcSetuseAppNIDSender(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppNIDSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 28, obj.useAppNIDSender, value, 0);
	}

	protected static final boolean pcGetuseAppUIDReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppUIDReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 29);
		return obj.useAppUIDReceiver;
	}

	protected static final void pcSetuseAppUIDReceiver(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppUIDReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 29, obj.useAppUIDReceiver, value, 0);
	}

	protected static final boolean pcGetuseAppUIDSender(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppUIDSender;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 30);
		return obj.useAppUIDSender;
	}

	protected static final void pcSetuseAppUIDSender(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppUIDSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 30, obj.useAppUIDSender, value, 0);
	}

	protected static final boolean pcGetuseAppUIDTypeReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppUIDTypeReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 31);
		return obj.useAppUIDTypeReceiver;
	}

	protected static final void pcSetuseAppUIDTypeReceiver(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppUIDTypeReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 31, obj.useAppUIDTypeReceiver, value, 0);
	}

	protected static final boolean pcGetuseAppUIDTypeSender(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppUIDTypeSender;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 32);
		return obj.useAppUIDTypeSender;
	}

	protected static final void pcSetuseAppUIDTypeSender(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppUIDTypeSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 32, obj.useAppUIDTypeSender, value, 0);
	}

	protected static final boolean pcGetuseCharacterSet(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useCharacterSet;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 33);
		return obj.useCharacterSet;
	}

	protected static final void pcSetuseCharacterSet(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useCharacterSet = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 33, obj.useCharacterSet, value, 0);
	}

	protected static final boolean pcGetuseFacNIDReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFacNIDReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 34);
		return obj.useFacNIDReceiver;
	}

	protected static final void pcSetuseFacNIDReceiver(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFacNIDReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 34, obj.useFacNIDReceiver, value, 0);
	}

	protected static final boolean pcGetuseFacNIDSender(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFacNIDSender;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 35);
		return obj.useFacNIDSender;
	}

	protected static final void pcSetuseFacNIDSender(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFacNIDSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 35, obj.useFacNIDSender, value, 0);
	}

	protected static final boolean pcGetuseFacUIDReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFacUIDReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 36);
		return obj.useFacUIDReceiver;
	}

	protected static final void pcSetuseFacUIDReceiver(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFacUIDReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 36, obj.useFacUIDReceiver, value, 0);
	}

	protected static final boolean pcGetuseFacUIDSender(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFacUIDSender;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 37);
		return obj.useFacUIDSender;
	}

	protected static final void pcSetuseFacUIDSender(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFacUIDSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 37, obj.useFacUIDSender, value, 0);
	}

	protected static final boolean pcGetuseFacUIDTypeReceiver(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFacUIDTypeReceiver;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 38);
		return obj.useFacUIDTypeReceiver;
	}

	protected static final void pcSetuseFacUIDTypeReceiver(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFacUIDTypeReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 38, obj.useFacUIDTypeReceiver, value, 0);
	}

	protected static final boolean pcGetuseFacUIDTypeSender(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFacUIDTypeSender;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 39);
		return obj.useFacUIDTypeSender;
	}

	protected static final void pcSetuseFacUIDTypeSender(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFacUIDTypeSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 39, obj.useFacUIDTypeSender, value, 0);
	}

	protected static final boolean pcGetuseProcessingID(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useProcessingID;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 40);
		return obj.useProcessingID;
	}

	protected static final void pcSetuseProcessingID(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useProcessingID = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 40, obj.useProcessingID, value, 0);
	}

	protected static final boolean pcGetuseProcessingMode(HL7Agreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useProcessingMode;
		}
		obj.pcStateManager.accessingField(HL7Agreement.pcInheritedFieldCount + 41);
		return obj.useProcessingMode;
	}

	protected static final void pcSetuseProcessingMode(HL7Agreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useProcessingMode = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HL7Agreement.pcInheritedFieldCount + 41, obj.useProcessingMode, value, 0);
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
		this.ackDeliveryExchange = (ExchangePoint) input.readObject();
		this.ackEnvelopingMode = (AckEnvelopingMode) input.readObject();
		this.ackTimeout = (String) input.readObject();
		this.ackTransportReceiver = (Party) input.readObject();
		this.ackTransportReceiverRoutingId = (RoutingId) input.readObject();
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
		output.writeObject(this.ackDeliveryExchange);
		output.writeObject(this.ackEnvelopingMode);
		output.writeObject(this.ackTimeout);
		output.writeObject(this.ackTransportReceiver);
		output.writeObject(this.ackTransportReceiverRoutingId);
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

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = AckDeliveryAgreementStandard.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"ackDeliveryExchange", "ackEnvelopingMode", "ackTimeout", "ackTransportReceiver", "ackTransportReceiverRoutingId", "allowNonDefaultSeparators", "appAcknowledgement", "characterSet", "componentSeparator", "countryCode", "customRejectionTypes", "dupAction", "escapeCharacter", "fieldSeparator", "messageCtrlID", "nextExpectedSeqNum", "outOfSeqAction", "overrideAckTransportReceiver", "processingID", "processingMode", "rejectionRule", "repetitionCharacter", "security", "seqCheckOnSeqNum", "seqNumGenerator", "subComponentSeparator", "useAcceptAck", "useAppNIDReceiver", "useAppNIDSender", "useAppUIDReceiver", "useAppUIDSender", "useAppUIDTypeReceiver", "useAppUIDTypeSender", "useCharacterSet", "useFacNIDReceiver", "useFacNIDSender", "useFacUIDReceiver", "useFacUIDSender", "useFacUIDTypeReceiver", "useFacUIDTypeSender", "useProcessingID", "useProcessingMode"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {21, 26, 26, 21, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class ackDeliveryAgreementStandardClass;
	static Class hL7AgreementClass;

	static
	{
		pcFieldTypes = new Class[] {ExchangePoint.class, AckEnvelopingMode.class, String.class, Party.class, RoutingId.class, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Integer.TYPE, String.class, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, String.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
		PCRegistry.register(hL7AgreementClass != null ? hL7AgreementClass : (hL7AgreementClass = classForName("com.elronor.collaboration.agreements.HL7Agreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				ackDeliveryAgreementStandardClass != null ? ackDeliveryAgreementStandardClass : (ackDeliveryAgreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")), "HL7Agreement", new HL7Agreement());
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
		this.ackDeliveryExchange = null;
		this.ackEnvelopingMode = null;
		this.ackTimeout = null;
		this.ackTransportReceiver = null;
		this.ackTransportReceiverRoutingId = null;
		this.allowNonDefaultSeparators = false;
		this.appAcknowledgement = null;
		this.characterSet = null;
		this.componentSeparator = null;
		this.countryCode = null;
		this.customRejectionTypes = null;
		this.dupAction = null;
		this.escapeCharacter = null;
		this.fieldSeparator = null;
		this.messageCtrlID = null;
		this.nextExpectedSeqNum = 0;
		this.outOfSeqAction = null;
		this.overrideAckTransportReceiver = false;
		this.processingID = null;
		this.processingMode = null;
		this.rejectionRule = null;
		this.repetitionCharacter = null;
		this.security = null;
		this.seqCheckOnSeqNum = false;
		this.seqNumGenerator = null;
		this.subComponentSeparator = null;
		this.useAcceptAck = false;
		this.useAppNIDReceiver = false;
		this.useAppNIDSender = false;
		this.useAppUIDReceiver = false;
		this.useAppUIDSender = false;
		this.useAppUIDTypeReceiver = false;
		this.useAppUIDTypeSender = false;
		this.useCharacterSet = false;
		this.useFacNIDReceiver = false;
		this.useFacNIDSender = false;
		this.useFacUIDReceiver = false;
		this.useFacUIDSender = false;
		this.useFacUIDTypeReceiver = false;
		this.useFacUIDTypeSender = false;
		this.useProcessingID = false;
		this.useProcessingMode = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		HL7Agreement obj = new HL7Agreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		HL7Agreement obj = new HL7Agreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
