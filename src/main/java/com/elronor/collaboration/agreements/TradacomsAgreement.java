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
 * Holds the TRADACOMS standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "TradacomsAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class TradacomsAgreement extends AgreementStandard implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "TRADACOMS";

    @Column(name = "ApplicationRef")
    private String applicationRef;

    @Column(name = "SenderTransmissionRef")
    private String senderTransmissionRef;

    @Column(name = "SyntaxRuleId")
    private String syntaxRuleId;

    @Column(name = "SyntaxRuleVersion")
    private String syntaxRuleVersion;

    @Column(name = "TransmissionPriorityCode")
    private String transmissionPriorityCode;

    @Column(name = "TransmissionRef")
    private String transmissionRef;

    @Column(name = "UseTransmissionCodeReceiver")
    private boolean useTransmissionCodeReceiver;

    @Column(name = "UseTransmissionCodeSender")
    private boolean useTransmissionCodeSender;

    @Column(name = "UseTransmissionNameReceiver")
    private boolean useTransmissionNameReceiver;

    @Column(name = "UseTransmissionNameSender")
    private boolean useTransmissionNameSender;

    public TradacomsAgreement() {
        super();
    }

    /**
     * Creates the TRADACOMS settings of the given agreement.
     */
    public TradacomsAgreement(final Agreement agreement) {
        super(agreement);
    }

    public String getApplicationRef() {
        return pcGetapplicationRef(this);
    }

    public void setApplicationRef(final String applicationRef) {
        pcSetapplicationRef(this, applicationRef);
    }

    public String getSenderTransmissionRef() {
        return pcGetsenderTransmissionRef(this);
    }

    public void setSenderTransmissionRef(final String senderTransmissionRef) {
        pcSetsenderTransmissionRef(this, senderTransmissionRef);
    }

    public String getSyntaxRuleId() {
        return pcGetsyntaxRuleId(this);
    }

    public void setSyntaxRuleId(final String syntaxRuleId) {
        pcSetsyntaxRuleId(this, syntaxRuleId);
    }

    public String getSyntaxRuleVersion() {
        return pcGetsyntaxRuleVersion(this);
    }

    public void setSyntaxRuleVersion(final String syntaxRuleVersion) {
        pcSetsyntaxRuleVersion(this, syntaxRuleVersion);
    }

    public String getTransmissionPriorityCode() {
        return pcGettransmissionPriorityCode(this);
    }

    public void setTransmissionPriorityCode(final String transmissionPriorityCode) {
        pcSettransmissionPriorityCode(this, transmissionPriorityCode);
    }

    public String getTransmissionRef() {
        return pcGettransmissionRef(this);
    }

    public void setTransmissionRef(final String transmissionRef) {
        pcSettransmissionRef(this, transmissionRef);
    }

    public boolean isUseTransmissionCodeReceiver() {
        return pcGetuseTransmissionCodeReceiver(this);
    }

    public void setUseTransmissionCodeReceiver(final boolean useTransmissionCodeReceiver) {
        pcSetuseTransmissionCodeReceiver(this, useTransmissionCodeReceiver);
    }

    public boolean isUseTransmissionCodeSender() {
        return pcGetuseTransmissionCodeSender(this);
    }

    public void setUseTransmissionCodeSender(final boolean useTransmissionCodeSender) {
        pcSetuseTransmissionCodeSender(this, useTransmissionCodeSender);
    }

    public boolean isUseTransmissionNameReceiver() {
        return pcGetuseTransmissionNameReceiver(this);
    }

    public void setUseTransmissionNameReceiver(final boolean useTransmissionNameReceiver) {
        pcSetuseTransmissionNameReceiver(this, useTransmissionNameReceiver);
    }

    public boolean isUseTransmissionNameSender() {
        return pcGetuseTransmissionNameSender(this);
    }

    public void setUseTransmissionNameSender(final boolean useTransmissionNameSender) {
        pcSetuseTransmissionNameSender(this, useTransmissionNameSender);
    }

    public Object copy() {
        final TradacomsAgreement copy = new TradacomsAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final TradacomsAgreement t = (TradacomsAgreement) target;
        pcSetapplicationRef(t, pcGetapplicationRef(this));
        pcSetsenderTransmissionRef(t, pcGetsenderTransmissionRef(this));
        pcSetsyntaxRuleId(t, pcGetsyntaxRuleId(this));
        pcSetsyntaxRuleVersion(t, pcGetsyntaxRuleVersion(this));
        pcSettransmissionPriorityCode(t, pcGettransmissionPriorityCode(this));
        pcSettransmissionRef(t, pcGettransmissionRef(this));
        pcSetuseTransmissionCodeReceiver(t, pcGetuseTransmissionCodeReceiver(this));
        pcSetuseTransmissionCodeSender(t, pcGetuseTransmissionCodeSender(this));
        pcSetuseTransmissionNameReceiver(t, pcGetuseTransmissionNameReceiver(this));
        pcSetuseTransmissionNameSender(t, pcGetuseTransmissionNameSender(this));
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        return new HashCodeBuilder()
                .append(pcGetsenderTransmissionRef(this))
                .append(pcGetsyntaxRuleId(this))
                .append(pcGettransmissionPriorityCode(this))
                .append(pcGetuseTransmissionCodeReceiver(this))
                .append(pcGetuseTransmissionCodeSender(this))
                .append(pcGetuseTransmissionNameReceiver(this))
                .append(pcGetuseTransmissionNameSender(this))
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        return new HashCodeBuilder()
                .append(pcGetapplicationRef(this))
                .append(pcGetsyntaxRuleVersion(this))
                .append(pcGettransmissionRef(this))
                .toHashCode();
    }

	protected static int pcGetManagedFieldCount()
	{
		return 10 + AgreementStandard.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - TradacomsAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.applicationRef = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.senderTransmissionRef = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.syntaxRuleId = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.syntaxRuleVersion = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.transmissionPriorityCode = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.transmissionRef = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.useTransmissionCodeReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 7:
				this.useTransmissionCodeSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 8:
				this.useTransmissionNameReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 9:
				this.useTransmissionNameSender = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - TradacomsAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.applicationRef);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.senderTransmissionRef);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.syntaxRuleId);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.syntaxRuleVersion);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.transmissionPriorityCode);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.transmissionRef);
				return;
			case 6:
				this.pcStateManager.providedBooleanField(this, index, this.useTransmissionCodeReceiver);
				return;
			case 7:
				this.pcStateManager.providedBooleanField(this, index, this.useTransmissionCodeSender);
				return;
			case 8:
				this.pcStateManager.providedBooleanField(this, index, this.useTransmissionNameReceiver);
				return;
			case 9:
				this.pcStateManager.providedBooleanField(this, index, this.useTransmissionNameSender);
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

	protected void pcCopyField(TradacomsAgreement source, int index)
	{
		int i = index - TradacomsAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.applicationRef = source.applicationRef;
				return;
			case 1:
				this.senderTransmissionRef = source.senderTransmissionRef;
				return;
			case 2:
				this.syntaxRuleId = source.syntaxRuleId;
				return;
			case 3:
				this.syntaxRuleVersion = source.syntaxRuleVersion;
				return;
			case 4:
				this.transmissionPriorityCode = source.transmissionPriorityCode;
				return;
			case 5:
				this.transmissionRef = source.transmissionRef;
				return;
			case 6:
				this.useTransmissionCodeReceiver = source.useTransmissionCodeReceiver;
				return;
			case 7:
				this.useTransmissionCodeSender = source.useTransmissionCodeSender;
				return;
			case 8:
				this.useTransmissionNameReceiver = source.useTransmissionNameReceiver;
				return;
			case 9:
				this.useTransmissionNameSender = source.useTransmissionNameSender;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		TradacomsAgreement source = (TradacomsAgreement) other;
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

	protected static final String pcGetapplicationRef(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.applicationRef;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 0);
		return obj.applicationRef;
	}

	protected static final void pcSetapplicationRef(TradacomsAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.applicationRef = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, TradacomsAgreement.pcInheritedFieldCount + 0, obj.applicationRef, value, 0);
	}

	protected static final String pcGetsenderTransmissionRef(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.senderTransmissionRef;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 1);
		return obj.senderTransmissionRef;
	}

	protected static final void pcSetsenderTransmissionRef(TradacomsAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.senderTransmissionRef = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, TradacomsAgreement.pcInheritedFieldCount + 1, obj.senderTransmissionRef, value, 0);
	}

	protected static final String pcGetsyntaxRuleId(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.syntaxRuleId;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 2);
		return obj.syntaxRuleId;
	}

	protected static final void pcSetsyntaxRuleId(TradacomsAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.syntaxRuleId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, TradacomsAgreement.pcInheritedFieldCount + 2, obj.syntaxRuleId, value, 0);
	}

	protected static final String pcGetsyntaxRuleVersion(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.syntaxRuleVersion;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 3);
		return obj.syntaxRuleVersion;
	}

	protected static final void pcSetsyntaxRuleVersion(TradacomsAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.syntaxRuleVersion = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, TradacomsAgreement.pcInheritedFieldCount + 3, obj.syntaxRuleVersion, value, 0);
	}

	protected static final String pcGettransmissionPriorityCode(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.transmissionPriorityCode;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 4);
		return obj.transmissionPriorityCode;
	}

	protected static final void pcSettransmissionPriorityCode(TradacomsAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.transmissionPriorityCode = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, TradacomsAgreement.pcInheritedFieldCount + 4, obj.transmissionPriorityCode, value, 0);
	}

	protected static final String pcGettransmissionRef(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.transmissionRef;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 5);
		return obj.transmissionRef;
	}

	protected static final void pcSettransmissionRef(TradacomsAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.transmissionRef = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, TradacomsAgreement.pcInheritedFieldCount + 5, obj.transmissionRef, value, 0);
	}

	protected static final boolean pcGetuseTransmissionCodeReceiver(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useTransmissionCodeReceiver;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 6);
		return obj.useTransmissionCodeReceiver;
	}

	protected static final void pcSetuseTransmissionCodeReceiver(TradacomsAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useTransmissionCodeReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, TradacomsAgreement.pcInheritedFieldCount + 6, obj.useTransmissionCodeReceiver, value, 0);
	}

	protected static final boolean pcGetuseTransmissionCodeSender(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useTransmissionCodeSender;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 7);
		return obj.useTransmissionCodeSender;
	}

	protected static final void pcSetuseTransmissionCodeSender(TradacomsAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useTransmissionCodeSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, TradacomsAgreement.pcInheritedFieldCount + 7, obj.useTransmissionCodeSender, value, 0);
	}

	protected static final boolean pcGetuseTransmissionNameReceiver(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useTransmissionNameReceiver;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 8);
		return obj.useTransmissionNameReceiver;
	}

	protected static final void pcSetuseTransmissionNameReceiver(TradacomsAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useTransmissionNameReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, TradacomsAgreement.pcInheritedFieldCount + 8, obj.useTransmissionNameReceiver, value, 0);
	}

	protected static final boolean pcGetuseTransmissionNameSender(TradacomsAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useTransmissionNameSender;
		}
		obj.pcStateManager.accessingField(TradacomsAgreement.pcInheritedFieldCount + 9);
		return obj.useTransmissionNameSender;
	}

	protected static final void pcSetuseTransmissionNameSender(TradacomsAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useTransmissionNameSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, TradacomsAgreement.pcInheritedFieldCount + 9, obj.useTransmissionNameSender, value, 0);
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
		this.applicationRef = (String) input.readObject();
		this.senderTransmissionRef = (String) input.readObject();
		this.syntaxRuleId = (String) input.readObject();
		this.syntaxRuleVersion = (String) input.readObject();
		this.transmissionPriorityCode = (String) input.readObject();
		this.transmissionRef = (String) input.readObject();
		this.useTransmissionCodeReceiver = input.readBoolean();
		this.useTransmissionCodeSender = input.readBoolean();
		this.useTransmissionNameReceiver = input.readBoolean();
		this.useTransmissionNameSender = input.readBoolean();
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
		output.writeObject(this.applicationRef);
		output.writeObject(this.senderTransmissionRef);
		output.writeObject(this.syntaxRuleId);
		output.writeObject(this.syntaxRuleVersion);
		output.writeObject(this.transmissionPriorityCode);
		output.writeObject(this.transmissionRef);
		output.writeBoolean(this.useTransmissionCodeReceiver);
		output.writeBoolean(this.useTransmissionCodeSender);
		output.writeBoolean(this.useTransmissionNameReceiver);
		output.writeBoolean(this.useTransmissionNameSender);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = AgreementStandard.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"applicationRef", "senderTransmissionRef", "syntaxRuleId", "syntaxRuleVersion", "transmissionPriorityCode", "transmissionRef", "useTransmissionCodeReceiver", "useTransmissionCodeSender", "useTransmissionNameReceiver", "useTransmissionNameSender"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class agreementStandardClass;
	static Class tradacomsAgreementClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
		PCRegistry.register(tradacomsAgreementClass != null ? tradacomsAgreementClass : (tradacomsAgreementClass = classForName("com.elronor.collaboration.agreements.TradacomsAgreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				agreementStandardClass != null ? agreementStandardClass : (agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")), "TradacomsAgreement", new TradacomsAgreement());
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
		this.applicationRef = null;
		this.senderTransmissionRef = null;
		this.syntaxRuleId = null;
		this.syntaxRuleVersion = null;
		this.transmissionPriorityCode = null;
		this.transmissionRef = null;
		this.useTransmissionCodeReceiver = false;
		this.useTransmissionCodeSender = false;
		this.useTransmissionNameReceiver = false;
		this.useTransmissionNameSender = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		TradacomsAgreement obj = new TradacomsAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		TradacomsAgreement obj = new TradacomsAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
