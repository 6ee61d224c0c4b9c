package com.elronor.collaboration.transport;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * Abstract base for exchange points that run on every trading engine node at once, such as the
 * bundled servers and the asynchronous JMS consumers; the ubiquitous distributor starts them on
 * all nodes. It adds no persistent fields of its own.
 */
@Entity
@Table(name = "UbiquitousExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class UbiquitousExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable
{
	public UbiquitousExchangePoint()
	{
	}

	protected static int pcGetManagedFieldCount()
	{
		return 0 + ExchangePoint.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - UbiquitousExchangePoint.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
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
		int i = index - UbiquitousExchangePoint.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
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

	protected void pcCopyField(UbiquitousExchangePoint source, int index)
	{
		int i = index - UbiquitousExchangePoint.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		UbiquitousExchangePoint source = (UbiquitousExchangePoint) other;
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
		this.className = (String) input.readObject();
		this.consumptionProps = (ConsumptionProperties) input.readObject();
		this.dmzZone = (DmzZone) input.readObject();
		this.doBackup = input.readBoolean();
		this.documentService = (DocumentService) input.readObject();
		this.enabled = input.readBoolean();
		this.fingerprint = input.readInt();
		this.friendlyName = (String) input.readObject();
		this.friendlyUrl = (String) input.readObject();
		this.holdMessagesForPickup = input.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) input.readObject();
		this.inlineProcessors = (InlineProcessorList) input.readObject();
		this.integration = input.readBoolean();
		this.isSequenced = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.maxConcurrentConnections = input.readInt();
		this.maxConsumableFileSize = input.readLong();
		this.maxMessagesPerConnection = input.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) input.readObject();
		this.notifyListeners = input.readBoolean();
		this.owningProtocol = (BusinessProtocol) input.readObject();
		this.party = (Party) input.readObject();
		this.postProcessingScript = (String) input.readObject();
		this.privateExchangePoint = (ExchangePoint) input.readObject();
		this.remoteUrl = (String) input.readObject();
		this.restrictConsumableFileSize = input.readBoolean();
		this.retries = input.readInt();
		this.schedule = (List) input.readObject();
		this.security = (ExchangePointSecurity) input.readObject();
		this.sequenceTimeout = input.readLong();
		this.url = (String) input.readObject();
		this.useCommunityMessageDelivery = input.readBoolean();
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
		output.writeObject(this.className);
		output.writeObject(this.consumptionProps);
		output.writeObject(this.dmzZone);
		output.writeBoolean(this.doBackup);
		output.writeObject(this.documentService);
		output.writeBoolean(this.enabled);
		output.writeInt(this.fingerprint);
		output.writeObject(this.friendlyName);
		output.writeObject(this.friendlyUrl);
		output.writeBoolean(this.holdMessagesForPickup);
		output.writeObject(this.inlinePostProcessors);
		output.writeObject(this.inlineProcessors);
		output.writeBoolean(this.integration);
		output.writeBoolean(this.isSequenced);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeInt(this.maxConcurrentConnections);
		output.writeLong(this.maxConsumableFileSize);
		output.writeInt(this.maxMessagesPerConnection);
		output.writeObject(this.metadataTemplateConsumption);
		output.writeBoolean(this.notifyListeners);
		output.writeObject(this.owningProtocol);
		output.writeObject(this.party);
		output.writeObject(this.postProcessingScript);
		output.writeObject(this.privateExchangePoint);
		output.writeObject(this.remoteUrl);
		output.writeBoolean(this.restrictConsumableFileSize);
		output.writeInt(this.retries);
		output.writeObject(this.schedule);
		output.writeObject(this.security);
		output.writeLong(this.sequenceTimeout);
		output.writeObject(this.url);
		output.writeBoolean(this.useCommunityMessageDelivery);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {};
	static Class exchangePointClass;
	static Class ubiquitousExchangePointClass;

	static
	{
		pcFieldTypes = new Class[] {};
		PCRegistry.register(ubiquitousExchangePointClass != null ? ubiquitousExchangePointClass : (ubiquitousExchangePointClass = classForName("com.elronor.collaboration.transport.UbiquitousExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				exchangePointClass != null ? exchangePointClass : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint")), "UbiquitousExchangePoint", (PersistenceCapable) null);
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
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		throw new UserException();
	}
}
