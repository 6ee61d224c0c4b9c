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
 * Holds the IDOC standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "IdocAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class IdocAgreement extends AgreementStandard implements PersistenceCapable, Externalizable {

    public static final String STANDARD = "IDOC";

    @Column(name = "Client")
    private String client;

    @Column(name = "EdiStandardFlag")
    private String ediStandardFlag;

    @Column(name = "EdiVersion")
    private String ediVersion;

    @Column(name = "TestIndicator")
    private String testIndicator;

    @Column(name = "UseClient")
    private boolean useClient;

    @Column(name = "UseEdiStandardFlag")
    private boolean useEdiStandardFlag;

    @Column(name = "UseEdiVersion")
    private boolean useEdiVersion;

    @Column(name = "UsePartnerNumberReceiver")
    private boolean usePartnerNumberReceiver;

    @Column(name = "UsePartnerNumberSender")
    private boolean usePartnerNumberSender;

    @Column(name = "UsePartnerPortReceiver")
    private boolean usePartnerPortReceiver;

    @Column(name = "UsePartnerPortSender")
    private boolean usePartnerPortSender;

    @Column(name = "UsePartnerTypeReceiver")
    private boolean usePartnerTypeReceiver;

    @Column(name = "UsePartnerTypeSender")
    private boolean usePartnerTypeSender;

    @Column(name = "UseTestIndicator")
    private boolean useTestIndicator;

    public IdocAgreement() {
        super();
    }

    /**
     * Creates the IDOC settings of the given agreement.
     */
    public IdocAgreement(final Agreement agreement) {
        super(agreement);
    }

    public String getClient() {
        return pcGetclient(this);
    }

    public void setClient(final String client) {
        pcSetclient(this, client);
    }

    public String getEdiStandardFlag() {
        return pcGetediStandardFlag(this);
    }

    public void setEdiStandardFlag(final String ediStandardFlag) {
        pcSetediStandardFlag(this, ediStandardFlag);
    }

    public String getEdiVersion() {
        return pcGetediVersion(this);
    }

    public void setEdiVersion(final String ediVersion) {
        pcSetediVersion(this, ediVersion);
    }

    public String getTestIndicator() {
        return pcGettestIndicator(this);
    }

    public void setTestIndicator(final String testIndicator) {
        pcSettestIndicator(this, testIndicator);
    }

    public boolean isUseClient() {
        return pcGetuseClient(this);
    }

    public void setUseClient(final boolean useClient) {
        pcSetuseClient(this, useClient);
    }

    public boolean isUseEdiStandardFlag() {
        return pcGetuseEdiStandardFlag(this);
    }

    public void setUseEdiStandardFlag(final boolean useEdiStandardFlag) {
        pcSetuseEdiStandardFlag(this, useEdiStandardFlag);
    }

    public boolean isUseEdiVersion() {
        return pcGetuseEdiVersion(this);
    }

    public void setUseEdiVersion(final boolean useEdiVersion) {
        pcSetuseEdiVersion(this, useEdiVersion);
    }

    public boolean isUsePartnerNumberReceiver() {
        return pcGetusePartnerNumberReceiver(this);
    }

    public void setUsePartnerNumberReceiver(final boolean usePartnerNumberReceiver) {
        pcSetusePartnerNumberReceiver(this, usePartnerNumberReceiver);
    }

    public boolean isUsePartnerNumberSender() {
        return pcGetusePartnerNumberSender(this);
    }

    public void setUsePartnerNumberSender(final boolean usePartnerNumberSender) {
        pcSetusePartnerNumberSender(this, usePartnerNumberSender);
    }

    public boolean isUsePartnerPortReceiver() {
        return pcGetusePartnerPortReceiver(this);
    }

    public void setUsePartnerPortReceiver(final boolean usePartnerPortReceiver) {
        pcSetusePartnerPortReceiver(this, usePartnerPortReceiver);
    }

    public boolean isUsePartnerPortSender() {
        return pcGetusePartnerPortSender(this);
    }

    public void setUsePartnerPortSender(final boolean usePartnerPortSender) {
        pcSetusePartnerPortSender(this, usePartnerPortSender);
    }

    public boolean isUsePartnerTypeReceiver() {
        return pcGetusePartnerTypeReceiver(this);
    }

    public void setUsePartnerTypeReceiver(final boolean usePartnerTypeReceiver) {
        pcSetusePartnerTypeReceiver(this, usePartnerTypeReceiver);
    }

    public boolean isUsePartnerTypeSender() {
        return pcGetusePartnerTypeSender(this);
    }

    public void setUsePartnerTypeSender(final boolean usePartnerTypeSender) {
        pcSetusePartnerTypeSender(this, usePartnerTypeSender);
    }

    public boolean isUseTestIndicator() {
        return pcGetuseTestIndicator(this);
    }

    public void setUseTestIndicator(final boolean useTestIndicator) {
        pcSetuseTestIndicator(this, useTestIndicator);
    }

    public Object copy() {
        final IdocAgreement copy = new IdocAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final IdocAgreement t = (IdocAgreement) target;
        pcSetclient(t, pcGetclient(this));
        pcSetediStandardFlag(t, pcGetediStandardFlag(this));
        pcSetediVersion(t, pcGetediVersion(this));
        pcSettestIndicator(t, pcGettestIndicator(this));
        pcSetuseClient(t, pcGetuseClient(this));
        pcSetuseEdiStandardFlag(t, pcGetuseEdiStandardFlag(this));
        pcSetuseEdiVersion(t, pcGetuseEdiVersion(this));
        pcSetusePartnerNumberReceiver(t, pcGetusePartnerNumberReceiver(this));
        pcSetusePartnerNumberSender(t, pcGetusePartnerNumberSender(this));
        pcSetusePartnerPortReceiver(t, pcGetusePartnerPortReceiver(this));
        pcSetusePartnerPortSender(t, pcGetusePartnerPortSender(this));
        pcSetusePartnerTypeReceiver(t, pcGetusePartnerTypeReceiver(this));
        pcSetusePartnerTypeSender(t, pcGetusePartnerTypeSender(this));
        pcSetuseTestIndicator(t, pcGetuseTestIndicator(this));
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        return new HashCodeBuilder()
                .append(pcGetusePartnerNumberReceiver(this))
                .append(pcGetusePartnerNumberSender(this))
                .append(pcGetusePartnerPortReceiver(this))
                .append(pcGetusePartnerPortSender(this))
                .append(pcGetusePartnerTypeReceiver(this))
                .append(pcGetusePartnerTypeSender(this))
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        return new HashCodeBuilder()
                .append(pcGetclient(this))
                .append(pcGetediStandardFlag(this))
                .append(pcGetediVersion(this))
                .append(pcGettestIndicator(this))
                .append(pcGetuseClient(this))
                .append(pcGetuseEdiStandardFlag(this))
                .append(pcGetuseEdiVersion(this))
                .append(pcGetuseTestIndicator(this))
                .toHashCode();
    }

    /**
     * Whether no enabled document agreement of this standard, other than the excluded one, has the
     * given version, type and idoc key values.
     *
     * @param exclude the document agreement being edited, or null to check against every one
     */
    public boolean isIdocDocAgreementUnique(final String docVersion, final String docType, final String typeExtended, final String messageType, final String ediMessageType, final DocumentAgreement exclude) {
        for (Object o : pcGetdocumentAgreements(this)) {
            DocumentAgreement documentAgreement = (DocumentAgreement) o;
            if (documentAgreement == exclude || !documentAgreement.isEnabled() || !(documentAgreement instanceof IdocDocumentAgreement)) {
                continue;
            }
            IdocDocumentAgreement other = (IdocDocumentAgreement) documentAgreement;
            if (same(docVersion, other.getVersion()) && same(docType, other.getType()) && same(typeExtended, other.getTypeExtended()) && same(messageType, other.getMessageType()) && same(ediMessageType, other.getEdiMessageType())) {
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
		return 14 + AgreementStandard.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - IdocAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.client = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.ediStandardFlag = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.ediVersion = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.testIndicator = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.useClient = pcStateManager.replaceBooleanField(this, index);
				return;
			case 5:
				this.useEdiStandardFlag = pcStateManager.replaceBooleanField(this, index);
				return;
			case 6:
				this.useEdiVersion = pcStateManager.replaceBooleanField(this, index);
				return;
			case 7:
				this.usePartnerNumberReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 8:
				this.usePartnerNumberSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 9:
				this.usePartnerPortReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 10:
				this.usePartnerPortSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 11:
				this.usePartnerTypeReceiver = pcStateManager.replaceBooleanField(this, index);
				return;
			case 12:
				this.usePartnerTypeSender = pcStateManager.replaceBooleanField(this, index);
				return;
			case 13:
				this.useTestIndicator = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - IdocAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.client);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.ediStandardFlag);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.ediVersion);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.testIndicator);
				return;
			case 4:
				this.pcStateManager.providedBooleanField(this, index, this.useClient);
				return;
			case 5:
				this.pcStateManager.providedBooleanField(this, index, this.useEdiStandardFlag);
				return;
			case 6:
				this.pcStateManager.providedBooleanField(this, index, this.useEdiVersion);
				return;
			case 7:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerNumberReceiver);
				return;
			case 8:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerNumberSender);
				return;
			case 9:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerPortReceiver);
				return;
			case 10:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerPortSender);
				return;
			case 11:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerTypeReceiver);
				return;
			case 12:
				this.pcStateManager.providedBooleanField(this, index, this.usePartnerTypeSender);
				return;
			case 13:
				this.pcStateManager.providedBooleanField(this, index, this.useTestIndicator);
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

	protected void pcCopyField(IdocAgreement source, int index)
	{
		int i = index - IdocAgreement.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.client = source.client;
				return;
			case 1:
				this.ediStandardFlag = source.ediStandardFlag;
				return;
			case 2:
				this.ediVersion = source.ediVersion;
				return;
			case 3:
				this.testIndicator = source.testIndicator;
				return;
			case 4:
				this.useClient = source.useClient;
				return;
			case 5:
				this.useEdiStandardFlag = source.useEdiStandardFlag;
				return;
			case 6:
				this.useEdiVersion = source.useEdiVersion;
				return;
			case 7:
				this.usePartnerNumberReceiver = source.usePartnerNumberReceiver;
				return;
			case 8:
				this.usePartnerNumberSender = source.usePartnerNumberSender;
				return;
			case 9:
				this.usePartnerPortReceiver = source.usePartnerPortReceiver;
				return;
			case 10:
				this.usePartnerPortSender = source.usePartnerPortSender;
				return;
			case 11:
				this.usePartnerTypeReceiver = source.usePartnerTypeReceiver;
				return;
			case 12:
				this.usePartnerTypeSender = source.usePartnerTypeSender;
				return;
			case 13:
				this.useTestIndicator = source.useTestIndicator;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		IdocAgreement source = (IdocAgreement) other;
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

	protected static final String pcGetclient(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.client;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 0);
		return obj.client;
	}

	protected static final void pcSetclient(IdocAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.client = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, IdocAgreement.pcInheritedFieldCount + 0, obj.client, value, 0);
	}

	protected static final String pcGetediStandardFlag(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ediStandardFlag;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 1);
		return obj.ediStandardFlag;
	}

	protected static final void pcSetediStandardFlag(IdocAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ediStandardFlag = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, IdocAgreement.pcInheritedFieldCount + 1, obj.ediStandardFlag, value, 0);
	}

	protected static final String pcGetediVersion(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.ediVersion;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 2);
		return obj.ediVersion;
	}

	protected static final void pcSetediVersion(IdocAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.ediVersion = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, IdocAgreement.pcInheritedFieldCount + 2, obj.ediVersion, value, 0);
	}

	protected static final String pcGettestIndicator(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.testIndicator;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 3);
		return obj.testIndicator;
	}

	protected static final void pcSettestIndicator(IdocAgreement obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.testIndicator = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, IdocAgreement.pcInheritedFieldCount + 3, obj.testIndicator, value, 0);
	}

	protected static final boolean pcGetuseClient(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useClient;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 4);
		return obj.useClient;
	}

	protected static final void pcSetuseClient(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useClient = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 4, obj.useClient, value, 0);
	}

	protected static final boolean pcGetuseEdiStandardFlag(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useEdiStandardFlag;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 5);
		return obj.useEdiStandardFlag;
	}

	protected static final void pcSetuseEdiStandardFlag(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useEdiStandardFlag = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 5, obj.useEdiStandardFlag, value, 0);
	}

	protected static final boolean pcGetuseEdiVersion(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useEdiVersion;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 6);
		return obj.useEdiVersion;
	}

	protected static final void pcSetuseEdiVersion(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useEdiVersion = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 6, obj.useEdiVersion, value, 0);
	}

	protected static final boolean pcGetusePartnerNumberReceiver(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerNumberReceiver;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 7);
		return obj.usePartnerNumberReceiver;
	}

	protected static final void pcSetusePartnerNumberReceiver(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerNumberReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 7, obj.usePartnerNumberReceiver, value, 0);
	}

	protected static final boolean pcGetusePartnerNumberSender(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerNumberSender;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 8);
		return obj.usePartnerNumberSender;
	}

	protected static final void pcSetusePartnerNumberSender(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerNumberSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 8, obj.usePartnerNumberSender, value, 0);
	}

	protected static final boolean pcGetusePartnerPortReceiver(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerPortReceiver;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 9);
		return obj.usePartnerPortReceiver;
	}

	protected static final void pcSetusePartnerPortReceiver(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerPortReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 9, obj.usePartnerPortReceiver, value, 0);
	}

	protected static final boolean pcGetusePartnerPortSender(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerPortSender;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 10);
		return obj.usePartnerPortSender;
	}

	protected static final void pcSetusePartnerPortSender(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerPortSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 10, obj.usePartnerPortSender, value, 0);
	}

	protected static final boolean pcGetusePartnerTypeReceiver(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerTypeReceiver;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 11);
		return obj.usePartnerTypeReceiver;
	}

	protected static final void pcSetusePartnerTypeReceiver(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerTypeReceiver = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 11, obj.usePartnerTypeReceiver, value, 0);
	}

	protected static final boolean pcGetusePartnerTypeSender(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.usePartnerTypeSender;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 12);
		return obj.usePartnerTypeSender;
	}

	protected static final void pcSetusePartnerTypeSender(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.usePartnerTypeSender = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 12, obj.usePartnerTypeSender, value, 0);
	}

	protected static final boolean pcGetuseTestIndicator(IdocAgreement obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useTestIndicator;
		}
		obj.pcStateManager.accessingField(IdocAgreement.pcInheritedFieldCount + 13);
		return obj.useTestIndicator;
	}

	protected static final void pcSetuseTestIndicator(IdocAgreement obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useTestIndicator = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, IdocAgreement.pcInheritedFieldCount + 13, obj.useTestIndicator, value, 0);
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
		this.client = (String) input.readObject();
		this.ediStandardFlag = (String) input.readObject();
		this.ediVersion = (String) input.readObject();
		this.testIndicator = (String) input.readObject();
		this.useClient = input.readBoolean();
		this.useEdiStandardFlag = input.readBoolean();
		this.useEdiVersion = input.readBoolean();
		this.usePartnerNumberReceiver = input.readBoolean();
		this.usePartnerNumberSender = input.readBoolean();
		this.usePartnerPortReceiver = input.readBoolean();
		this.usePartnerPortSender = input.readBoolean();
		this.usePartnerTypeReceiver = input.readBoolean();
		this.usePartnerTypeSender = input.readBoolean();
		this.useTestIndicator = input.readBoolean();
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
		output.writeObject(this.client);
		output.writeObject(this.ediStandardFlag);
		output.writeObject(this.ediVersion);
		output.writeObject(this.testIndicator);
		output.writeBoolean(this.useClient);
		output.writeBoolean(this.useEdiStandardFlag);
		output.writeBoolean(this.useEdiVersion);
		output.writeBoolean(this.usePartnerNumberReceiver);
		output.writeBoolean(this.usePartnerNumberSender);
		output.writeBoolean(this.usePartnerPortReceiver);
		output.writeBoolean(this.usePartnerPortSender);
		output.writeBoolean(this.usePartnerTypeReceiver);
		output.writeBoolean(this.usePartnerTypeSender);
		output.writeBoolean(this.useTestIndicator);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = AgreementStandard.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"client", "ediStandardFlag", "ediVersion", "testIndicator", "useClient", "useEdiStandardFlag", "useEdiVersion", "usePartnerNumberReceiver", "usePartnerNumberSender", "usePartnerPortReceiver", "usePartnerPortSender", "usePartnerTypeReceiver", "usePartnerTypeSender", "useTestIndicator"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class agreementStandardClass;
	static Class idocAgreementClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
		PCRegistry.register(idocAgreementClass != null ? idocAgreementClass : (idocAgreementClass = classForName("com.elronor.collaboration.agreements.IdocAgreement")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				agreementStandardClass != null ? agreementStandardClass : (agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")), "IdocAgreement", new IdocAgreement());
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
		this.client = null;
		this.ediStandardFlag = null;
		this.ediVersion = null;
		this.testIndicator = null;
		this.useClient = false;
		this.useEdiStandardFlag = false;
		this.useEdiVersion = false;
		this.usePartnerNumberReceiver = false;
		this.usePartnerNumberSender = false;
		this.usePartnerPortReceiver = false;
		this.usePartnerPortSender = false;
		this.usePartnerTypeReceiver = false;
		this.usePartnerTypeSender = false;
		this.useTestIndicator = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		IdocAgreement obj = new IdocAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		IdocAgreement obj = new IdocAgreement();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
