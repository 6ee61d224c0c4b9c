package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingids.MessagingId;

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
 * Holds the functional group (grouping) settings of a X12 agreement.
 */
@Entity
@Table(name = "X12GroupingAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X12GroupingAgreement extends GroupingAgreement implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "X12";

    @Column(name = "CustomReceiverApplicationId")
    private String customReceiverApplicationId;

    @Column(name = "CustomSenderApplicationId")
    private String customSenderApplicationId;

    @Column(name = "FunctionalGroupId")
    private String functionalGroupId;

    @Column(name = "FunctionalGroupTimeFormat")
    private String functionalGroupTimeFormat;

    @Column(name = "GroupControlNumber")
    private String groupControlNumber;

    @Column(name = "IdentifierCode")
    private String identifierCode;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "ReceiverMessagingIdOID")
    private MessagingId receiverMessagingId;

    @Column(name = "ResponsibleAgencyCode")
    private String responsibleAgencyCode;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "SenderMessagingIdOID")
    private MessagingId senderMessagingId;

    @Column(name = "UseAppReceiverCode")
    private Boolean useAppReceiverCode;

    @Column(name = "UseAppSenderCode")
    private Boolean useAppSenderCode;

    @Column(name = "UseFunctionalGroupId")
    private Boolean useFunctionalGroupId;

    @Column(name = "UseFunctionalGroupTimeFormat")
    private Boolean useFunctionalGroupTimeFormat;

    @Column(name = "UseGroupControlNumber")
    private Boolean useGroupControlNumber;

    @Column(name = "UseIdentifierCode")
    private Boolean useIdentifierCode;

    @Column(name = "UseReceiverApplicationId")
    private boolean useReceiverApplicationId;

    @Column(name = "UseResponsibleAgencyCode")
    private Boolean useResponsibleAgencyCode;

    @Column(name = "UseSenderApplicationId")
    private boolean useSenderApplicationId;

    public X12GroupingAgreement() {
        super();
    }

    /**
     * Creates a grouping agreement of the given name and type (Inbound or Outbound).
     */
    public X12GroupingAgreement(final String name, final String type) {
        super(name, STANDARD, type);
    }

    public String getCustomReceiverApplicationId() {
        return pcGetcustomReceiverApplicationId(this);
    }

    public void setCustomReceiverApplicationId(final String customReceiverApplicationId) {
        pcSetcustomReceiverApplicationId(this, customReceiverApplicationId);
    }

    public String getCustomSenderApplicationId() {
        return pcGetcustomSenderApplicationId(this);
    }

    public void setCustomSenderApplicationId(final String customSenderApplicationId) {
        pcSetcustomSenderApplicationId(this, customSenderApplicationId);
    }

    public String getFunctionalGroupId() {
        return pcGetfunctionalGroupId(this);
    }

    public void setFunctionalGroupId(final String functionalGroupId) {
        pcSetfunctionalGroupId(this, functionalGroupId);
    }

    public String getFunctionalGroupTimeFormat() {
        return pcGetfunctionalGroupTimeFormat(this);
    }

    public void setFunctionalGroupTimeFormat(final String functionalGroupTimeFormat) {
        pcSetfunctionalGroupTimeFormat(this, functionalGroupTimeFormat);
    }

    public String getGroupControlNumber() {
        return pcGetgroupControlNumber(this);
    }

    public void setGroupControlNumber(final String groupControlNumber) {
        pcSetgroupControlNumber(this, groupControlNumber);
    }

    public String getIdentifierCode() {
        return pcGetidentifierCode(this);
    }

    public void setIdentifierCode(final String identifierCode) {
        pcSetidentifierCode(this, identifierCode);
    }

    public MessagingId getReceiverMessagingId() {
        return pcGetreceiverMessagingId(this);
    }

    public void setReceiverMessagingId(final MessagingId receiverMessagingId) {
        pcSetreceiverMessagingId(this, receiverMessagingId);
    }

    public String getResponsibleAgencyCode() {
        return pcGetresponsibleAgencyCode(this);
    }

    public void setResponsibleAgencyCode(final String responsibleAgencyCode) {
        pcSetresponsibleAgencyCode(this, responsibleAgencyCode);
    }

    public MessagingId getSenderMessagingId() {
        return pcGetsenderMessagingId(this);
    }

    public void setSenderMessagingId(final MessagingId senderMessagingId) {
        pcSetsenderMessagingId(this, senderMessagingId);
    }

    public Boolean isUseAppReceiverCode() {
        return pcGetuseAppReceiverCode(this);
    }

    public void setUseAppReceiverCode(final Boolean useAppReceiverCode) {
        pcSetuseAppReceiverCode(this, useAppReceiverCode);
    }

    public Boolean isUseAppSenderCode() {
        return pcGetuseAppSenderCode(this);
    }

    public void setUseAppSenderCode(final Boolean useAppSenderCode) {
        pcSetuseAppSenderCode(this, useAppSenderCode);
    }

    public Boolean isUseFunctionalGroupId() {
        return pcGetuseFunctionalGroupId(this);
    }

    public void setUseFunctionalGroupId(final Boolean useFunctionalGroupId) {
        pcSetuseFunctionalGroupId(this, useFunctionalGroupId);
    }

    public Boolean isUseFunctionalGroupTimeFormat() {
        return pcGetuseFunctionalGroupTimeFormat(this);
    }

    public void setUseFunctionalGroupTimeFormat(final Boolean useFunctionalGroupTimeFormat) {
        pcSetuseFunctionalGroupTimeFormat(this, useFunctionalGroupTimeFormat);
    }

    public Boolean isUseGroupControlNumber() {
        return pcGetuseGroupControlNumber(this);
    }

    public void setUseGroupControlNumber(final Boolean useGroupControlNumber) {
        pcSetuseGroupControlNumber(this, useGroupControlNumber);
    }

    public Boolean isUseIdentifierCode() {
        return pcGetuseIdentifierCode(this);
    }

    public void setUseIdentifierCode(final Boolean useIdentifierCode) {
        pcSetuseIdentifierCode(this, useIdentifierCode);
    }

    public boolean isUseReceiverApplicationId() {
        return pcGetuseReceiverApplicationId(this);
    }

    public void setUseReceiverApplicationId(final boolean useReceiverApplicationId) {
        pcSetuseReceiverApplicationId(this, useReceiverApplicationId);
    }

    public Boolean isUseResponsibleAgencyCode() {
        return pcGetuseResponsibleAgencyCode(this);
    }

    public void setUseResponsibleAgencyCode(final Boolean useResponsibleAgencyCode) {
        pcSetuseResponsibleAgencyCode(this, useResponsibleAgencyCode);
    }

    public boolean isUseSenderApplicationId() {
        return pcGetuseSenderApplicationId(this);
    }

    public void setUseSenderApplicationId(final boolean useSenderApplicationId) {
        pcSetuseSenderApplicationId(this, useSenderApplicationId);
    }

    public Object copy() {
        final X12GroupingAgreement copy = new X12GroupingAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final X12GroupingAgreement t = (X12GroupingAgreement) target;
        pcSetcustomReceiverApplicationId(t, pcGetcustomReceiverApplicationId(this));
        pcSetcustomSenderApplicationId(t, pcGetcustomSenderApplicationId(this));
        pcSetfunctionalGroupId(t, pcGetfunctionalGroupId(this));
        pcSetfunctionalGroupTimeFormat(t, pcGetfunctionalGroupTimeFormat(this));
        pcSetgroupControlNumber(t, pcGetgroupControlNumber(this));
        pcSetidentifierCode(t, pcGetidentifierCode(this));
        pcSetreceiverMessagingId(t, pcGetreceiverMessagingId(this));
        pcSetresponsibleAgencyCode(t, pcGetresponsibleAgencyCode(this));
        pcSetsenderMessagingId(t, pcGetsenderMessagingId(this));
        pcSetuseAppReceiverCode(t, pcGetuseAppReceiverCode(this));
        pcSetuseAppSenderCode(t, pcGetuseAppSenderCode(this));
        pcSetuseFunctionalGroupId(t, pcGetuseFunctionalGroupId(this));
        pcSetuseFunctionalGroupTimeFormat(t, pcGetuseFunctionalGroupTimeFormat(this));
        pcSetuseGroupControlNumber(t, pcGetuseGroupControlNumber(this));
        pcSetuseIdentifierCode(t, pcGetuseIdentifierCode(this));
        pcSetuseReceiverApplicationId(t, pcGetuseReceiverApplicationId(this));
        pcSetuseResponsibleAgencyCode(t, pcGetuseResponsibleAgencyCode(this));
        pcSetuseSenderApplicationId(t, pcGetuseSenderApplicationId(this));
    }

    /**
     * Hash of all identification and enveloping settings of this grouping agreement.
     */
    public int getGroupingIdHashCode() {
        return new HashCodeBuilder()
                .append(pcGetcustomReceiverApplicationId(this))
                .append(pcGetcustomSenderApplicationId(this))
                .append(pcGetfunctionalGroupId(this))
                .append(pcGetfunctionalGroupTimeFormat(this))
                .append(pcGetgroupControlNumber(this))
                .append(pcGetidentifierCode(this))
                .append(pcGetresponsibleAgencyCode(this))
                .append(pcGetuseAppReceiverCode(this))
                .append(pcGetuseAppSenderCode(this))
                .append(pcGetuseFunctionalGroupId(this))
                .append(pcGetuseFunctionalGroupTimeFormat(this))
                .append(pcGetuseGroupControlNumber(this))
                .append(pcGetuseIdentifierCode(this))
                .append(pcGetuseReceiverApplicationId(this))
                .append(pcGetuseResponsibleAgencyCode(this))
                .append(pcGetuseSenderApplicationId(this))
                .toHashCode();
    }

	protected static int pcGetManagedFieldCount()
	{
		return 18 + GroupingAgreement.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - X12GroupingAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.customReceiverApplicationId = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.customSenderApplicationId = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.functionalGroupId = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.functionalGroupTimeFormat = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.groupControlNumber = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.identifierCode = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.receiverMessagingId = (MessagingId) pcStateManager.replaceObjectField(this, index);
				return;
			case 7:
				this.responsibleAgencyCode = pcStateManager.replaceStringField(this, index);
				return;
			case 8:
				this.senderMessagingId = (MessagingId) pcStateManager.replaceObjectField(this, index);
				return;
			case 9:
				this.useAppReceiverCode = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 10:
				this.useAppSenderCode = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 11:
				this.useFunctionalGroupId = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 12:
				this.useFunctionalGroupTimeFormat = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 13:
				this.useGroupControlNumber = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 14:
				this.useIdentifierCode = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 15:
				this.useReceiverApplicationId = pcStateManager.replaceBooleanField(this, index);
				return;
			case 16:
				this.useResponsibleAgencyCode = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 17:
				this.useSenderApplicationId = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - X12GroupingAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.customReceiverApplicationId);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.customSenderApplicationId);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.functionalGroupId);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.functionalGroupTimeFormat);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.groupControlNumber);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.identifierCode);
				return;
			case 6:
				this.pcStateManager.providedObjectField(this, index, this.receiverMessagingId);
				return;
			case 7:
				this.pcStateManager.providedStringField(this, index, this.responsibleAgencyCode);
				return;
			case 8:
				this.pcStateManager.providedObjectField(this, index, this.senderMessagingId);
				return;
			case 9:
				this.pcStateManager.providedObjectField(this, index, this.useAppReceiverCode);
				return;
			case 10:
				this.pcStateManager.providedObjectField(this, index, this.useAppSenderCode);
				return;
			case 11:
				this.pcStateManager.providedObjectField(this, index, this.useFunctionalGroupId);
				return;
			case 12:
				this.pcStateManager.providedObjectField(this, index, this.useFunctionalGroupTimeFormat);
				return;
			case 13:
				this.pcStateManager.providedObjectField(this, index, this.useGroupControlNumber);
				return;
			case 14:
				this.pcStateManager.providedObjectField(this, index, this.useIdentifierCode);
				return;
			case 15:
				this.pcStateManager.providedBooleanField(this, index, this.useReceiverApplicationId);
				return;
			case 16:
				this.pcStateManager.providedObjectField(this, index, this.useResponsibleAgencyCode);
				return;
			case 17:
				this.pcStateManager.providedBooleanField(this, index, this.useSenderApplicationId);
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

	protected void pcCopyField(X12GroupingAgreement source, int index)
	{
		int i = index - X12GroupingAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.customReceiverApplicationId = source.customReceiverApplicationId;
				return;
			case 1:
				this.customSenderApplicationId = source.customSenderApplicationId;
				return;
			case 2:
				this.functionalGroupId = source.functionalGroupId;
				return;
			case 3:
				this.functionalGroupTimeFormat = source.functionalGroupTimeFormat;
				return;
			case 4:
				this.groupControlNumber = source.groupControlNumber;
				return;
			case 5:
				this.identifierCode = source.identifierCode;
				return;
			case 6:
				this.receiverMessagingId = source.receiverMessagingId;
				return;
			case 7:
				this.responsibleAgencyCode = source.responsibleAgencyCode;
				return;
			case 8:
				this.senderMessagingId = source.senderMessagingId;
				return;
			case 9:
				this.useAppReceiverCode = source.useAppReceiverCode;
				return;
			case 10:
				this.useAppSenderCode = source.useAppSenderCode;
				return;
			case 11:
				this.useFunctionalGroupId = source.useFunctionalGroupId;
				return;
			case 12:
				this.useFunctionalGroupTimeFormat = source.useFunctionalGroupTimeFormat;
				return;
			case 13:
				this.useGroupControlNumber = source.useGroupControlNumber;
				return;
			case 14:
				this.useIdentifierCode = source.useIdentifierCode;
				return;
			case 15:
				this.useReceiverApplicationId = source.useReceiverApplicationId;
				return;
			case 16:
				this.useResponsibleAgencyCode = source.useResponsibleAgencyCode;
				return;
			case 17:
				this.useSenderApplicationId = source.useSenderApplicationId;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		X12GroupingAgreement source = (X12GroupingAgreement) other;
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

	protected static final String pcGetcustomReceiverApplicationId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.customReceiverApplicationId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 0);
		return obj.customReceiverApplicationId;
	}

	protected static final void pcSetcustomReceiverApplicationId(X12GroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.customReceiverApplicationId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12GroupingAgreement.pcInheritedFieldCount + 0, obj.customReceiverApplicationId, value, 0);
	}

	protected static final String pcGetcustomSenderApplicationId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.customSenderApplicationId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 1);
		return obj.customSenderApplicationId;
	}

	protected static final void pcSetcustomSenderApplicationId(X12GroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.customSenderApplicationId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12GroupingAgreement.pcInheritedFieldCount + 1, obj.customSenderApplicationId, value, 0);
	}

	protected static final String pcGetfunctionalGroupId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.functionalGroupId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 2);
		return obj.functionalGroupId;
	}

	protected static final void pcSetfunctionalGroupId(X12GroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.functionalGroupId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12GroupingAgreement.pcInheritedFieldCount + 2, obj.functionalGroupId, value, 0);
	}

	protected static final String pcGetfunctionalGroupTimeFormat(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.functionalGroupTimeFormat;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 3);
		return obj.functionalGroupTimeFormat;
	}

	protected static final void pcSetfunctionalGroupTimeFormat(X12GroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.functionalGroupTimeFormat = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12GroupingAgreement.pcInheritedFieldCount + 3, obj.functionalGroupTimeFormat, value, 0);
	}

	protected static final String pcGetgroupControlNumber(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.groupControlNumber;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 4);
		return obj.groupControlNumber;
	}

	protected static final void pcSetgroupControlNumber(X12GroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.groupControlNumber = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12GroupingAgreement.pcInheritedFieldCount + 4, obj.groupControlNumber, value, 0);
	}

	protected static final String pcGetidentifierCode(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.identifierCode;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 5);
		return obj.identifierCode;
	}

	protected static final void pcSetidentifierCode(X12GroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.identifierCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12GroupingAgreement.pcInheritedFieldCount + 5, obj.identifierCode, value, 0);
	}

	protected static final MessagingId pcGetreceiverMessagingId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.receiverMessagingId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 6);
		return obj.receiverMessagingId;
	}

	protected static final void pcSetreceiverMessagingId(X12GroupingAgreement obj, MessagingId value)
	{
		if (obj.pcStateManager == null)
		{
			obj.receiverMessagingId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 6, obj.receiverMessagingId, value, 0);
	}

	protected static final String pcGetresponsibleAgencyCode(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.responsibleAgencyCode;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 7);
		return obj.responsibleAgencyCode;
	}

	protected static final void pcSetresponsibleAgencyCode(X12GroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.responsibleAgencyCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X12GroupingAgreement.pcInheritedFieldCount + 7, obj.responsibleAgencyCode, value, 0);
	}

	protected static final MessagingId pcGetsenderMessagingId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.senderMessagingId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 8);
		return obj.senderMessagingId;
	}

	protected static final void pcSetsenderMessagingId(X12GroupingAgreement obj, MessagingId value)
	{
		if (obj.pcStateManager == null)
		{
			obj.senderMessagingId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 8, obj.senderMessagingId, value, 0);
	}

	protected static final Boolean pcGetuseAppReceiverCode(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppReceiverCode;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 9);
		return obj.useAppReceiverCode;
	}

	protected static final void pcSetuseAppReceiverCode(X12GroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppReceiverCode = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 9, obj.useAppReceiverCode, value, 0);
	}

	protected static final Boolean pcGetuseAppSenderCode(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppSenderCode;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 10);
		return obj.useAppSenderCode;
	}

	protected static final void pcSetuseAppSenderCode(X12GroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppSenderCode = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 10, obj.useAppSenderCode, value, 0);
	}

	protected static final Boolean pcGetuseFunctionalGroupId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFunctionalGroupId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 11);
		return obj.useFunctionalGroupId;
	}

	protected static final void pcSetuseFunctionalGroupId(X12GroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFunctionalGroupId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 11, obj.useFunctionalGroupId, value, 0);
	}

	protected static final Boolean pcGetuseFunctionalGroupTimeFormat(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFunctionalGroupTimeFormat;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 12);
		return obj.useFunctionalGroupTimeFormat;
	}

	protected static final void pcSetuseFunctionalGroupTimeFormat(X12GroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFunctionalGroupTimeFormat = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 12, obj.useFunctionalGroupTimeFormat, value, 0);
	}

	protected static final Boolean pcGetuseGroupControlNumber(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useGroupControlNumber;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 13);
		return obj.useGroupControlNumber;
	}

	protected static final void pcSetuseGroupControlNumber(X12GroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useGroupControlNumber = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 13, obj.useGroupControlNumber, value, 0);
	}

	protected static final Boolean pcGetuseIdentifierCode(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useIdentifierCode;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 14);
		return obj.useIdentifierCode;
	}

	protected static final void pcSetuseIdentifierCode(X12GroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useIdentifierCode = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 14, obj.useIdentifierCode, value, 0);
	}

	protected static final boolean pcGetuseReceiverApplicationId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useReceiverApplicationId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 15);
		return obj.useReceiverApplicationId;
	}

	protected static final void pcSetuseReceiverApplicationId(X12GroupingAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useReceiverApplicationId = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12GroupingAgreement.pcInheritedFieldCount + 15, obj.useReceiverApplicationId, value, 0);
	}

	protected static final Boolean pcGetuseResponsibleAgencyCode(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useResponsibleAgencyCode;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 16);
		return obj.useResponsibleAgencyCode;
	}

	protected static final void pcSetuseResponsibleAgencyCode(X12GroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useResponsibleAgencyCode = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, X12GroupingAgreement.pcInheritedFieldCount + 16, obj.useResponsibleAgencyCode, value, 0);
	}

	protected static final boolean pcGetuseSenderApplicationId(X12GroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useSenderApplicationId;
		}
		obj.pcStateManager.accessingField(X12GroupingAgreement.pcInheritedFieldCount + 17);
		return obj.useSenderApplicationId;
	}

	protected static final void pcSetuseSenderApplicationId(X12GroupingAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useSenderApplicationId = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X12GroupingAgreement.pcInheritedFieldCount + 17, obj.useSenderApplicationId, value, 0);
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
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.name = (String) input.readObject();
		this.owningAgreementStandard = (AgreementStandard) input.readObject();
		this.sequence = input.readInt();
		this.standard = (String) input.readObject();
		this.type = (String) input.readObject();
		this.customReceiverApplicationId = (String) input.readObject();
		this.customSenderApplicationId = (String) input.readObject();
		this.functionalGroupId = (String) input.readObject();
		this.functionalGroupTimeFormat = (String) input.readObject();
		this.groupControlNumber = (String) input.readObject();
		this.identifierCode = (String) input.readObject();
		this.receiverMessagingId = (MessagingId) input.readObject();
		this.responsibleAgencyCode = (String) input.readObject();
		this.senderMessagingId = (MessagingId) input.readObject();
		this.useAppReceiverCode = (Boolean) input.readObject();
		this.useAppSenderCode = (Boolean) input.readObject();
		this.useFunctionalGroupId = (Boolean) input.readObject();
		this.useFunctionalGroupTimeFormat = (Boolean) input.readObject();
		this.useGroupControlNumber = (Boolean) input.readObject();
		this.useIdentifierCode = (Boolean) input.readObject();
		this.useReceiverApplicationId = input.readBoolean();
		this.useResponsibleAgencyCode = (Boolean) input.readObject();
		this.useSenderApplicationId = input.readBoolean();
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
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.name);
		output.writeObject(this.owningAgreementStandard);
		output.writeInt(this.sequence);
		output.writeObject(this.standard);
		output.writeObject(this.type);
		output.writeObject(this.customReceiverApplicationId);
		output.writeObject(this.customSenderApplicationId);
		output.writeObject(this.functionalGroupId);
		output.writeObject(this.functionalGroupTimeFormat);
		output.writeObject(this.groupControlNumber);
		output.writeObject(this.identifierCode);
		output.writeObject(this.receiverMessagingId);
		output.writeObject(this.responsibleAgencyCode);
		output.writeObject(this.senderMessagingId);
		output.writeObject(this.useAppReceiverCode);
		output.writeObject(this.useAppSenderCode);
		output.writeObject(this.useFunctionalGroupId);
		output.writeObject(this.useFunctionalGroupTimeFormat);
		output.writeObject(this.useGroupControlNumber);
		output.writeObject(this.useIdentifierCode);
		output.writeBoolean(this.useReceiverApplicationId);
		output.writeObject(this.useResponsibleAgencyCode);
		output.writeBoolean(this.useSenderApplicationId);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = GroupingAgreement.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"customReceiverApplicationId", "customSenderApplicationId", "functionalGroupId", "functionalGroupTimeFormat", "groupControlNumber", "identifierCode", "receiverMessagingId", "responsibleAgencyCode", "senderMessagingId", "useAppReceiverCode", "useAppSenderCode", "useFunctionalGroupId", "useFunctionalGroupTimeFormat", "useGroupControlNumber", "useIdentifierCode", "useReceiverApplicationId", "useResponsibleAgencyCode", "useSenderApplicationId"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 21, 26, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class groupingAgreementClass;
	static Class x12GroupingAgreementClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, MessagingId.class, String.class, MessagingId.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.TYPE, Boolean.class, Boolean.TYPE};
		PCRegistry.register(x12GroupingAgreementClass != null ? x12GroupingAgreementClass : (x12GroupingAgreementClass = classForName("com.elronor.collaboration.agreements.X12GroupingAgreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				groupingAgreementClass != null ? groupingAgreementClass : (groupingAgreementClass = classForName("com.elronor.collaboration.agreements.GroupingAgreement")), "X12GroupingAgreement", new X12GroupingAgreement());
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
		this.customReceiverApplicationId = null;
		this.customSenderApplicationId = null;
		this.functionalGroupId = null;
		this.functionalGroupTimeFormat = null;
		this.groupControlNumber = null;
		this.identifierCode = null;
		this.receiverMessagingId = null;
		this.responsibleAgencyCode = null;
		this.senderMessagingId = null;
		this.useAppReceiverCode = null;
		this.useAppSenderCode = null;
		this.useFunctionalGroupId = null;
		this.useFunctionalGroupTimeFormat = null;
		this.useGroupControlNumber = null;
		this.useIdentifierCode = null;
		this.useReceiverApplicationId = false;
		this.useResponsibleAgencyCode = null;
		this.useSenderApplicationId = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		X12GroupingAgreement obj = new X12GroupingAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		X12GroupingAgreement obj = new X12GroupingAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
