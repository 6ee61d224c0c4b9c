package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * X.25 settings of a client connection: the remote NUA to call, the protocol id and call user
 * data sent with the call, and whether the call is reverse charged.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class X25ClientNetworkSettings
extends X25NetworkSettings
implements PersistenceCapable, Externalizable
{
    @Column(name="CallUserData")
    private String callUserData;

    @Column(name="ProtocolId")
    private String protocolId;

    @Column(name="RemoteNUA")
    private String remoteNUA;

    @Column(name="ReverseCharging")
    private boolean reverseCharging;

    public final String getRemoteNUA()
    {
        return pcGetremoteNUA(this);
    }

    public final void setRemoteNUA(String remoteNUA)
    {
        pcSetremoteNUA(this, remoteNUA);
    }

    public final String getProtocolId()
    {
        return pcGetprotocolId(this);
    }

    public final void setProtocolId(String protocolId)
    {
        pcSetprotocolId(this, protocolId);
    }

    public final String getCallUserData()
    {
        return pcGetcallUserData(this);
    }

    public final void setCallUserData(String callUserData)
    {
        pcSetcallUserData(this, callUserData);
    }

    public final boolean isReverseCharging()
    {
        return pcGetreverseCharging(this);
    }

    public final void setReverseCharging(boolean reverseCharging)
    {
        pcSetreverseCharging(this, reverseCharging);
    }

    /**
     * Complete when the X.25 settings are and a remote NUA is set.
     */
    @Override
    public boolean isComplete() {
        return super.isComplete() && !StringUtil.isNullEmptyOrBlank(pcGetremoteNUA(this));
    }

    @Override
    public X25ClientNetworkSettings copy() {
        X25ClientNetworkSettings theCopy = new X25ClientNetworkSettings();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object object) {
        if (object instanceof X25ClientNetworkSettings == false) {
            throw new IllegalArgumentException("Cannot copy into " +
            ((object == null) ? "null destination"
                : ("object of type " + object.getClass().getCanonicalName())));
        }
        X25ClientNetworkSettings myCopy = (X25ClientNetworkSettings) object;
        super.copyInto(myCopy);
        pcSetcallUserData(myCopy, pcGetcallUserData(this));
        pcSetprotocolId(myCopy, pcGetprotocolId(this));
        pcSetremoteNUA(myCopy, pcGetremoteNUA(this));
        pcSetreverseCharging(myCopy, pcGetreverseCharging(this));
    }

	protected static int pcGetManagedFieldCount()
	{
		return 4 + X25NetworkSettings.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - X25ClientNetworkSettings.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.callUserData = pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.protocolId = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.remoteNUA = pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.reverseCharging = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - X25ClientNetworkSettings.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedStringField(this, index, this.callUserData);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.protocolId);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.remoteNUA);
				return;
			case 3:
				this.pcStateManager.providedBooleanField(this, index, this.reverseCharging);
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

	protected void pcCopyField(X25ClientNetworkSettings source, int index)
	{
		int i = index - X25ClientNetworkSettings.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.callUserData = source.callUserData;
				return;
			case 1:
				this.protocolId = source.protocolId;
				return;
			case 2:
				this.remoteNUA = source.remoteNUA;
				return;
			case 3:
				this.reverseCharging = source.reverseCharging;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		X25ClientNetworkSettings source = (X25ClientNetworkSettings) other;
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

	protected static final String pcGetcallUserData(X25ClientNetworkSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.callUserData;
		}
		obj.pcStateManager.accessingField(X25ClientNetworkSettings.pcInheritedFieldCount + 0);
		return obj.callUserData;
	}

	protected static final void pcSetcallUserData(X25ClientNetworkSettings obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.callUserData = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X25ClientNetworkSettings.pcInheritedFieldCount + 0, obj.callUserData, value, 0);
	}

	protected static final String pcGetprotocolId(X25ClientNetworkSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.protocolId;
		}
		obj.pcStateManager.accessingField(X25ClientNetworkSettings.pcInheritedFieldCount + 1);
		return obj.protocolId;
	}

	protected static final void pcSetprotocolId(X25ClientNetworkSettings obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.protocolId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X25ClientNetworkSettings.pcInheritedFieldCount + 1, obj.protocolId, value, 0);
	}

	protected static final String pcGetremoteNUA(X25ClientNetworkSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.remoteNUA;
		}
		obj.pcStateManager.accessingField(X25ClientNetworkSettings.pcInheritedFieldCount + 2);
		return obj.remoteNUA;
	}

	protected static final void pcSetremoteNUA(X25ClientNetworkSettings obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.remoteNUA = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, X25ClientNetworkSettings.pcInheritedFieldCount + 2, obj.remoteNUA, value, 0);
	}

	protected static final boolean pcGetreverseCharging(X25ClientNetworkSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.reverseCharging;
		}
		obj.pcStateManager.accessingField(X25ClientNetworkSettings.pcInheritedFieldCount + 3);
		return obj.reverseCharging;
	}

	protected static final void pcSetreverseCharging(X25ClientNetworkSettings obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.reverseCharging = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, X25ClientNetworkSettings.pcInheritedFieldCount + 3, obj.reverseCharging, value, 0);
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
		this.bricks = (List) input.readObject();
		this.packetSize = input.readInt();
		this.windowSize = input.readInt();
		this.callUserData = (String) input.readObject();
		this.protocolId = (String) input.readObject();
		this.remoteNUA = (String) input.readObject();
		this.reverseCharging = input.readBoolean();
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
		output.writeObject(this.bricks);
		output.writeInt(this.packetSize);
		output.writeInt(this.windowSize);
		output.writeObject(this.callUserData);
		output.writeObject(this.protocolId);
		output.writeObject(this.remoteNUA);
		output.writeBoolean(this.reverseCharging);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = X25NetworkSettings.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"callUserData", "protocolId", "remoteNUA", "reverseCharging"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26};
	static Class x25NetworkSettingsClass;
	static Class x25ClientNetworkSettingsClass;

	static
	{
		pcFieldTypes = new Class[] {String.class, String.class, String.class, Boolean.TYPE};
		PCRegistry.register(x25ClientNetworkSettingsClass != null ? x25ClientNetworkSettingsClass : (x25ClientNetworkSettingsClass = classForName("com.elronor.collaboration.transport.X25ClientNetworkSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				x25NetworkSettingsClass != null ? x25NetworkSettingsClass : (x25NetworkSettingsClass = classForName("com.elronor.collaboration.transport.X25NetworkSettings")), "X25ClientNetworkSettings", new X25ClientNetworkSettings());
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
		this.callUserData = null;
		this.protocolId = null;
		this.remoteNUA = null;
		this.reverseCharging = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		X25ClientNetworkSettings obj = new X25ClientNetworkSettings();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		X25ClientNetworkSettings obj = new X25ClientNetworkSettings();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
