package com.elronor.collaboration.agreements;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.DocumentService;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Holds the NACHA standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "NachaAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class NachaAgreement extends AgreementStandard implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "NACHA";

    @Column(name = "AcceptGroups")
    private boolean acceptGroups;

    @Column(name = "BatchRejectionRule")
    private String batchRejectionRule;

    @Column(name = "CompanyEntryDescription")
    private String companyEntryDescription;

    @Column(name = "CompanyName")
    private String companyName;

    @Column(name = "CustomRejectionTypes")
    private String customRejectionTypes;

    @Column(name = "EnvelopeTimeout")
    private String envelopeTimeout;

    @Column(name = "FileIdModifier")
    private String fileIdModifier;

    @Column(name = "FileRejectionRule")
    private String fileRejectionRule;

    @Column(name = "FormatCode")
    private String formatCode;

    @Column(name = "GroupTimeout")
    private String groupTimeout;

    @Column(name = "GroupTimeoutAction")
    private String groupTimeoutAction;

    @Column(name = "MaxNumbDocs")
    private int maxNumbDocs;

    @Column(name = "OriginatingDFIId")
    private String originatingDFIId;

    @Column(name = "PriorityCode")
    private String priorityCode;

    @Column(name = "ReferenceCode")
    private String referenceCode;

    @Column(name = "ScheduleTimeToEnvelope")
    private String scheduleTimeToEnvelope;

    @Column(name = "StdEntryClassCode")
    private String stdEntryClassCode;

    @Column(name = "UseFileIdModifier")
    private boolean useFileIdModifier;

    @Column(name = "UseImmediateIdReceiver")
    private boolean useImmediateIdReceiver;

    @Column(name = "UseImmediateIdSender")
    private boolean useImmediateIdSender;

    @Column(name = "UseImmediateNameReceiver")
    private boolean useImmediateNameReceiver;

    @Column(name = "UseImmediateNameSender")
    private boolean useImmediateNameSender;

    @Column(name = "UseReferenceCode")
    private boolean useReferenceCode;

    @Column(name = "UseTriggerMessage")
    private boolean useTriggerMessage;

    public NachaAgreement() {
        super();
    }

    /**
     * Creates the NACHA settings of the given agreement.
     */
    public NachaAgreement(final Agreement agreement) {
        super(agreement);
    }

    public boolean isAcceptGroups() {
        return pcGetacceptGroups(this);
    }

    public void setAcceptGroups(final boolean acceptGroups) {
        pcSetacceptGroups(this, acceptGroups);
    }

    public String getBatchRejectionRule() {
        return pcGetbatchRejectionRule(this);
    }

    public void setBatchRejectionRule(final String batchRejectionRule) {
        pcSetbatchRejectionRule(this, batchRejectionRule);
    }

    public String getCompanyEntryDescription() {
        return pcGetcompanyEntryDescription(this);
    }

    public void setCompanyEntryDescription(final String companyEntryDescription) {
        pcSetcompanyEntryDescription(this, companyEntryDescription);
    }

    public String getCompanyName() {
        return pcGetcompanyName(this);
    }

    public void setCompanyName(final String companyName) {
        pcSetcompanyName(this, companyName);
    }

    public String getCustomRejectionTypes() {
        return pcGetcustomRejectionTypes(this);
    }

    public void setCustomRejectionTypes(final String customRejectionTypes) {
        pcSetcustomRejectionTypes(this, customRejectionTypes);
    }

    public String getEnvelopeTimeout() {
        return pcGetenvelopeTimeout(this);
    }

    public void setEnvelopeTimeout(final String envelopeTimeout) {
        pcSetenvelopeTimeout(this, envelopeTimeout);
    }

    public String getFileIdModifier() {
        return pcGetfileIdModifier(this);
    }

    public void setFileIdModifier(final String fileIdModifier) {
        pcSetfileIdModifier(this, fileIdModifier);
    }

    public String getFileRejectionRule() {
        return pcGetfileRejectionRule(this);
    }

    public void setFileRejectionRule(final String fileRejectionRule) {
        pcSetfileRejectionRule(this, fileRejectionRule);
    }

    public String getFormatCode() {
        return pcGetformatCode(this);
    }

    public void setFormatCode(final String formatCode) {
        pcSetformatCode(this, formatCode);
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

    public int getMaxNumbDocs() {
        return pcGetmaxNumbDocs(this);
    }

    public void setMaxNumbDocs(final int maxNumbDocs) {
        pcSetmaxNumbDocs(this, maxNumbDocs);
    }

    public String getOriginatingDFIId() {
        return pcGetoriginatingDFIId(this);
    }

    public void setOriginatingDFIId(final String originatingDFIId) {
        pcSetoriginatingDFIId(this, originatingDFIId);
    }

    public String getPriorityCode() {
        return pcGetpriorityCode(this);
    }

    public void setPriorityCode(final String priorityCode) {
        pcSetpriorityCode(this, priorityCode);
    }

    public String getReferenceCode() {
        return pcGetreferenceCode(this);
    }

    public void setReferenceCode(final String referenceCode) {
        pcSetreferenceCode(this, referenceCode);
    }

    public String getScheduleTimeToEnvelope() {
        return pcGetscheduleTimeToEnvelope(this);
    }

    public void setScheduleTimeToEnvelope(final String scheduleTimeToEnvelope) {
        pcSetscheduleTimeToEnvelope(this, scheduleTimeToEnvelope);
    }

    public String getStdEntryClassCode() {
        return pcGetstdEntryClassCode(this);
    }

    public void setStdEntryClassCode(final String stdEntryClassCode) {
        pcSetstdEntryClassCode(this, stdEntryClassCode);
    }

    public boolean isUseFileIdModifier() {
        return pcGetuseFileIdModifier(this);
    }

    public void setUseFileIdModifier(final boolean useFileIdModifier) {
        pcSetuseFileIdModifier(this, useFileIdModifier);
    }

    public boolean isUseImmediateIdReceiver() {
        return pcGetuseImmediateIdReceiver(this);
    }

    public void setUseImmediateIdReceiver(final boolean useImmediateIdReceiver) {
        pcSetuseImmediateIdReceiver(this, useImmediateIdReceiver);
    }

    public boolean isUseImmediateIdSender() {
        return pcGetuseImmediateIdSender(this);
    }

    public void setUseImmediateIdSender(final boolean useImmediateIdSender) {
        pcSetuseImmediateIdSender(this, useImmediateIdSender);
    }

    public boolean isUseImmediateNameReceiver() {
        return pcGetuseImmediateNameReceiver(this);
    }

    public void setUseImmediateNameReceiver(final boolean useImmediateNameReceiver) {
        pcSetuseImmediateNameReceiver(this, useImmediateNameReceiver);
    }

    public boolean isUseImmediateNameSender() {
        return pcGetuseImmediateNameSender(this);
    }

    public void setUseImmediateNameSender(final boolean useImmediateNameSender) {
        pcSetuseImmediateNameSender(this, useImmediateNameSender);
    }

    public boolean isUseReferenceCode() {
        return pcGetuseReferenceCode(this);
    }

    public void setUseReferenceCode(final boolean useReferenceCode) {
        pcSetuseReferenceCode(this, useReferenceCode);
    }

    public boolean isUseTriggerMessage() {
        return pcGetuseTriggerMessage(this);
    }

    public void setUseTriggerMessage(final boolean useTriggerMessage) {
        pcSetuseTriggerMessage(this, useTriggerMessage);
    }

    public Object copy() {
        final NachaAgreement copy = new NachaAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final NachaAgreement t = (NachaAgreement) target;
        pcSetacceptGroups(t, pcGetacceptGroups(this));
        pcSetbatchRejectionRule(t, pcGetbatchRejectionRule(this));
        pcSetcompanyEntryDescription(t, pcGetcompanyEntryDescription(this));
        pcSetcompanyName(t, pcGetcompanyName(this));
        pcSetcustomRejectionTypes(t, pcGetcustomRejectionTypes(this));
        pcSetenvelopeTimeout(t, pcGetenvelopeTimeout(this));
        pcSetfileIdModifier(t, pcGetfileIdModifier(this));
        pcSetfileRejectionRule(t, pcGetfileRejectionRule(this));
        pcSetformatCode(t, pcGetformatCode(this));
        pcSetgroupTimeout(t, pcGetgroupTimeout(this));
        pcSetgroupTimeoutAction(t, pcGetgroupTimeoutAction(this));
        pcSetmaxNumbDocs(t, pcGetmaxNumbDocs(this));
        pcSetoriginatingDFIId(t, pcGetoriginatingDFIId(this));
        pcSetpriorityCode(t, pcGetpriorityCode(this));
        pcSetreferenceCode(t, pcGetreferenceCode(this));
        pcSetscheduleTimeToEnvelope(t, pcGetscheduleTimeToEnvelope(this));
        pcSetstdEntryClassCode(t, pcGetstdEntryClassCode(this));
        pcSetuseFileIdModifier(t, pcGetuseFileIdModifier(this));
        pcSetuseImmediateIdReceiver(t, pcGetuseImmediateIdReceiver(this));
        pcSetuseImmediateIdSender(t, pcGetuseImmediateIdSender(this));
        pcSetuseImmediateNameReceiver(t, pcGetuseImmediateNameReceiver(this));
        pcSetuseImmediateNameSender(t, pcGetuseImmediateNameSender(this));
        pcSetuseReferenceCode(t, pcGetuseReferenceCode(this));
        pcSetuseTriggerMessage(t, pcGetuseTriggerMessage(this));
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        return new HashCodeBuilder()
                .append(pcGetfileIdModifier(this))
                .append(pcGetformatCode(this))
                .append(pcGetoriginatingDFIId(this))
                .append(pcGetpriorityCode(this))
                .append(pcGetreferenceCode(this))
                .append(pcGetstdEntryClassCode(this))
                .append(pcGetuseFileIdModifier(this))
                .append(pcGetuseImmediateIdReceiver(this))
                .append(pcGetuseImmediateIdSender(this))
                .append(pcGetuseImmediateNameReceiver(this))
                .append(pcGetuseImmediateNameSender(this))
                .append(pcGetuseReferenceCode(this))
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        return new HashCodeBuilder()
                .append(pcGetacceptGroups(this))
                .append(pcGetbatchRejectionRule(this))
                .append(pcGetcompanyEntryDescription(this))
                .append(pcGetcompanyName(this))
                .append(pcGetcustomRejectionTypes(this))
                .append(pcGetenvelopeTimeout(this))
                .append(pcGetfileRejectionRule(this))
                .append(pcGetgroupTimeout(this))
                .append(pcGetgroupTimeoutAction(this))
                .append(pcGetmaxNumbDocs(this))
                .append(pcGetscheduleTimeToEnvelope(this))
                .append(pcGetuseTriggerMessage(this))
                .toHashCode();
    }

    /**
     * Whether no enabled document agreement of this standard, other than the excluded one, has the
     * given version, type and nacha key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isNachaDocAgreementUnique(final String docVersion, final String docType, final String addendaType, final String addendaVersion, final String addendaDocument, final DocumentAgreement exclude) {
        for (Object o : pcGetdocumentAgreements(this)) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof NachaDocumentAgreement)) {
                continue;
            }
            NachaDocumentAgreement other = (NachaDocumentAgreement) documentAgreement;
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && same(addendaType, other.getAddendaType()) && same(addendaVersion, other.getAddendaVersion()) && same(addendaDocument, other.getAddendaDocument())) {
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
		return 24 + AgreementStandard.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - NachaAgreement.pcInheritedFieldCount;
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
				this.batchRejectionRule = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.companyEntryDescription = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.companyName = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.customRejectionTypes = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.envelopeTimeout = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.fileIdModifier = pcStateManager.replaceStringField(this, index);
				return;
			case 7:
				this.fileRejectionRule = pcStateManager.replaceStringField(this, index);
				return;
			case 8:
				this.formatCode = pcStateManager.replaceStringField(this, index);
				return;
			case 9:
				this.groupTimeout = pcStateManager.replaceStringField(this, index);
				return;
			case 10:
				this.groupTimeoutAction = pcStateManager.replaceStringField(this, index);
				return;
			case 11:
				this.maxNumbDocs = pcStateManager.replaceIntField(this, index);
				return;
			case 12:
				this.originatingDFIId = pcStateManager.replaceStringField(this, index);
				return;
			case 13:
				this.priorityCode = pcStateManager.replaceStringField(this, index);
				return;
			case 14:
				this.referenceCode = pcStateManager.replaceStringField(this, index);
				return;
			case 15:
				this.scheduleTimeToEnvelope = pcStateManager.replaceStringField(this, index);
				return;
			case 16:
				this.stdEntryClassCode = pcStateManager.replaceStringField(this, index);
				return;
			case 17:
				this.useFileIdModifier = pcStateManager.replaceBooleanField(this, index);
				return;
			case 18:
				this.useImmediateIdReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 19:
				this.useImmediateIdSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 20:
				this.useImmediateNameReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 21:
				this.useImmediateNameSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 22:
				this.useReferenceCode = pcStateManager.replaceBooleanField(this, index);
				return;
			case 23:
				this.useTriggerMessage = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - NachaAgreement.pcInheritedFieldCount;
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
				this.pcStateManager.providedStringField(this, index, this.batchRejectionRule);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.companyEntryDescription);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.companyName);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.customRejectionTypes);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.envelopeTimeout);
				return;
			case 6:
				this.pcStateManager.providedStringField(this, index, this.fileIdModifier);
				return;
			case 7:
				this.pcStateManager.providedStringField(this, index, this.fileRejectionRule);
				return;
			case 8:
				this.pcStateManager.providedStringField(this, index, this.formatCode);
				return;
			case 9:
				this.pcStateManager.providedStringField(this, index, this.groupTimeout);
				return;
			case 10:
				this.pcStateManager.providedStringField(this, index, this.groupTimeoutAction);
				return;
			case 11:
				this.pcStateManager.providedIntField(this, index, this.maxNumbDocs);
				return;
			case 12:
				this.pcStateManager.providedStringField(this, index, this.originatingDFIId);
				return;
			case 13:
				this.pcStateManager.providedStringField(this, index, this.priorityCode);
				return;
			case 14:
				this.pcStateManager.providedStringField(this, index, this.referenceCode);
				return;
			case 15:
				this.pcStateManager.providedStringField(this, index, this.scheduleTimeToEnvelope);
				return;
			case 16:
				this.pcStateManager.providedStringField(this, index, this.stdEntryClassCode);
				return;
			case 17:
				this.pcStateManager.providedBooleanField(this, index, this.useFileIdModifier);
				return;
			case 18:
				this.pcStateManager.providedBooleanField(this, index, this.useImmediateIdReceiver);
				return;
			case 19:
				this.pcStateManager.providedBooleanField(this, index, this.useImmediateIdSender);
				return;
			case 20:
				this.pcStateManager.providedBooleanField(this, index, this.useImmediateNameReceiver);
				return;
			case 21:
				this.pcStateManager.providedBooleanField(this, index, this.useImmediateNameSender);
				return;
			case 22:
				this.pcStateManager.providedBooleanField(this, index, this.useReferenceCode);
				return;
			case 23:
				this.pcStateManager.providedBooleanField(this, index, this.useTriggerMessage);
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

	protected void pcCopyField(NachaAgreement source, int index)
	{
		int i = index - NachaAgreement.pcInheritedFieldCount;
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
				this.batchRejectionRule = source.batchRejectionRule;
				return;
			case 2:
				this.companyEntryDescription = source.companyEntryDescription;
				return;
			case 3:
				this.companyName = source.companyName;
				return;
			case 4:
				this.customRejectionTypes = source.customRejectionTypes;
				return;
			case 5:
				this.envelopeTimeout = source.envelopeTimeout;
				return;
			case 6:
				this.fileIdModifier = source.fileIdModifier;
				return;
			case 7:
				this.fileRejectionRule = source.fileRejectionRule;
				return;
			case 8:
				this.formatCode = source.formatCode;
				return;
			case 9:
				this.groupTimeout = source.groupTimeout;
				return;
			case 10:
				this.groupTimeoutAction = source.groupTimeoutAction;
				return;
			case 11:
				this.maxNumbDocs = source.maxNumbDocs;
				return;
			case 12:
				this.originatingDFIId = source.originatingDFIId;
				return;
			case 13:
				this.priorityCode = source.priorityCode;
				return;
			case 14:
				this.referenceCode = source.referenceCode;
				return;
			case 15:
				this.scheduleTimeToEnvelope = source.scheduleTimeToEnvelope;
				return;
			case 16:
				this.stdEntryClassCode = source.stdEntryClassCode;
				return;
			case 17:
				this.useFileIdModifier = source.useFileIdModifier;
				return;
			case 18:
				this.useImmediateIdReceiver = source.useImmediateIdReceiver;
				return;
			case 19:
				this.useImmediateIdSender = source.useImmediateIdSender;
				return;
			case 20:
				this.useImmediateNameReceiver = source.useImmediateNameReceiver;
				return;
			case 21:
				this.useImmediateNameSender = source.useImmediateNameSender;
				return;
			case 22:
				this.useReferenceCode = source.useReferenceCode;
				return;
			case 23:
				this.useTriggerMessage = source.useTriggerMessage;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		NachaAgreement source = (NachaAgreement) other;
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

	protected static final boolean pcGetacceptGroups(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.acceptGroups;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 0);
		return obj.acceptGroups;
	}

	protected static final void pcSetacceptGroups(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.acceptGroups = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 0, obj.acceptGroups, value, 0);
	}

	protected static final String pcGetbatchRejectionRule(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.batchRejectionRule;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 1);
		return obj.batchRejectionRule;
	}

	protected static final void pcSetbatchRejectionRule(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.batchRejectionRule = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 1, obj.batchRejectionRule, value, 0);
	}

	protected static final String pcGetcompanyEntryDescription(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.companyEntryDescription;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 2);
		return obj.companyEntryDescription;
	}

	protected static final void pcSetcompanyEntryDescription(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.companyEntryDescription = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 2, obj.companyEntryDescription, value, 0);
	}

	protected static final String pcGetcompanyName(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.companyName;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 3);
		return obj.companyName;
	}

	protected static final void pcSetcompanyName(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.companyName = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 3, obj.companyName, value, 0);
	}

	protected static final String pcGetcustomRejectionTypes(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.customRejectionTypes;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 4);
		return obj.customRejectionTypes;
	}

	protected static final void pcSetcustomRejectionTypes(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.customRejectionTypes = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 4, obj.customRejectionTypes, value, 0);
	}

	protected static final String pcGetenvelopeTimeout(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.envelopeTimeout;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 5);
		return obj.envelopeTimeout;
	}

	protected static final void pcSetenvelopeTimeout(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.envelopeTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 5, obj.envelopeTimeout, value, 0);
	}

	protected static final String pcGetfileIdModifier(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.fileIdModifier;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 6);
		return obj.fileIdModifier;
	}

	protected static final void pcSetfileIdModifier(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.fileIdModifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 6, obj.fileIdModifier, value, 0);
	}

	protected static final String pcGetfileRejectionRule(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.fileRejectionRule;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 7);
		return obj.fileRejectionRule;
	}

	protected static final void pcSetfileRejectionRule(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.fileRejectionRule = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 7, obj.fileRejectionRule, value, 0);
	}

	protected static final String pcGetformatCode(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.formatCode;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 8);
		return obj.formatCode;
	}

	protected static final void pcSetformatCode(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.formatCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 8, obj.formatCode, value, 0);
	}

	protected static final String pcGetgroupTimeout(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupTimeout;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 9);
		return obj.groupTimeout;
	}

	protected static final void pcSetgroupTimeout(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupTimeout = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 9, obj.groupTimeout, value, 0);
	}

	protected static final String pcGetgroupTimeoutAction(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupTimeoutAction;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 10);
		return obj.groupTimeoutAction;
	}

	protected static final void pcSetgroupTimeoutAction(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupTimeoutAction = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 10, obj.groupTimeoutAction, value, 0);
	}

	protected static final int pcGetmaxNumbDocs(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.maxNumbDocs;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 11);
		return obj.maxNumbDocs;
	}

	protected static final void pcSetmaxNumbDocs(NachaAgreement obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.maxNumbDocs = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, NachaAgreement.pcInheritedFieldCount + 11, obj.maxNumbDocs, value, 0);
	}

	protected static final String pcGetoriginatingDFIId(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.originatingDFIId;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 12);
		return obj.originatingDFIId;
	}

	protected static final void pcSetoriginatingDFIId(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.originatingDFIId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 12, obj.originatingDFIId, value, 0);
	}

	protected static final String pcGetpriorityCode(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.priorityCode;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 13);
		return obj.priorityCode;
	}

	protected static final void pcSetpriorityCode(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.priorityCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 13, obj.priorityCode, value, 0);
	}

	protected static final String pcGetreferenceCode(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.referenceCode;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 14);
		return obj.referenceCode;
	}

	protected static final void pcSetreferenceCode(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.referenceCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 14, obj.referenceCode, value, 0);
	}

	protected static final String pcGetscheduleTimeToEnvelope(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.scheduleTimeToEnvelope;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 15);
		return obj.scheduleTimeToEnvelope;
	}

	protected static final void pcSetscheduleTimeToEnvelope(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.scheduleTimeToEnvelope = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 15, obj.scheduleTimeToEnvelope, value, 0);
	}

	protected static final String pcGetstdEntryClassCode(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.stdEntryClassCode;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 16);
		return obj.stdEntryClassCode;
	}

	protected static final void pcSetstdEntryClassCode(NachaAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.stdEntryClassCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, NachaAgreement.pcInheritedFieldCount + 16, obj.stdEntryClassCode, value, 0);
	}

	protected static final boolean pcGetuseFileIdModifier(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFileIdModifier;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 17);
		return obj.useFileIdModifier;
	}

	protected static final void pcSetuseFileIdModifier(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFileIdModifier = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 17, obj.useFileIdModifier, value, 0);
	}

	protected static final boolean pcGetuseImmediateIdReceiver(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useImmediateIdReceiver;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 18);
		return obj.useImmediateIdReceiver;
	}

	protected static final void pcSetuseImmediateIdReceiver(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useImmediateIdReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 18, obj.useImmediateIdReceiver, value, 0);
	}

	protected static final boolean pcGetuseImmediateIdSender(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useImmediateIdSender;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 19);
		return obj.useImmediateIdSender;
	}

	protected static final void pcSetuseImmediateIdSender(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useImmediateIdSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 19, obj.useImmediateIdSender, value, 0);
	}

	protected static final boolean pcGetuseImmediateNameReceiver(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useImmediateNameReceiver;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 20);
		return obj.useImmediateNameReceiver;
	}

	protected static final void pcSetuseImmediateNameReceiver(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useImmediateNameReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 20, obj.useImmediateNameReceiver, value, 0);
	}

	protected static final boolean pcGetuseImmediateNameSender(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useImmediateNameSender;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 21);
		return obj.useImmediateNameSender;
	}

	protected static final void pcSetuseImmediateNameSender(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useImmediateNameSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 21, obj.useImmediateNameSender, value, 0);
	}

	protected static final boolean pcGetuseReferenceCode(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useReferenceCode;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 22);
		return obj.useReferenceCode;
	}

	protected static final void pcSetuseReferenceCode(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useReferenceCode = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 22, obj.useReferenceCode, value, 0);
	}

	protected static final boolean pcGetuseTriggerMessage(NachaAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useTriggerMessage;
		}
		obj.pcStateManager.accessingField(NachaAgreement.pcInheritedFieldCount + 23);
		return obj.useTriggerMessage;
	}

	protected static final void pcSetuseTriggerMessage(NachaAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useTriggerMessage = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, NachaAgreement.pcInheritedFieldCount + 23, obj.useTriggerMessage, value, 0);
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
		this.batchRejectionRule = (String) input.readObject();
		this.companyEntryDescription = (String) input.readObject();
		this.companyName = (String) input.readObject();
		this.customRejectionTypes = (String) input.readObject();
		this.envelopeTimeout = (String) input.readObject();
		this.fileIdModifier = (String) input.readObject();
		this.fileRejectionRule = (String) input.readObject();
		this.formatCode = (String) input.readObject();
		this.groupTimeout = (String) input.readObject();
		this.groupTimeoutAction = (String) input.readObject();
		this.maxNumbDocs = input.readInt();
		this.originatingDFIId = (String) input.readObject();
		this.priorityCode = (String) input.readObject();
		this.referenceCode = (String) input.readObject();
		this.scheduleTimeToEnvelope = (String) input.readObject();
		this.stdEntryClassCode = (String) input.readObject();
		this.useFileIdModifier = input.readBoolean();
		this.useImmediateIdReceiver = input.readBoolean();
		this.useImmediateIdSender = input.readBoolean();
		this.useImmediateNameReceiver = input.readBoolean();
		this.useImmediateNameSender = input.readBoolean();
		this.useReferenceCode = input.readBoolean();
		this.useTriggerMessage = input.readBoolean();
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
		output.writeObject(this.batchRejectionRule);
		output.writeObject(this.companyEntryDescription);
		output.writeObject(this.companyName);
		output.writeObject(this.customRejectionTypes);
		output.writeObject(this.envelopeTimeout);
		output.writeObject(this.fileIdModifier);
		output.writeObject(this.fileRejectionRule);
		output.writeObject(this.formatCode);
		output.writeObject(this.groupTimeout);
		output.writeObject(this.groupTimeoutAction);
		output.writeInt(this.maxNumbDocs);
		output.writeObject(this.originatingDFIId);
		output.writeObject(this.priorityCode);
		output.writeObject(this.referenceCode);
		output.writeObject(this.scheduleTimeToEnvelope);
		output.writeObject(this.stdEntryClassCode);
		output.writeBoolean(this.useFileIdModifier);
		output.writeBoolean(this.useImmediateIdReceiver);
		output.writeBoolean(this.useImmediateIdSender);
		output.writeBoolean(this.useImmediateNameReceiver);
		output.writeBoolean(this.useImmediateNameSender);
		output.writeBoolean(this.useReferenceCode);
		output.writeBoolean(this.useTriggerMessage);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = AgreementStandard.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"acceptGroups", "batchRejectionRule", "companyEntryDescription", "companyName", "customRejectionTypes", "envelopeTimeout", "fileIdModifier", "fileRejectionRule", "formatCode", "groupTimeout", "groupTimeoutAction", "maxNumbDocs", "originatingDFIId", "priorityCode", "referenceCode", "scheduleTimeToEnvelope", "stdEntryClassCode", "useFileIdModifier", "useImmediateIdReceiver", "useImmediateIdSender", "useImmediateNameReceiver", "useImmediateNameSender", "useReferenceCode", "useTriggerMessage"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class agreementStandardClass;
	static Class nachaAgreementClass;

	static
	{
		pcFieldTypes = new Class[] {Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Integer.TYPE, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
		PCRegistry.register(nachaAgreementClass != null ? nachaAgreementClass : (nachaAgreementClass = classForName("com.elronor.collaboration.agreements.NachaAgreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				agreementStandardClass != null ? agreementStandardClass : (agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")), "NachaAgreement", new NachaAgreement());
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
		this.batchRejectionRule = null;
		this.companyEntryDescription = null;
		this.companyName = null;
		this.customRejectionTypes = null;
		this.envelopeTimeout = null;
		this.fileIdModifier = null;
		this.fileRejectionRule = null;
		this.formatCode = null;
		this.groupTimeout = null;
		this.groupTimeoutAction = null;
		this.maxNumbDocs = 0;
		this.originatingDFIId = null;
		this.priorityCode = null;
		this.referenceCode = null;
		this.scheduleTimeToEnvelope = null;
		this.stdEntryClassCode = null;
		this.useFileIdModifier = false;
		this.useImmediateIdReceiver = false;
		this.useImmediateIdSender = false;
		this.useImmediateNameReceiver = false;
		this.useImmediateNameSender = false;
		this.useReferenceCode = false;
		this.useTriggerMessage = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		NachaAgreement obj = new NachaAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		NachaAgreement obj = new NachaAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
