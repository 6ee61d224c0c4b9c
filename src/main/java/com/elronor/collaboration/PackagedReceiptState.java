/*
 * Concrete receipt form of the packaged message state. It adds no persistent fields, publishes a
 * "packaged response" event on top of the inherited entry logic, and supplies the instance
 * factories that PackagedMessageState leaves to subclasses. Its field-access methods only pass
 * indexes up to the parent and reject any index from its own range. readExternal and writeExternal
 * repeat the parent's stream layout field for field. The static block registers the class with
 * PCRegistry using a fresh instance.
 */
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
 * Implements the business logic for package receipt message state.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PackagedReceiptState extends PackagedMessageState implements PersistenceCapable, Externalizable
{

	/**
	 * Empty constructor.
	 */
	public PackagedReceiptState() {
	}

	/**
	 * Publishes the packaged response event when this state is entered.
	 */
	@Override
	public void enter() {
		// super.enter() runs first, so canExecuteRetry and the message's current id are already
		// set when the event is published with the message.
		super.enter();
		Event.publish(EventType.Messaging_Message_MessagePackaged_Response, getMessage());
	}
	
	public int pcGetEnhancementContractVersion()
	{
		return 2;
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
		// Creates a blank instance and clears it only when asked. It then attaches the given state
		// manager directly.
		PackagedReceiptState state = new PackagedReceiptState();
		if (clear) {
			state.pcClearFields();
		}
		state.pcStateManager = stateManager;
		return state;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		PackagedReceiptState state = new PackagedReceiptState();
		if (clear) {
			state.pcClearFields();
		}
		state.pcStateManager = stateManager;
		// Also fills key fields from the supplied object id, after the state manager has been
		// attached.
		state.pcCopyKeyFieldsFromObjectId(objectId);
		return state;
	}

	protected static int pcGetManagedFieldCount()
	{
		// Adds zero because this class declares no managed fields of its own.
		return 0 + PackagedMessageState.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index)
	{
		// Any index at or above the inherited count throws, since this class has no local fields.
		// Lower indexes are passed to PackagedMessageState.
		int i = index - PackagedReceiptState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcReplaceField(fields[i]);
		}
	}

	public void pcProvideField(int index)
	{
		// Same delegation as pcReplaceField: indexes below the inherited count go to the parent,
		// and the rest throw.
		int i = index - PackagedReceiptState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(PackagedReceiptState source, int index)
	{
		// Indexes below the inherited count are copied by the parent. Any index from this class's
		// own range throws.
		int i = index - PackagedReceiptState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object other, int[] fields)
	{
		PackagedReceiptState source = (PackagedReceiptState)other;
		// Both instances must share the same non-null state manager before any field is copied.
		if (source.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(source, fields[i]);
		}
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(input);
	}

	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		// The read order must match writeExternal exactly, ending with the inherited
		// canExecuteRetry.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager)input.readObject());
		this.backupFilename = ((String)input.readObject());
		this.currentExchangePoint = ((ExchangePoint)input.readObject());
		this.data = ((String)input.readObject());
		this.index = input.readLong();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.message = ((Message)input.readObject());
		this.messageContentSize = input.readLong();
		this.previousState = ((MessageState)input.readObject());
		this.transitionTime = input.readLong();
		this.type = ((String)input.readObject());
		this.compressionType = ((CompressionType)input.readObject());
		// These proxyDetachedDeserialized calls are tied to the field read just before them and
		// move with it.
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(11);
		}
		this.contentMic = ((String)input.readObject());
		this.deliveryNoticeRequested = ((ReceiptType)input.readObject());
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(13);
		}
		this.digestAlgorithm = ((String)input.readObject());
		this.encryptionAlgorithm = ((String)input.readObject());
		this.encryptionCertificateId = ((String)input.readObject());
		this.encryptionPublicKeyId = ((String)input.readObject());
		this.encryptionStrength = input.readInt();
		this.isCompressed = input.readBoolean();
		this.messageId = ((String)input.readObject());
		this.messagingProtocol = ((String)input.readObject());
		this.micAlgorithm = ((String)input.readObject());
		this.protocolVersion = ((String)input.readObject());
		this.receiptMicAlgorithm = ((String)input.readObject());
		this.receiptRequested = ((ReceiptType)input.readObject());
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(25);
		}
		this.signingCertificateId = ((String)input.readObject());
		this.signingPublicKeyId = ((String)input.readObject());
		this.synchronousReceiptRequested = input.readBoolean();
		this.canExecuteRetry = input.readBoolean();
	}

	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
	{
		super.pcWriteUnmanaged(output);
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		pcWriteUnmanaged(output);
		// If the state manager's writeDetached returns true, the method stops. Without a manager,
		// the detached state and a null placeholder are written first.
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
		// Written last to match the final readBoolean in readExternal.
		output.writeBoolean(this.canExecuteRetry);
	}
	

	protected transient boolean pcVersionInit;
	/**
	 * Becomes the base index for any future fields in this class. Since no fields are declared,
	 * nothing is indexed from here.
	 */
	private static int pcInheritedFieldCount = PackagedMessageState.pcGetManagedFieldCount();
	/**
	 * Empty metadata arrays tell PCRegistry that this class adds no fields.
	 */
	private static String[] pcFieldNames = new String[0];
	private static Class[] pcFieldTypes = new Class[0];
	private static byte[] pcFieldFlags = new byte[0];
	private static Class pcPCSuperclass = PackagedReceiptState.packagedMessageStateClass != null ? PackagedReceiptState.packagedMessageStateClass : (PackagedReceiptState.packagedMessageStateClass = classForName("com.elronor.collaboration.PackagedMessageState"));
	
	static Class packagedMessageStateClass;
	static Class packagedReceiptStateClass;
	static
	{
		// Unlike the abstract parent, this registers a new PackagedReceiptState as the instance
		// that can create further instances.
		PCRegistry.register(packagedReceiptStateClass != null ? packagedReceiptStateClass : (packagedReceiptStateClass = classForName("com.elronor.collaboration.PackagedReceiptState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PackagedReceiptState", new PackagedReceiptState());
	}
}
