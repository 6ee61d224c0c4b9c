/*
 * Persists the "Packaged" step of a message's state history as an OpenJPA entity with one boolean
 * of its own, canExecuteRetry, and offers static lookups for that state. enter() works out the
 * flag from the message's dirty and backup status, runs the inherited entry logic, then copies the
 * message id onto the message. The finders search by message id, optionally with protocol and
 * version, either through a query builder or through plain SQL that keeps only rows whose message
 * is currently "Produced". The pc* methods and the Externalizable pair implement the OpenJPA
 * PersistenceCapable contract for the one added field.
 */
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

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.util.UserException;

@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class PackagedMessageState extends PackagingMessageState implements PersistenceCapable, Externalizable {
	public static final String TYPE = "Packaged";

	@Column(name = "CanExecuteRetry")
	protected boolean canExecuteRetry;

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return TYPE;
	}

	/**
	 * Reads through pcGetcanExecuteRetry so that a managed instance reports the access to its
	 * state manager before the field is read.
	 */
	public boolean canExecuteRetry() {
		return pcGetcanExecuteRetry(this);
	}

	@Override
	public boolean getDoBackup() {
		return getDoBackupInMessageHandler();
	}

	@Override
	public void enter() {
		// Retry is possible when the content is clean, or when it is dirty but backed up
		pcSetcanExecuteRetry(this, !getMessage().isContentDirty() || getMessage().isContentDirty() && getDoBackupInMessageHandler());
		
		super.enter();
		
		// The messageId is read through the getter so a managed instance goes through its
		// StateManager.
		getMessage().setCurrentMessageId(getMessageId());
	}

	/**
	 * Finds the original message with the given MessageId.
	 * 
	 * @return the message, or null if not found
	 */
	public static PackagedMessageState find(String aMessageId, String aMessagingProtocol,
			String aProtocolVersion) {
		LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), PackagedMessageState.class);

		// Each appendEQ is joined by an explicit appendAnd, so all three conditions must match.
		// findFirst yields a single row even if several states share these values.
		q.appendEQ("messageId", aMessageId);
		q.appendAnd();
		q.appendEQ("messagingProtocol", aMessagingProtocol);
		q.appendAnd();
		q.appendEQ("protocolVersion", aProtocolVersion);

		return (PackagedMessageState) q.findFirst();
	}
	
	/**
	 * Finds the original message with the given MessageId.
	 * 
	 * @return the message, or null if not found
	 */
	public static PackagedMessageState find(String aMessageId) {
		LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), PackagedMessageState.class);

		q.appendEQ("messageId", aMessageId);

		return (PackagedMessageState) q.findFirst();
	}
	
	/**
	 * Finds the original message with the given MessageId that has NOT been
	 * delivered.
	 * 
	 * @return the message, or null if not found
	 */
	public static PackagedMessageState findOriginalUndeliveredMessage(String aMessageId, String aMessagingProtocol,
			String aProtocolVersion) {
		PreparedStatement ps = null;
		Connection c = null;
		ResultSet rs = null;

		// IsChild = 0 limits the search to top-level messages, and Type limits it to rows written
		// by this class (TYPE, "Packaged").
		String query = "SELECT t0.OID FROM MESSAGESTATES t0, Messages t1 WHERE t0.MessageOID = t1.OID AND t0.MessageId = ? AND t0.MessagingProtocol = ? AND t0.ProtocolVersion= ? AND t0.Type = ? AND  t1.IsChild = ?";

		try {
			c = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
			ps = c.prepareStatement(query);

			ps.setString(1, aMessageId);
			ps.setString(2, aMessagingProtocol);
			ps.setString(3, aProtocolVersion);
			ps.setString(4, PackagedMessageState.TYPE);
			ps.setInt(5, 0);

			rs = ps.executeQuery();

			PackagedMessageState pm = null;
			Message m = null;

			// Each matching OID is loaded as an entity through the current entity manager, and the
			// first one whose message's current state type is "Produced" is returned. If no row
			// qualifies, the method falls through to return null.
			while (rs.next()) {
				long oid = rs.getLong(1);
				pm = PersistenceUtil.currentEntityManager().find(PackagedMessageState.class, oid);
				m = pm.getMessage();

				if (m.getCurrentStateType().equals("Produced")) {
					return pm;
				}
			}
		} catch (SQLException s) {
			// The checked SQLException is rethrown as OpenJPA's unchecked UserException with the
			// cause attached.
			throw new UserException("Error finding Original Undelivered Message", s);
		} finally {
			// Resources are closed in reverse order of opening, and this also runs on the early
			// return inside the loop.
			GIDBUtil.close(rs);
			GIDBUtil.close(ps);
			GIDBUtil.close(c);
		}

		return null;
	}
	
	/**
	 * Same lookup as the three-argument overload but keyed by message id only, with a retry when
	 * the database reports a deadlock.
	 */
	public static PackagedMessageState findOriginalUndeliveredMessage(String aMessageId) {
		PreparedStatement ps = null;
		Connection c = null;
		ResultSet rs = null;

		String query = "SELECT t0.OID FROM MESSAGESTATES t0, Messages t1 WHERE t0.MessageOID = t1.OID AND t0.MessageId = ? AND t0.Type = ? AND  t1.IsChild = ?";

		while (true) {
			try {
				c = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
				ps = c.prepareStatement(query);

				ps.setString(1, aMessageId);
				ps.setString(2, PackagedMessageState.TYPE);
				ps.setInt(3, 0);

				rs = ps.executeQuery();

				PackagedMessageState pm = null;
				Message m = null;

				while (rs.next()) {
					long oid = rs.getLong(1);
					pm = PersistenceUtil.currentEntityManager().find(PackagedMessageState.class, oid);
					m = pm.getMessage();

					if (m.getCurrentStateType().equals("Produced")) {
						return pm;
					}
				}
				// When no row belongs to a "Produced" message, the result is null. The finally
				// block still closes the result set, statement and connection first.
				return null;
			} catch (SQLException s) {
				// A message containing "deadlock" in any letter case starts the whole query again.
				// The finally block has already closed the old connection, so each attempt opens a
				// fresh one. Any other SQL error ends the loop with a UserException.
				if (s.getMessage().toLowerCase().contains("deadlock"))  {
					continue;
				}
				
				throw new UserException("Error finding Original Undelivered Message", s);
			} finally {
				GIDBUtil.close(rs);
				GIDBUtil.close(ps);
				GIDBUtil.close(c);
			}
		}
	}

	/**
	 * Returns a PackagedReceiptState for true and a PackagedRequestState for false.
	 */
	public static PackagedMessageState createInstance(boolean isReceipt) {
		if (isReceipt) {
			return new PackagedReceiptState();
		} else {
			return new PackagedRequestState();
		}
	}

	protected static int pcGetManagedFieldCount()
	{
		// Adds the one field declared here to the count inherited from PackagingMessageState.
		// Subclasses use the total as the base for their own indexes.
		return 1 + PackagingMessageState.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		// The absolute field index is converted to a local one. Negative values belong to a
		// superclass and are passed up. For example, if the parent manages 30 fields, index 30
		// gives i=0, which is canExecuteRetry, and index 31 throws.
		int i = index - PackagedMessageState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				// The state manager supplies the new value, so it can load or restore the field
				// without going through the setter.
				this.canExecuteRetry = pcStateManager.replaceBooleanField(this, index);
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
		int i = index - PackagedMessageState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				// Hands the current value to the state manager, which reads fields through this
				// callback.
				this.pcStateManager.providedBooleanField(this, index, this.canExecuteRetry);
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

	protected void pcCopyField(PackagedMessageState source, int index)
	{
		int i = index - PackagedMessageState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				// Copies the raw field without notifying any state manager; pcCopyFields checks
				// the preconditions before this is reached.
				this.canExecuteRetry = source.canExecuteRetry;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		PackagedMessageState source = (PackagedMessageState) other;
		// Both instances must share the same non-null state manager. A mismatch throws
		// IllegalArgumentException, and a shared null throws IllegalStateException.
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

	protected static final boolean pcGetcanExecuteRetry(PackagedMessageState state)
	{
		if (state.pcStateManager == null)
		{
			return state.canExecuteRetry;
		}
		// The absolute index is pcInheritedFieldCount + 0 because canExecuteRetry is this class's
		// only managed field.
		state.pcStateManager.accessingField(PackagedMessageState.pcInheritedFieldCount + 0);
		return state.canExecuteRetry;
	}

	protected static final void pcSetcanExecuteRetry(PackagedMessageState state, boolean value)
	{
		if (state.pcStateManager == null)
		{
			state.canExecuteRetry = value;
			return;
		}
		// The field is not assigned here. The manager receives the old and new values and records
		// the change.
		state.pcStateManager.settingBooleanField(state, PackagedMessageState.pcInheritedFieldCount + 0,
				state.canExecuteRetry, value, 0);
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
		// Reads in exactly the order writeExternal writes: detached state, state manager, then
		// inherited fields, with canExecuteRetry last. The same layout appears in
		// PackagedReceiptState, so a change must be made in both.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		this.backupFilename = ((String) input.readObject());
		this.currentExchangePoint = ((ExchangePoint) input.readObject());
		this.data = ((String) input.readObject());
		this.index = input.readLong();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.message = ((Message) input.readObject());
		this.messageContentSize = input.readLong();
		this.previousState = ((MessageState) input.readObject());
		this.transitionTime = input.readLong();
		this.type = ((String) input.readObject());
		this.compressionType = ((CompressionType) input.readObject());
		// These proxyDetachedDeserialized calls follow particular fields as they are read, so they
		// must stay next to those reads if the field order changes.
		if (this.pcStateManager != null)
		{
			this.pcStateManager.proxyDetachedDeserialized(11);
		}
		this.contentMic = ((String) input.readObject());
		this.deliveryNoticeRequested = ((ReceiptType) input.readObject());
		if (this.pcStateManager != null)
		{
			this.pcStateManager.proxyDetachedDeserialized(13);
		}
		this.digestAlgorithm = ((String) input.readObject());
		this.encryptionAlgorithm = ((String) input.readObject());
		this.encryptionCertificateId = ((String) input.readObject());
		this.encryptionPublicKeyId = ((String) input.readObject());
		this.encryptionStrength = input.readInt();
		this.isCompressed = input.readBoolean();
		this.messageId = ((String) input.readObject());
		this.messagingProtocol = ((String) input.readObject());
		this.micAlgorithm = ((String) input.readObject());
		this.protocolVersion = ((String) input.readObject());
		this.receiptMicAlgorithm = ((String) input.readObject());
		this.receiptRequested = ((ReceiptType) input.readObject());
		if (this.pcStateManager != null)
		{
			this.pcStateManager.proxyDetachedDeserialized(25);
		}
		this.signingCertificateId = ((String) input.readObject());
		this.signingPublicKeyId = ((String) input.readObject());
		this.synchronousReceiptRequested = input.readBoolean();
		this.canExecuteRetry = input.readBoolean();
	}

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException
	{
		super.pcWriteUnmanaged(output);
	}

	public void writeExternal(ObjectOutput output)
			throws IOException
	{
		pcWriteUnmanaged(output);
		// A managed instance first offers the stream to writeDetached, and returning true ends the
		// method. An unmanaged instance writes its detached state and a null placeholder instead,
		// which readExternal reads back as the state manager.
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
		output.writeBoolean(this.canExecuteRetry);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	/**
	 * Static initializers run in textual order, so this count and the three arrays below are ready
	 * before the static block registers them.
	 */
	private static int pcInheritedFieldCount = PackagingMessageState.pcGetManagedFieldCount();
	/**
	 * The names, types and flags arrays run in parallel, one entry per local field index.
	 */
	private static String[] pcFieldNames = {
		"canExecuteRetry"
	};
	private static Class[] pcFieldTypes = {
		Boolean.TYPE
	};
	private static byte[] pcFieldFlags = {
		26
	};
	private static Class pcPCSuperclass = (PackagedMessageState.packagingMessageStateClass != null ? PackagedMessageState.packagingMessageStateClass : (PackagedMessageState.packagingMessageStateClass = classForName("com.elronor.collaboration.PackagingMessageState")));
	static Class packagingMessageStateClass;
	static Class packagedMessageStateClass;

	static
	{
		// Registers this class's field metadata with PCRegistry. The instance argument is null
		// because an abstract class cannot supply one.
		PCRegistry.register(packagedMessageStateClass != null ? packagedMessageStateClass : (packagedMessageStateClass = classForName("com.elronor.collaboration.PackagedMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PackagedMessageState", (PersistenceCapable) null);
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is turned into an unchecked NoClassDefFoundError, so it can be
			// thrown from static initializers.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields()
	{
		super.pcClearFields();
		// Resets the local field after the inherited fields have been cleared.
		this.canExecuteRetry = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		// Always throws, because an abstract class cannot supply new instances. Concrete
		// subclasses override both pcNewInstance variants.
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		throw new UserException();
	}
}
