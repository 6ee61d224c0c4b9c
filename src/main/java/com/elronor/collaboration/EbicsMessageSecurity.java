package com.elronor.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Message security of the EBICS business protocol. Besides the common settings it may name the
 * partner's encryption certificate that replaces the default one of the EBICS user.
 */
@Entity
@Table(name="EbicsMessageSecurity")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class EbicsMessageSecurity extends MessageSecurity implements PersistenceCapable, Externalizable {

    @Column(name="EncryptionCertId")
    private String encryptionCertId;

    @Column(name="OverrideDefaultEncrCert")
    private boolean overrideDefaultEncrCert;

    public EbicsMessageSecurity() {
        super();
    }

    /**
     * Whether {@link #getEncryptionCertId()} replaces the default encryption certificate.
     */
    public boolean isOverrideDefaultEncrCert() {
        return pcGetoverrideDefaultEncrCert(this);
    }

    public void setOverrideDefaultEncrCert(boolean overrideDefaultEncrCert) {
        pcSetoverrideDefaultEncrCert(this, overrideDefaultEncrCert);
    }

    public String getEncryptionCertId() {
        return pcGetencryptionCertId(this);
    }

    public void setEncryptionCertId(String encryptionCertId) {
        pcSetencryptionCertId(this, encryptionCertId);
    }

    @Override
    public Object copy() {
        final Object result = new EbicsMessageSecurity();
        this.copyInto(result);
        return result;
    }

    @Override
    public void copyInto(Object o) {
        if (o == null) {
            return;
        }
        super.copyInto(o);
        final EbicsMessageSecurity ebicsMessageSecurity = (EbicsMessageSecurity) o;
        pcSetencryptionCertId(ebicsMessageSecurity, pcGetencryptionCertId(this));
        pcSetoverrideDefaultEncrCert(ebicsMessageSecurity, pcGetoverrideDefaultEncrCert(this));
    }

	protected static int pcGetManagedFieldCount()
	{
		return 2 + MessageSecurity.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - EbicsMessageSecurity.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.encryptionCertId = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.overrideDefaultEncrCert = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - EbicsMessageSecurity.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.encryptionCertId);
				return;
			case 1:
				this.pcStateManager.providedBooleanField(this, index, this.overrideDefaultEncrCert);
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

	protected void pcCopyField(EbicsMessageSecurity source, int index)
	{
		int i = index - EbicsMessageSecurity.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.encryptionCertId = source.encryptionCertId;
				return;
			case 1:
				this.overrideDefaultEncrCert = source.overrideDefaultEncrCert;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		EbicsMessageSecurity source = (EbicsMessageSecurity) other;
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

	protected static final String pcGetencryptionCertId(EbicsMessageSecurity obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.encryptionCertId;
		}
		obj.pcStateManager.accessingField(EbicsMessageSecurity.pcInheritedFieldCount + 0);
		return obj.encryptionCertId;
	}

	protected static final void pcSetencryptionCertId(EbicsMessageSecurity obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.encryptionCertId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, EbicsMessageSecurity.pcInheritedFieldCount + 0, obj.encryptionCertId, value, 0);
	}

	protected static final boolean pcGetoverrideDefaultEncrCert(EbicsMessageSecurity obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.overrideDefaultEncrCert;
		}
		obj.pcStateManager.accessingField(EbicsMessageSecurity.pcInheritedFieldCount + 1);
		return obj.overrideDefaultEncrCert;
	}

	protected static final void pcSetoverrideDefaultEncrCert(EbicsMessageSecurity obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.overrideDefaultEncrCert = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, EbicsMessageSecurity.pcInheritedFieldCount + 1, obj.overrideDefaultEncrCert, value, 0);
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
		this.digestAlgorithm = (String) input.readObject();
		this.encryptMessage = input.readBoolean();
		this.encryptionAlgorithm = (String) input.readObject();
		this.encryptionCertificateId = (String) input.readObject();
		this.encryptionStrength = input.readInt();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.pseId = (String) input.readObject();
		this.signMessage = input.readBoolean();
		this.signingCertificateId = (String) input.readObject();
		this.encryptionCertId = (String) input.readObject();
		this.overrideDefaultEncrCert = input.readBoolean();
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
		output.writeObject(this.digestAlgorithm);
		output.writeBoolean(this.encryptMessage);
		output.writeObject(this.encryptionAlgorithm);
		output.writeObject(this.encryptionCertificateId);
		output.writeInt(this.encryptionStrength);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.pseId);
		output.writeBoolean(this.signMessage);
		output.writeObject(this.signingCertificateId);
		output.writeObject(this.encryptionCertId);
		output.writeBoolean(this.overrideDefaultEncrCert);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = MessageSecurity.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"encryptionCertId", "overrideDefaultEncrCert"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26};
	static Class messageSecurityClass;
	static Class ebicsMessageSecurityClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, Boolean.TYPE};
		PCRegistry.register(ebicsMessageSecurityClass != null ? ebicsMessageSecurityClass : (ebicsMessageSecurityClass = classForName("com.elronor.collaboration.EbicsMessageSecurity")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				messageSecurityClass != null ? messageSecurityClass : (messageSecurityClass = classForName("com.elronor.collaboration.MessageSecurity")), "EbicsMessageSecurity", new EbicsMessageSecurity());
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
		this.encryptionCertId = null;
		this.overrideDefaultEncrCert = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		EbicsMessageSecurity obj = new EbicsMessageSecurity();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		EbicsMessageSecurity obj = new EbicsMessageSecurity();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
