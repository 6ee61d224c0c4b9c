package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.util.UserException;


/**
 * Common base of the states of a message that was received and unpackaged by its business
 * protocol, either as a request or as a receipt.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class UnpackagedMessageState extends PackagingMessageState implements PersistenceCapable, Externalizable
{
	/**
	 * Whether this state is backed up follows the message handler setting.
	 */
	@Override
	public boolean getDoBackup()
	{
		return getDoBackupInMessageHandler();
	}

	/**
	 * Receipts get an UnpackagedReceiptState and everything else gets an UnpackagedRequestState.
	 */
	public static UnpackagedMessageState createInstance(boolean isReceipt)
	{
		if (isReceipt) {
			return new UnpackagedReceiptState();
		} else {
			return new UnpackagedRequestState();
		}
	}

	/**
	 * Finds the unpackaged state of a received message by its protocol message id.
	 *
	 * @param senderRoutingId when not null, only messages from this sender routing id match
	 * @return the first matching state, or null if none is found
	 */
	public static UnpackagedMessageState find(String aMessageId, String aMessagingProtocol,
			String aProtocolVersion, String senderRoutingId)
	{
		return find(UnpackagedMessageState.class, aMessageId, aMessagingProtocol, aProtocolVersion, senderRoutingId);
	}

	/**
	 * Same as above, but searches only receipt states or only request states.
	 */
	public static UnpackagedMessageState find(String aMessageId, String aMessagingProtocol,
			String aProtocolVersion, String senderRoutingId, boolean isReceipt)
	{
		return find(isReceipt ? UnpackagedReceiptState.class : UnpackagedRequestState.class,
				aMessageId, aMessagingProtocol, aProtocolVersion, senderRoutingId);
	}

	private static UnpackagedMessageState find(Class<? extends UnpackagedMessageState> stateClass, String aMessageId,
			String aMessagingProtocol, String aProtocolVersion, String senderRoutingId)
	{
		LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), stateClass);

		q.appendEQ("messageId", aMessageId);
		q.appendAnd();
		q.appendEQ("messagingProtocol", aMessagingProtocol);
		q.appendAnd();
		q.appendEQ("protocolVersion", aProtocolVersion);

		List states = q.execute();
		for (Object o : states) {
			UnpackagedMessageState state = (UnpackagedMessageState) o;
			RoutingId sender = state.getMessage() == null ? null : state.getMessage().getSenderRoutingId();
			if (senderRoutingId == null || (sender != null && senderRoutingId.equals(sender.getId()))) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Whether another message that is not rejected was received with the same protocol message id,
	 * protocol and version and, when given, the same sender routing id.
	 */
	public static boolean isDuplicate(Message message, String messageId, String messagingProtocol,
			String protocolVersion, String senderRoutingId)
	{
		return isDuplicate(new DuplicateQueryBuilder(message, messageId, messagingProtocol, protocolVersion, senderRoutingId));
	}

	/**
	 * Same as above, also matching the receiver routing id when given.
	 */
	public static boolean isDuplicate(Message message, String messageId, String messagingProtocol,
			String protocolVersion, String senderRoutingId, String receiverRoutingId)
	{
		return isDuplicate(new DuplicateQueryBuilder(message, messageId, messagingProtocol, protocolVersion,
				senderRoutingId, receiverRoutingId));
	}

	/**
	 * Runs the builder's duplicate query; any row found makes the message a duplicate.
	 */
	public static boolean isDuplicate(DuplicateQueryBuilder builder)
	{
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
			ps = c.prepareStatement(builder.toSqlString());
			builder.setParameters(ps);
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException s) {
			throw new UserException("Error checking for a duplicate message", s);
		} finally {
			GIDBUtil.close(rs);
			GIDBUtil.close(ps);
			GIDBUtil.close(c);
		}
	}

	protected static int pcGetManagedFieldCount()
	{
		return 0 + PackagingMessageState.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - UnpackagedMessageState.pcInheritedFieldCount;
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
		int i = index - UnpackagedMessageState.pcInheritedFieldCount;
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

	protected void pcCopyField(UnpackagedMessageState source, int index)
	{
		int i = index - UnpackagedMessageState.pcInheritedFieldCount;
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
		UnpackagedMessageState source = (UnpackagedMessageState) other;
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
	private static int pcInheritedFieldCount = PackagingMessageState.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {};
	static Class packagingMessageStateClass;
	static Class unpackagedMessageStateClass;

	static
	{
		pcFieldTypes = new Class[] {};
		PCRegistry.register(unpackagedMessageStateClass != null ? unpackagedMessageStateClass : (unpackagedMessageStateClass = classForName("com.elronor.collaboration.UnpackagedMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				packagingMessageStateClass != null ? packagingMessageStateClass : (packagingMessageStateClass = classForName("com.elronor.collaboration.PackagingMessageState")), "UnpackagedMessageState", (PersistenceCapable) null);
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
