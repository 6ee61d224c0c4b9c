package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;


/**
 * The state of a message once it has been unpackaged as a receipt.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class UnpackagedReceiptState extends UnpackagedMessageState implements PersistenceCapable, Externalizable
{
	/**
	 * The name of this state.
	 */
	public static final String TYPE = "UnpackagedReceipt";

	public UnpackagedReceiptState()
	{
	}

	@Override
	public String getName()
	{
		return TYPE;
	}

	/**
	 * Publishes the unpackaged response event when this state is entered.
	 */
	@Override
	public void enter()
	{
		super.enter();
		Event.publish(EventType.Messaging_Message_MessageUnpackaged_Response, getMessage());
	}

	protected static int pcGetManagedFieldCount()
	{
		return 0 + UnpackagedMessageState.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - UnpackagedReceiptState.pcInheritedFieldCount;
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
		int i = index - UnpackagedReceiptState.pcInheritedFieldCount;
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

	protected void pcCopyField(UnpackagedReceiptState source, int index)
	{
		int i = index - UnpackagedReceiptState.pcInheritedFieldCount;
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
		UnpackagedReceiptState source = (UnpackagedReceiptState) other;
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
		this.backupFilename = (String) input.readObject();
		this.currentExchangePoint = (ExchangePoint) input.readObject();
		this.data = (String) input.readObject();
		this.index = input.readLong();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.message = (Message) input.readObject();
		this.messageContentSize = input.readLong();
		this.previousState = (MessageState) input.readObject();
		this.transitionTime = input.readLong();
		this.type = (String) input.readObject();
		this.compressionType = (CompressionType) input.readObject();
		this.contentMic = (String) input.readObject();
		this.deliveryNoticeRequested = (ReceiptType) input.readObject();
		this.digestAlgorithm = (String) input.readObject();
		this.encryptionAlgorithm = (String) input.readObject();
		this.encryptionCertificateId = (String) input.readObject();
		this.encryptionPublicKeyId = (String) input.readObject();
		this.encryptionStrength = input.readInt();
		this.isCompressed = input.readBoolean();
		this.messageId = (String) input.readObject();
		this.messagingProtocol = (String) input.readObject();
		this.micAlgorithm = (String) input.readObject();
		this.protocolVersion = (String) input.readObject();
		this.receiptMicAlgorithm = (String) input.readObject();
		this.receiptRequested = (ReceiptType) input.readObject();
		this.signingCertificateId = (String) input.readObject();
		this.signingPublicKeyId = (String) input.readObject();
		this.synchronousReceiptRequested = input.readBoolean();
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
		output.writeObject(this.backupFilename);
		output.writeObject(this.currentExchangePoint);
		output.writeObject(this.data);
		output.writeLong(this.index);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.message);
		output.writeLong(this.messageContentSize);
		output.writeObject(this.previousState);
		output.writeLong(this.transitionTime);
		output.writeObject(this.type);
		output.writeObject(this.compressionType);
		output.writeObject(this.contentMic);
		output.writeObject(this.deliveryNoticeRequested);
		output.writeObject(this.digestAlgorithm);
		output.writeObject(this.encryptionAlgorithm);
		output.writeObject(this.encryptionCertificateId);
		output.writeObject(this.encryptionPublicKeyId);
		output.writeInt(this.encryptionStrength);
		output.writeBoolean(this.isCompressed);
		output.writeObject(this.messageId);
		output.writeObject(this.messagingProtocol);
		output.writeObject(this.micAlgorithm);
		output.writeObject(this.protocolVersion);
		output.writeObject(this.receiptMicAlgorithm);
		output.writeObject(this.receiptRequested);
		output.writeObject(this.signingCertificateId);
		output.writeObject(this.signingPublicKeyId);
		output.writeBoolean(this.synchronousReceiptRequested);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = UnpackagedMessageState.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {};
	static Class unpackagedMessageStateClass;
	static Class unpackagedReceiptStateClass;

	static
	{
		pcFieldTypes = new Class[] {};
		PCRegistry.register(unpackagedReceiptStateClass != null ? unpackagedReceiptStateClass : (unpackagedReceiptStateClass = classForName("com.elronor.collaboration.UnpackagedReceiptState")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				unpackagedMessageStateClass != null ? unpackagedMessageStateClass : (unpackagedMessageStateClass = classForName("com.elronor.collaboration.UnpackagedMessageState")), "UnpackagedReceiptState", new UnpackagedReceiptState());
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
		UnpackagedReceiptState obj = new UnpackagedReceiptState();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		UnpackagedReceiptState obj = new UnpackagedReceiptState();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
