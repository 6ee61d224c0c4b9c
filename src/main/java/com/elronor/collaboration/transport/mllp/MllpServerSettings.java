package com.elronor.collaboration.transport.mllp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Settings of an embedded MLLP server: the framing characters of the messages it accepts, how
 * it acknowledges them and its thread pool.
 */
@Entity
@Table(name = "MllpServerSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class MllpServerSettings extends ServerSettings implements PersistenceCapable, Externalizable
{
	/**
	 * The String representation of this Settings type.
	 */
	public static final String SERVER_TYPE = "MLLP";

	/**
	 * The default listening port.
	 */
	public static final int DEFAULT_PORT = 2575;

	public static final int MIN_THREADS = 1;
	public static final int MAX_THREADS = 500;

	@Enumerated(EnumType.STRING)
	@Column(name = "AcknowledgementMode")
	public AcknowledgementMode acknowledgementMode = AcknowledgementMode.MLLP;

	@Column(name = "EndBlockCharacter")
	public byte endBlockCharacter = 0x1C;

	@Column(name = "MaxThreads")
	public int maxThreads = MAX_THREADS;

	@Column(name = "MinThreads")
	public int minThreads = MIN_THREADS;

	@Column(name = "StartBlockCharacter")
	public byte startBlockCharacter = 0x0B;

	public MllpServerSettings()
	{
		super();
	}

	public String getServerType()
	{
		return SERVER_TYPE;
	}

	/**
	 * MLLP has no global server.
	 */
	@Override
	protected String getGlobalName()
	{
		return null;
	}

	public int getDefaultPort()
	{
		return DEFAULT_PORT;
	}

	public AcknowledgementMode getAcknowledgementMode()
	{
		return pcGetacknowledgementMode(this);
	}

	public void setAcknowledgementMode(AcknowledgementMode acknowledgementMode)
	{
		pcSetacknowledgementMode(this, acknowledgementMode);
		addChange("SetAcknowledgementMode", acknowledgementMode);
	}

	public byte getStartBlockCharacter()
	{
		return pcGetstartBlockCharacter(this);
	}

	public void setStartBlockCharacter(byte startBlockCharacter)
	{
		pcSetstartBlockCharacter(this, startBlockCharacter);
		addChange("SetStartBlockCharacter", startBlockCharacter);
	}

	public byte getEndBlockCharacter()
	{
		return pcGetendBlockCharacter(this);
	}

	public void setEndBlockCharacter(byte endBlockCharacter)
	{
		pcSetendBlockCharacter(this, endBlockCharacter);
		addChange("SetEndBlockCharacter", endBlockCharacter);
	}

	public int getMinThreads()
	{
		return pcGetminThreads(this);
	}

	public void setMinThreads(int minThreads)
	{
		pcSetminThreads(this, minThreads);
		addChange("SetMinThreads", minThreads);
	}

	public int getMaxThreads()
	{
		return pcGetmaxThreads(this);
	}

	public void setMaxThreads(int maxThreads)
	{
		pcSetmaxThreads(this, maxThreads);
		addChange("SetMaxThreads", maxThreads);
	}

	@Override
	public Object copy()
	{
		MllpServerSettings theCopy = new MllpServerSettings();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination)
	{
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		MllpServerSettings theCopy = (MllpServerSettings) destination;
		pcSetacknowledgementMode(theCopy, pcGetacknowledgementMode(this));
		pcSetendBlockCharacter(theCopy, pcGetendBlockCharacter(this));
		pcSetmaxThreads(theCopy, pcGetmaxThreads(this));
		pcSetminThreads(theCopy, pcGetminThreads(this));
		pcSetstartBlockCharacter(theCopy, pcGetstartBlockCharacter(this));
	}

	/**
	 * Complete when the server settings are and both framing characters are set.
	 */
	@Override
	public boolean isComplete()
	{
		return super.isComplete() && pcGetstartBlockCharacter(this) > 0 && pcGetendBlockCharacter(this) > 0;
	}

	protected static int pcGetManagedFieldCount()
	{
		return 5 + ServerSettings.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - MllpServerSettings.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.acknowledgementMode = (AcknowledgementMode) pcStateManager.replaceObjectField(this, index);
				return;
			case 1:
				this.endBlockCharacter = pcStateManager.replaceByteField(this, index);
				return;
			case 2:
				this.maxThreads = pcStateManager.replaceIntField(this, index);
				return;
			case 3:
				this.minThreads = pcStateManager.replaceIntField(this, index);
				return;
			case 4:
				this.startBlockCharacter = pcStateManager.replaceByteField(this, index);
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
		int i = index - MllpServerSettings.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedObjectField(this, index, this.acknowledgementMode);
				return;
			case 1:
				this.pcStateManager.providedByteField(this, index, this.endBlockCharacter);
				return;
			case 2:
				this.pcStateManager.providedIntField(this, index, this.maxThreads);
				return;
			case 3:
				this.pcStateManager.providedIntField(this, index, this.minThreads);
				return;
			case 4:
				this.pcStateManager.providedByteField(this, index, this.startBlockCharacter);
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

	protected void pcCopyField(MllpServerSettings source, int index)
	{
		int i = index - MllpServerSettings.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.acknowledgementMode = source.acknowledgementMode;
				return;
			case 1:
				this.endBlockCharacter = source.endBlockCharacter;
				return;
			case 2:
				this.maxThreads = source.maxThreads;
				return;
			case 3:
				this.minThreads = source.minThreads;
				return;
			case 4:
				this.startBlockCharacter = source.startBlockCharacter;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		MllpServerSettings source = (MllpServerSettings) other;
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

	protected static final AcknowledgementMode pcGetacknowledgementMode(MllpServerSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.acknowledgementMode;
		}
		obj.pcStateManager.accessingField(MllpServerSettings.pcInheritedFieldCount + 0);
		return obj.acknowledgementMode;
	}

	protected static final void pcSetacknowledgementMode(MllpServerSettings obj, AcknowledgementMode value)
	{
		if (obj.pcStateManager == null)
		{
			obj.acknowledgementMode = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, MllpServerSettings.pcInheritedFieldCount + 0, obj.acknowledgementMode, value, 0);
	}

	protected static final byte pcGetendBlockCharacter(MllpServerSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.endBlockCharacter;
		}
		obj.pcStateManager.accessingField(MllpServerSettings.pcInheritedFieldCount + 1);
		return obj.endBlockCharacter;
	}

	protected static final void pcSetendBlockCharacter(MllpServerSettings obj, byte value)
	{
		if (obj.pcStateManager == null)
		{
			obj.endBlockCharacter = value;
			return;
		}
		obj.pcStateManager.settingByteField(obj, MllpServerSettings.pcInheritedFieldCount + 1, obj.endBlockCharacter, value, 0);
	}

	protected static final int pcGetmaxThreads(MllpServerSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.maxThreads;
		}
		obj.pcStateManager.accessingField(MllpServerSettings.pcInheritedFieldCount + 2);
		return obj.maxThreads;
	}

	protected static final void pcSetmaxThreads(MllpServerSettings obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.maxThreads = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, MllpServerSettings.pcInheritedFieldCount + 2, obj.maxThreads, value, 0);
	}

	protected static final int pcGetminThreads(MllpServerSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.minThreads;
		}
		obj.pcStateManager.accessingField(MllpServerSettings.pcInheritedFieldCount + 3);
		return obj.minThreads;
	}

	protected static final void pcSetminThreads(MllpServerSettings obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.minThreads = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, MllpServerSettings.pcInheritedFieldCount + 3, obj.minThreads, value, 0);
	}

	protected static final byte pcGetstartBlockCharacter(MllpServerSettings obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.startBlockCharacter;
		}
		obj.pcStateManager.accessingField(MllpServerSettings.pcInheritedFieldCount + 4);
		return obj.startBlockCharacter;
	}

	protected static final void pcSetstartBlockCharacter(MllpServerSettings obj, byte value)
	{
		if (obj.pcStateManager == null)
		{
			obj.startBlockCharacter = value;
			return;
		}
		obj.pcStateManager.settingByteField(obj, MllpServerSettings.pcInheritedFieldCount + 4, obj.startBlockCharacter, value, 0);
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
		this.bindAddresses = (SortedSet) input.readObject();
		this.credentials = (Credentials) input.readObject();
		this.dmzZone = (DmzZone) input.readObject();
		this.forwardingEnabled = input.readBoolean();
		this.forwardingRules = (List) input.readObject();
		this.id = (String) input.readObject();
		this.isIpAddressCheckEnabled = input.readBoolean();
		this.isIpAddressPartnerMatchEnabled = input.readBoolean();
		this.isSecurityTerminationEnabled = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.localPort = input.readInt();
		this.name = (String) input.readObject();
		this.networkSettings = (NetworkSettings) input.readObject();
		this.readTimeout = input.readLong();
		this.acknowledgementMode = (AcknowledgementMode) input.readObject();
		this.endBlockCharacter = input.readByte();
		this.maxThreads = input.readInt();
		this.minThreads = input.readInt();
		this.startBlockCharacter = input.readByte();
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
		output.writeObject(this.bindAddresses);
		output.writeObject(this.credentials);
		output.writeObject(this.dmzZone);
		output.writeBoolean(this.forwardingEnabled);
		output.writeObject(this.forwardingRules);
		output.writeObject(this.id);
		output.writeBoolean(this.isIpAddressCheckEnabled);
		output.writeBoolean(this.isIpAddressPartnerMatchEnabled);
		output.writeBoolean(this.isSecurityTerminationEnabled);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeInt(this.localPort);
		output.writeObject(this.name);
		output.writeObject(this.networkSettings);
		output.writeLong(this.readTimeout);
		output.writeObject(this.acknowledgementMode);
		output.writeByte(this.endBlockCharacter);
		output.writeInt(this.maxThreads);
		output.writeInt(this.minThreads);
		output.writeByte(this.startBlockCharacter);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = ServerSettings.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"acknowledgementMode", "endBlockCharacter", "maxThreads", "minThreads", "startBlockCharacter"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26};
	static Class serverSettingsClass;
	static Class mllpServerSettingsClass;

	static
	{
		pcFieldTypes = new Class[] {AcknowledgementMode.class, Byte.TYPE, Integer.TYPE, Integer.TYPE, Byte.TYPE};
		PCRegistry.register(mllpServerSettingsClass != null ? mllpServerSettingsClass : (mllpServerSettingsClass = classForName("com.elronor.collaboration.transport.mllp.MllpServerSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				serverSettingsClass != null ? serverSettingsClass : (serverSettingsClass = classForName("com.elronor.collaboration.transport.ServerSettings")), "MllpServerSettings", new MllpServerSettings());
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
		this.acknowledgementMode = null;
		this.endBlockCharacter = 0;
		this.maxThreads = 0;
		this.minThreads = 0;
		this.startBlockCharacter = 0;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		MllpServerSettings obj = new MllpServerSettings();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		MllpServerSettings obj = new MllpServerSettings();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
