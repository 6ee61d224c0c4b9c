/*
 * Defines a pass-through business protocol of type RAW at protocol version 1.0 that always asks
 * for default routing and accepts only the exchange point types held in a shared static set.
 * Copying creates a new instance and lets BusinessProtocol copy the fields, since this class adds
 * none. The remaining methods implement OpenJPA's PersistenceCapable contract: field operations
 * hand inherited indexes to BusinessProtocol and reject the rest, and Externalizable serialization
 * writes the detached state, the state manager and the inherited fields in one fixed order that
 * reading must follow. Static initializers fill the type set and register the class with
 * PCRegistry when the class loads.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiSynchronousExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.bundled.SftpBundledServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A virtual protocol that serves a pass-through mode for a party.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class RawMessageDelivery extends BusinessProtocol implements PersistenceCapable, Externalizable {
	
	/**
	 * The current protocol version.
	 */
	public static final String PROTOCOL_VERSION = "1.0";

	/**
	 * The subset of defined exchange point types supported as used as
	 * transport information for a raw protocol.
	 */
	private static final Set<String> validExchangePointTypes =
			new HashSet<String>();
	static {
		// Each call stores one transport type string; a HashSet keeps a single entry if two
		// exchange point classes share the same constant, so the set's size need not match the
		// number of calls.
		validExchangePointTypes.add(ApiExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(AsynchronousJmsExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(AsynchronousXibExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(B2BiExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(B2BiSynchronousExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(FileSystemExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpBundledServerExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpEmbeddedServerExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(JmsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(MllpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(MllpTlsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(MllpServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(MllpTlsServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(MQSeriesExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(MQSeriesSslExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(PluggableExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(PluggableServerExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(SftpBundledServerExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(SftpEmbeddedServerExchangePoint
				.TRANSPORT_TYPE);
		validExchangePointTypes.add(SftpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(XibExchangePoint.TRANSPORT_TYPE);
	}

	// Persistence enhancement metadata.
	private static int pcInheritedFieldCount;
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	static Class businessProtocolClass;
	static Class rawMessageDeliveryClass;

	static {
		// Static blocks run in text order, so the type set is already filled when registration
		// below builds its template instance; this count marks where BusinessProtocol's field
		// indexes end.
		pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
		// Reuses the cached BusinessProtocol class when it is already set, otherwise loads it by
		// name and caches it.
		pcPCSuperclass = (businessProtocolClass != null) ? businessProtocolClass
				: (businessProtocolClass = classForName("com.elronor.collaboration.BusinessProtocol"));
		pcFieldNames = new String[0];
		pcFieldTypes = new Class[0];
		pcFieldFlags = new byte[0];
		// Registers the class with no fields of its own, BusinessProtocol as the persistent
		// superclass, the alias RawMessageDelivery and a template instance made through the public
		// constructor.
		PCRegistry.register((rawMessageDeliveryClass != null) ? rawMessageDeliveryClass
				: (rawMessageDeliveryClass = classForName("com.elronor.collaboration.RawMessageDelivery")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RawMessageDelivery",
				new RawMessageDelivery());
	}

	/**
	 * Create an empty RawMessageDelivery businessprotocol object.
	 */
	public RawMessageDelivery() {
		super();
		// Every new instance starts at version 1.0, including the template registered with
		// PCRegistry and the objects built by copy and pcNewInstance.
		setVersion(PROTOCOL_VERSION);
	}

	/**
	 * Returns the type of this protocol.  Subclasses should override this if
	 * they wish to implement their own type.
	 *
	 * @return the protocol type identifier
	 */
	protected String getDefaultProtocolType() {
		return "RAW";
	}

	/**
	 * Returns an indication of whether all nodes routing messaged to this party
	 * must use Default Routing rather than Custom Routing defined in the route
	 * table.
	 *
	 * @return whether default routing is required
	 */
	public boolean isDefaultRouted() {
		// No condition is checked, so every instance reports that default routing is required.
		return true;
	}

	/**
	 * Returns a new copy of this object.
	 *
	 * @return the copied {@link Copyable} object
	 */
	public Object copy() {
		// The copy starts as a fresh instance at version 1.0, and copyInto then fills it from this
		// object.
		Object theCopy = new RawMessageDelivery();
		this.copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies the contents of this {@link Copyable} object into the destination. 
	 * If the destination is <code>null</code>, no operation is performed.
	 */
	public void copyInto(Object destination) {
		// A null destination returns before the superclass is reached; otherwise BusinessProtocol
		// does all the copying, since this class has no fields of its own.
		if( destination == null ) return;
		super.copyInto( destination );
	}

	/**
	 * Return the set of defined exchange point types supporte by this
	 * protocol.
	 *
	 * @return the set of exchange point type strings
	 */
	protected Set getValidExchangePointTypes() {
		// Returns the shared static set itself rather than a copy, so a change made through this
		// reference is seen by every instance.
		return validExchangePointTypes;
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class becomes a NoClassDefFoundError, which aborts class initialization
			// instead of requiring a throws clause on the static blocks.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields() {
		super.pcClearFields();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		// The new instance is bound to the given state manager; when clear is true its fields are
		// reset first, and its key fields are then filled from the object id.
		RawMessageDelivery result = new RawMessageDelivery();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		RawMessageDelivery result = new RawMessageDelivery();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		return 0 + BusinessProtocol.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// Example: if BusinessProtocol manages 15 fields, index 14 gives -1 and goes to the
		// superclass, while index 15 gives 0 and throws, because this class adds no field to
		// handle it.
		if (index - pcInheritedFieldCount < 0) {
			super.pcReplaceField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	public void pcProvideField(int index) {
		if (index - pcInheritedFieldCount < 0) {
			super.pcProvideField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	protected void pcCopyField(RawMessageDelivery from, int index) {
		if (index - pcInheritedFieldCount < 0) {
			super.pcCopyField(from, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object from, int[] indices) {
		// The cast throws ClassCastException when from is not a RawMessageDelivery; after that
		// both objects must share the same state manager, and it must not be null.
		RawMessageDelivery other = (RawMessageDelivery) from;
		if (other.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(other, indices[i]);
		}
	}

	/**
	 * Reads in exactly the order writeExternal writes, using the same primitive or object read for
	 * each field, so a change to either method must be mirrored in the other.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// Restored before the fields are read, so the two proxy calls below can tell whether a
		// state manager exists; it is null when the writer had none.
		pcReplaceStateManager((StateManager) in.readObject());
		this.className = (String) in.readObject();
		this.enabled = in.readBoolean();
		this.exchangePoint = (ExchangePoint) in.readObject();
		this.id = (String) in.readObject();
		this.integration = in.readBoolean();
		this.integrationDeliveries = (List) in.readObject();
		// Made only for the List and the Set, right after each is read, and skipped when no state
		// manager was restored.
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(5);
		}
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.messageSecurity = (MessageSecurity) in.readObject();
		this.metadataNames = (Set) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(9);
		}
		this.name = (String) in.readObject();
		this.party = (Party) in.readObject();
		this.reliableMessaging = (ReliableMessaging) in.readObject();
		this.type = (String) in.readObject();
		this.version = (String) in.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// With a state manager, writeDetached may write the whole detached form; if it returns
		// true nothing more is written, otherwise the fields below still follow.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(pcGetDetachedState());
			// Fills the state manager slot, which readExternal reads back and passes to
			// pcReplaceStateManager.
			out.writeObject(null);
		}
		// From here on the fields go out alphabetically from className to version, using
		// writeBoolean, writeLong and writeInt for primitives, and readExternal reads them back
		// with the matching calls.
		out.writeObject(this.className);
		out.writeBoolean(this.enabled);
		out.writeObject(this.exchangePoint);
		out.writeObject(this.id);
		out.writeBoolean(this.integration);
		out.writeObject(this.integrationDeliveries);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.messageSecurity);
		out.writeObject(this.metadataNames);
		out.writeObject(this.name);
		out.writeObject(this.party);
		out.writeObject(this.reliableMessaging);
		out.writeObject(this.type);
		out.writeObject(this.version);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

}
