package com.elronor.collaboration.agreements;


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
 * Holds the functional group (grouping) settings of a EDIFACT agreement.
 */
@Entity
@Table(name = "EdifactGroupingAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdifactGroupingAgreement extends GroupingAgreement implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "EDIFACT";

    @Column(name = "AppPassword")
    private String appPassword;

    @Column(name = "AppRecipientId")
    private String appRecipientId;

    @Column(name = "AppSendersId")
    private String appSendersId;

    @Column(name = "FunctionalGroupId")
    private String functionalGroupId;

    @Column(name = "RecipientIdCodeQualifier")
    private String recipientIdCodeQualifier;

    @Column(name = "ReferenceNumber")
    private String referenceNumber;

    @Column(name = "SenderIdCodeQualifier")
    private String senderIdCodeQualifier;

    @Column(name = "UseAppPassword")
    private Boolean useAppPassword;

    @Column(name = "UseAppRecipientId")
    private Boolean useAppRecipientId;

    @Column(name = "UseAppSendersId")
    private Boolean useAppSendersId;

    @Column(name = "UseFunctionalGroupId")
    private Boolean useFunctionalGroupId;

    @Column(name = "UseRecipientIdCodeQualifier")
    private Boolean useRecipientIdCodeQualifier;

    @Column(name = "UseReferenceNumber")
    private boolean useReferenceNumber;

    @Column(name = "UseSenderIdCodeQualifier")
    private Boolean useSenderIdCodeQualifier;

    public EdifactGroupingAgreement() {
        super();
    }

    /**
     * Creates a grouping agreement of the given name and type (Inbound or Outbound).
     */
    public EdifactGroupingAgreement(final String name, final String type) {
        super(name, STANDARD, type);
    }

    public String getAppPassword() {
        return pcGetappPassword(this);
    }

    public void setAppPassword(final String appPassword) {
        pcSetappPassword(this, appPassword);
    }

    public String getAppRecipientId() {
        return pcGetappRecipientId(this);
    }

    public void setAppRecipientId(final String appRecipientId) {
        pcSetappRecipientId(this, appRecipientId);
    }

    public String getAppSendersId() {
        return pcGetappSendersId(this);
    }

    public void setAppSendersId(final String appSendersId) {
        pcSetappSendersId(this, appSendersId);
    }

    public String getFunctionalGroupId() {
        return pcGetfunctionalGroupId(this);
    }

    public void setFunctionalGroupId(final String functionalGroupId) {
        pcSetfunctionalGroupId(this, functionalGroupId);
    }

    public String getRecipientIdCodeQualifier() {
        return pcGetrecipientIdCodeQualifier(this);
    }

    public void setRecipientIdCodeQualifier(final String recipientIdCodeQualifier) {
        pcSetrecipientIdCodeQualifier(this, recipientIdCodeQualifier);
    }

    public String getReferenceNumber() {
        return pcGetreferenceNumber(this);
    }

    public void setReferenceNumber(final String referenceNumber) {
        pcSetreferenceNumber(this, referenceNumber);
    }

    public String getSenderIdCodeQualifier() {
        return pcGetsenderIdCodeQualifier(this);
    }

    public void setSenderIdCodeQualifier(final String senderIdCodeQualifier) {
        pcSetsenderIdCodeQualifier(this, senderIdCodeQualifier);
    }

    public Boolean isUseAppPassword() {
        return pcGetuseAppPassword(this);
    }

    public void setUseAppPassword(final Boolean useAppPassword) {
        pcSetuseAppPassword(this, useAppPassword);
    }

    public Boolean isUseAppRecipientId() {
        return pcGetuseAppRecipientId(this);
    }

    public void setUseAppRecipientId(final Boolean useAppRecipientId) {
        pcSetuseAppRecipientId(this, useAppRecipientId);
    }

    public Boolean isUseAppSendersId() {
        return pcGetuseAppSendersId(this);
    }

    public void setUseAppSendersId(final Boolean useAppSendersId) {
        pcSetuseAppSendersId(this, useAppSendersId);
    }

    public Boolean isUseFunctionalGroupId() {
        return pcGetuseFunctionalGroupId(this);
    }

    public void setUseFunctionalGroupId(final Boolean useFunctionalGroupId) {
        pcSetuseFunctionalGroupId(this, useFunctionalGroupId);
    }

    public Boolean isUseRecipientIdCodeQualifier() {
        return pcGetuseRecipientIdCodeQualifier(this);
    }

    public void setUseRecipientIdCodeQualifier(final Boolean useRecipientIdCodeQualifier) {
        pcSetuseRecipientIdCodeQualifier(this, useRecipientIdCodeQualifier);
    }

    public boolean isUseReferenceNumber() {
        return pcGetuseReferenceNumber(this);
    }

    public void setUseReferenceNumber(final boolean useReferenceNumber) {
        pcSetuseReferenceNumber(this, useReferenceNumber);
    }

    public Boolean isUseSenderIdCodeQualifier() {
        return pcGetuseSenderIdCodeQualifier(this);
    }

    public void setUseSenderIdCodeQualifier(final Boolean useSenderIdCodeQualifier) {
        pcSetuseSenderIdCodeQualifier(this, useSenderIdCodeQualifier);
    }

    public Object copy() {
        final EdifactGroupingAgreement copy = new EdifactGroupingAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final EdifactGroupingAgreement t = (EdifactGroupingAgreement) target;
        pcSetappPassword(t, pcGetappPassword(this));
        pcSetappRecipientId(t, pcGetappRecipientId(this));
        pcSetappSendersId(t, pcGetappSendersId(this));
        pcSetfunctionalGroupId(t, pcGetfunctionalGroupId(this));
        pcSetrecipientIdCodeQualifier(t, pcGetrecipientIdCodeQualifier(this));
        pcSetreferenceNumber(t, pcGetreferenceNumber(this));
        pcSetsenderIdCodeQualifier(t, pcGetsenderIdCodeQualifier(this));
        pcSetuseAppPassword(t, pcGetuseAppPassword(this));
        pcSetuseAppRecipientId(t, pcGetuseAppRecipientId(this));
        pcSetuseAppSendersId(t, pcGetuseAppSendersId(this));
        pcSetuseFunctionalGroupId(t, pcGetuseFunctionalGroupId(this));
        pcSetuseRecipientIdCodeQualifier(t, pcGetuseRecipientIdCodeQualifier(this));
        pcSetuseReferenceNumber(t, pcGetuseReferenceNumber(this));
        pcSetuseSenderIdCodeQualifier(t, pcGetuseSenderIdCodeQualifier(this));
    }

    /**
     * Hash of all identification and enveloping settings of this grouping agreement.
     */
    public int getGroupingIdHashCode() {
        return new HashCodeBuilder()
                .append(pcGetappPassword(this))
                .append(pcGetappRecipientId(this))
                .append(pcGetappSendersId(this))
                .append(pcGetfunctionalGroupId(this))
                .append(pcGetrecipientIdCodeQualifier(this))
                .append(pcGetreferenceNumber(this))
                .append(pcGetsenderIdCodeQualifier(this))
                .append(pcGetuseAppPassword(this))
                .append(pcGetuseAppRecipientId(this))
                .append(pcGetuseAppSendersId(this))
                .append(pcGetuseFunctionalGroupId(this))
                .append(pcGetuseRecipientIdCodeQualifier(this))
                .append(pcGetuseReferenceNumber(this))
                .append(pcGetuseSenderIdCodeQualifier(this))
                .toHashCode();
    }

	protected static int pcGetManagedFieldCount()
	{
		return 14 + GroupingAgreement.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - EdifactGroupingAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.appPassword = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.appRecipientId = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.appSendersId = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.functionalGroupId = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.recipientIdCodeQualifier = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.referenceNumber = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.senderIdCodeQualifier = pcStateManager.replaceStringField(this, index);
				return;
			case 7:
				this.useAppPassword = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 8:
				this.useAppRecipientId = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 9:
				this.useAppSendersId = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 10:
				this.useFunctionalGroupId = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 11:
				this.useRecipientIdCodeQualifier = (Boolean) pcStateManager.replaceObjectField(this, index);
				return;
			case 12:
				this.useReferenceNumber = pcStateManager.replaceBooleanField(this, index);
				return;
			case 13:
				this.useSenderIdCodeQualifier = (Boolean) pcStateManager.replaceObjectField(this, index);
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
		int i = index - EdifactGroupingAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.appPassword);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.appRecipientId);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.appSendersId);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.functionalGroupId);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.recipientIdCodeQualifier);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.referenceNumber);
				return;
			case 6:
				this.pcStateManager.providedStringField(this, index, this.senderIdCodeQualifier);
				return;
			case 7:
				this.pcStateManager.providedObjectField(this, index, this.useAppPassword);
				return;
			case 8:
				this.pcStateManager.providedObjectField(this, index, this.useAppRecipientId);
				return;
			case 9:
				this.pcStateManager.providedObjectField(this, index, this.useAppSendersId);
				return;
			case 10:
				this.pcStateManager.providedObjectField(this, index, this.useFunctionalGroupId);
				return;
			case 11:
				this.pcStateManager.providedObjectField(this, index, this.useRecipientIdCodeQualifier);
				return;
			case 12:
				this.pcStateManager.providedBooleanField(this, index, this.useReferenceNumber);
				return;
			case 13:
				this.pcStateManager.providedObjectField(this, index, this.useSenderIdCodeQualifier);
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

	protected void pcCopyField(EdifactGroupingAgreement source, int index)
	{
		int i = index - EdifactGroupingAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.appPassword = source.appPassword;
				return;
			case 1:
				this.appRecipientId = source.appRecipientId;
				return;
			case 2:
				this.appSendersId = source.appSendersId;
				return;
			case 3:
				this.functionalGroupId = source.functionalGroupId;
				return;
			case 4:
				this.recipientIdCodeQualifier = source.recipientIdCodeQualifier;
				return;
			case 5:
				this.referenceNumber = source.referenceNumber;
				return;
			case 6:
				this.senderIdCodeQualifier = source.senderIdCodeQualifier;
				return;
			case 7:
				this.useAppPassword = source.useAppPassword;
				return;
			case 8:
				this.useAppRecipientId = source.useAppRecipientId;
				return;
			case 9:
				this.useAppSendersId = source.useAppSendersId;
				return;
			case 10:
				this.useFunctionalGroupId = source.useFunctionalGroupId;
				return;
			case 11:
				this.useRecipientIdCodeQualifier = source.useRecipientIdCodeQualifier;
				return;
			case 12:
				this.useReferenceNumber = source.useReferenceNumber;
				return;
			case 13:
				this.useSenderIdCodeQualifier = source.useSenderIdCodeQualifier;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		EdifactGroupingAgreement source = (EdifactGroupingAgreement) other;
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

	protected static final String pcGetappPassword(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appPassword;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 0);
		return obj.appPassword;
	}

	protected static final void pcSetappPassword(EdifactGroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appPassword = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 0, obj.appPassword, value, 0);
	}

	protected static final String pcGetappRecipientId(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appRecipientId;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 1);
		return obj.appRecipientId;
	}

	protected static final void pcSetappRecipientId(EdifactGroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appRecipientId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 1, obj.appRecipientId, value, 0);
	}

	protected static final String pcGetappSendersId(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.appSendersId;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 2);
		return obj.appSendersId;
	}

	protected static final void pcSetappSendersId(EdifactGroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.appSendersId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 2, obj.appSendersId, value, 0);
	}

	protected static final String pcGetfunctionalGroupId(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.functionalGroupId;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 3);
		return obj.functionalGroupId;
	}

	protected static final void pcSetfunctionalGroupId(EdifactGroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.functionalGroupId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 3, obj.functionalGroupId, value, 0);
	}

	protected static final String pcGetrecipientIdCodeQualifier(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.recipientIdCodeQualifier;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 4);
		return obj.recipientIdCodeQualifier;
	}

	protected static final void pcSetrecipientIdCodeQualifier(EdifactGroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.recipientIdCodeQualifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 4, obj.recipientIdCodeQualifier, value, 0);
	}

	protected static final String pcGetreferenceNumber(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.referenceNumber;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 5);
		return obj.referenceNumber;
	}

	protected static final void pcSetreferenceNumber(EdifactGroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.referenceNumber = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 5, obj.referenceNumber, value, 0);
	}

	protected static final String pcGetsenderIdCodeQualifier(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.senderIdCodeQualifier;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 6);
		return obj.senderIdCodeQualifier;
	}

	protected static final void pcSetsenderIdCodeQualifier(EdifactGroupingAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.senderIdCodeQualifier = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 6, obj.senderIdCodeQualifier, value, 0);
	}

	protected static final Boolean pcGetuseAppPassword(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppPassword;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 7);
		return obj.useAppPassword;
	}

	protected static final void pcSetuseAppPassword(EdifactGroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppPassword = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 7, obj.useAppPassword, value, 0);
	}

	protected static final Boolean pcGetuseAppRecipientId(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppRecipientId;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 8);
		return obj.useAppRecipientId;
	}

	protected static final void pcSetuseAppRecipientId(EdifactGroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppRecipientId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 8, obj.useAppRecipientId, value, 0);
	}

	protected static final Boolean pcGetuseAppSendersId(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useAppSendersId;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 9);
		return obj.useAppSendersId;
	}

	protected static final void pcSetuseAppSendersId(EdifactGroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useAppSendersId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 9, obj.useAppSendersId, value, 0);
	}

	protected static final Boolean pcGetuseFunctionalGroupId(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useFunctionalGroupId;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 10);
		return obj.useFunctionalGroupId;
	}

	protected static final void pcSetuseFunctionalGroupId(EdifactGroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useFunctionalGroupId = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 10, obj.useFunctionalGroupId, value, 0);
	}

	protected static final Boolean pcGetuseRecipientIdCodeQualifier(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useRecipientIdCodeQualifier;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 11);
		return obj.useRecipientIdCodeQualifier;
	}

	protected static final void pcSetuseRecipientIdCodeQualifier(EdifactGroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useRecipientIdCodeQualifier = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 11, obj.useRecipientIdCodeQualifier, value, 0);
	}

	protected static final boolean pcGetuseReferenceNumber(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useReferenceNumber;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 12);
		return obj.useReferenceNumber;
	}

	protected static final void pcSetuseReferenceNumber(EdifactGroupingAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useReferenceNumber = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 12, obj.useReferenceNumber, value, 0);
	}

	protected static final Boolean pcGetuseSenderIdCodeQualifier(EdifactGroupingAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useSenderIdCodeQualifier;
		}
		obj.pcStateManager.accessingField(EdifactGroupingAgreement.pcInheritedFieldCount + 13);
		return obj.useSenderIdCodeQualifier;
	}

	protected static final void pcSetuseSenderIdCodeQualifier(EdifactGroupingAgreement obj, Boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useSenderIdCodeQualifier = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, EdifactGroupingAgreement.pcInheritedFieldCount + 13, obj.useSenderIdCodeQualifier, value, 0);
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
		this.appPassword = (String) input.readObject();
		this.appRecipientId = (String) input.readObject();
		this.appSendersId = (String) input.readObject();
		this.functionalGroupId = (String) input.readObject();
		this.recipientIdCodeQualifier = (String) input.readObject();
		this.referenceNumber = (String) input.readObject();
		this.senderIdCodeQualifier = (String) input.readObject();
		this.useAppPassword = (Boolean) input.readObject();
		this.useAppRecipientId = (Boolean) input.readObject();
		this.useAppSendersId = (Boolean) input.readObject();
		this.useFunctionalGroupId = (Boolean) input.readObject();
		this.useRecipientIdCodeQualifier = (Boolean) input.readObject();
		this.useReferenceNumber = input.readBoolean();
		this.useSenderIdCodeQualifier = (Boolean) input.readObject();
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
		output.writeObject(this.appPassword);
		output.writeObject(this.appRecipientId);
		output.writeObject(this.appSendersId);
		output.writeObject(this.functionalGroupId);
		output.writeObject(this.recipientIdCodeQualifier);
		output.writeObject(this.referenceNumber);
		output.writeObject(this.senderIdCodeQualifier);
		output.writeObject(this.useAppPassword);
		output.writeObject(this.useAppRecipientId);
		output.writeObject(this.useAppSendersId);
		output.writeObject(this.useFunctionalGroupId);
		output.writeObject(this.useRecipientIdCodeQualifier);
		output.writeBoolean(this.useReferenceNumber);
		output.writeObject(this.useSenderIdCodeQualifier);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = GroupingAgreement.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"appPassword", "appRecipientId", "appSendersId", "functionalGroupId", "recipientIdCodeQualifier", "referenceNumber", "senderIdCodeQualifier", "useAppPassword", "useAppRecipientId", "useAppSendersId", "useFunctionalGroupId", "useRecipientIdCodeQualifier", "useReferenceNumber", "useSenderIdCodeQualifier"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class groupingAgreementClass;
	static Class edifactGroupingAgreementClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.TYPE, Boolean.class};
		PCRegistry.register(edifactGroupingAgreementClass != null ? edifactGroupingAgreementClass : (edifactGroupingAgreementClass = classForName("com.elronor.collaboration.agreements.EdifactGroupingAgreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				groupingAgreementClass != null ? groupingAgreementClass : (groupingAgreementClass = classForName("com.elronor.collaboration.agreements.GroupingAgreement")), "EdifactGroupingAgreement", new EdifactGroupingAgreement());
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
		this.appPassword = null;
		this.appRecipientId = null;
		this.appSendersId = null;
		this.functionalGroupId = null;
		this.recipientIdCodeQualifier = null;
		this.referenceNumber = null;
		this.senderIdCodeQualifier = null;
		this.useAppPassword = null;
		this.useAppRecipientId = null;
		this.useAppSendersId = null;
		this.useFunctionalGroupId = null;
		this.useRecipientIdCodeQualifier = null;
		this.useReferenceNumber = false;
		this.useSenderIdCodeQualifier = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		EdifactGroupingAgreement obj = new EdifactGroupingAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		EdifactGroupingAgreement obj = new EdifactGroupingAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
