package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.bundled.SftpBundledServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * PGP is a Business Protocol that service messages to be sent and received via
 * PGP.
 */
@Entity
@Table(name = "Pgp")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class PGP extends BusinessProtocol implements PersistenceCapable, Externalizable {
	/**
	 * Stamped on every new instance by the constructor. It also runs once during class
	 * initialization, when the registration prototype is built.
	 */
	public static final String PROTOCOL_VERSION = "1.0";

	/** Indicates if the message is compressed */
	@Column(name = "Compressed")
	private boolean isCompressed;

	/**
	 * Indicates the compression type of the message Note that if it is set to
	 * UNCOMPRESSED then so is isCompressed.
	 */
	@Persistent
	@Column(name = "CompressionType")
	@Externalizer("getValue")
	@Factory("com.elronor.collaboration.PGPCompressionType.fromString")
	private PGPCompressionType compressionType = PGPCompressionType.ZIP;

	/**
	 * Indicates whether or not the message should be encrypted using an
	 * ASCII-Armor when encrypted
	 */
	@Column(name = "AsciiArmor")
	private boolean isAsciiArmor = false;

	/**
	 * Filled once by the static block below. getValidExchangePointTypes returns this same instance
	 * to every caller.
	 */
	private static final Set<String> validExchangePointTypes = new HashSet<String>();
	static {
		validExchangePointTypes.add(FtpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes
				.add(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes
				.add(FtpBundledServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(FtpsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(SftpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes
				.add(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes
				.add(SftpBundledServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(FileSystemExchangePoint.TRANSPORT_TYPE);
	}

	/**
	 * Constructs a <code>PGP</code> with a new message security and the
	 * protocol version.
	 */
	public PGP() {
		super();
		// Each new PGP gets its own MessageSecurity. This also happens for instances built by
		// copy() and pcNewInstance before their fields are overwritten or cleared.
		setMessageSecurity(new com.elronor.collaboration.MessageSecurity());
		setVersion(PROTOCOL_VERSION);
	}

	/**
	 * Gets if Ascii armoring should be used
	 * 
	 * @return True if ascii armor is to be used, False otherwise
	 */
	public boolean isAsciiArmor() {
		return pcGetisAsciiArmor(this);
	}

	/**
	 * Sets if Ascii armoring should be used
	 * 
	 * @param isAsciiArmor
	 *            True if ascii armor is to be used, False otherwise
	 */
	public void setAsciiArmor(boolean isAsciiArmor) {
		pcSetisAsciiArmor(this, isAsciiArmor);
	}

	
	protected String getDefaultProtocolType() {
		return "PGP";
	}

	/**
	 * Sets the compression type used by this protocol
	 * 
	 * @param compressionType
	 *            non-null compression type
	 * @throws IllegalArgumentException
	 *             if the compression type is null
	 */
	public void setCompressionType(PGPCompressionType compressionType) {
		// Null is rejected before anything is written. The type is stored first, then the flag is
		// derived from it: UNCOMPRESSED gives false, and every other type gives true.
		if (compressionType != null) {
			/*
			 * Keep the isCompressed flag in sync with the compression type
			 */
			pcSetcompressionType(this, compressionType);
			pcSetisCompressed(this,
					(!PGPCompressionType.UNCOMPRESSED.equals(compressionType)));
		} else {
			throw new IllegalArgumentException(
					"NULL compression type is not allowed");
		}
	}

	/**
	 * Gets the compression type used by this protocol
	 * 
	 * @return compression type
	 */
	public PGPCompressionType getCompressionType() {
		/*
		 * Make sure the compression type is in sync with the isCompressed flag
		 */
		if (!pcGetisCompressed(this)) {
			// The flag overrides the stored type, so this getter can write. For example, with the
			// flag false and the type ZLIB, it stores and returns UNCOMPRESSED. On a managed
			// instance this is reported to the state manager as a field change.
			pcSetcompressionType(this, PGPCompressionType.UNCOMPRESSED);
		}
		return pcGetcompressionType(this);
	}

	/**
	 * Returns true if the compression type is NOT PGPCompressionType.UNCOMPRESSED
	 * 
	 * @return True if the compression type is NOT
	 *         PGPCompressionType.UNCOMPRESSED
	 */
	public boolean isCompressed() {
		// Goes through getCompressionType so that a false flag is honoured even if the stored type
		// disagrees.
		return !PGPCompressionType.UNCOMPRESSED.equals(getCompressionType());
	}

	/**
	 * Sets the compressed value
	 * 
	 * @param isCompressed
	 *            Boolean to flag if the value is compressed
	 */
	public void setCompressed(boolean isCompressed) {
		// True always selects ZIP, so calling setCompressed(true) on a ZLIB or BZIP2 protocol
		// switches it to ZIP.
		setCompressionType(isCompressed ? PGPCompressionType.ZIP
				: PGPCompressionType.UNCOMPRESSED);
	}

	/**
	 * Returns a copy of this PGP business protocol.
	 * 
	 * @return a copy of this PGP business protocol
	 */
	
	public Object copy() {
		PGP theCopy = new PGP();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copy the attributes of this class into the specified object. Does
	 * nothing if the specified object is null.
	 * 
	 * @param destination
	 *            The object to copy the specified attributes into.
	 */
	
	public void copyInto(Object destination) {
		// A null destination is ignored. A destination that is not a PGP fails the cast only after
		// the superclass has already copied its fields into it.
		if (destination == null) {
			return;
		}
		PGP theCopy;

		// Let the superclass take care of copying its own pieces:
		super.copyInto(destination);

		// Now, we just take care of ourselves:
		theCopy = (PGP) destination;
		// Raw values are copied through the accessors rather than setCompressionType. This keeps
		// the flag and type exactly as they are, including a null type, which the setter would
		// reject.
		theCopy.pcSetisAsciiArmor(theCopy, pcGetisAsciiArmor(this));
		theCopy.pcSetisCompressed(theCopy, pcGetisCompressed(this));
		theCopy.pcSetcompressionType(theCopy, pcGetcompressionType(this));
	}

	
	/**
	 * Returns the shared static set, not a copy.
	 */
	protected Set getValidExchangePointTypes() {
		return validExchangePointTypes;
	}

	/**
	 * Returns true as default routing is always enabled for PGP.
	 * 
	 * @return true. Default routing is enabled for PGP.
	 */
	
	public boolean isDefaultRouted() {
		return true;
	}

	

	/**
	 * Contract version reported to OpenJPA for this persistence-capable class.
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class businessProtocolClass;

	static Class pgpCompressionTypeClass;

	static Class pgpClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be used inside
	 * static initializers.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Resets to Java defaults, not to the ZIP initializer. After a clear, the type is null and the
	 * flag is false, so getCompressionType then stores UNCOMPRESSED.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		compressionType = null;
		isAsciiArmor = false;
		isCompressed = false;
	}

	/**
	 * The constructor runs before the optional clear. With clear false, the constructor's
	 * MessageSecurity and version remain on the new instance.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		PGP result = new PGP();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		PGP result = new PGP();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * Number of managed fields owned by BusinessProtocol. Absolute field indexes below it belong
	 * to the superclass.
	 */
	private static int pcInheritedFieldCount;

	private static String[] pcFieldNames;

	private static Class[] pcFieldTypes;

	private static byte[] pcFieldFlags;

	private static Class pcPCSuperclass;

	/**
	 * The three fields declared here: compressionType, isAsciiArmor and isCompressed.
	 */
	protected static int pcGetManagedFieldCount() {
		return 3 + BusinessProtocol.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int fieldIndex) {
		// Converts an absolute index to a local one. For example, with 15 inherited fields, index
		// 16 becomes 1, which is isAsciiArmor.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i >= 0) {
			switch (i) {
			case 0:
				compressionType = (PGPCompressionType) pcStateManager
						.replaceObjectField(this, fieldIndex);
				break;
			case 1:
				isAsciiArmor = pcStateManager.replaceBooleanField(this,
						fieldIndex);
				break;
			case 2:
				isCompressed = pcStateManager.replaceBooleanField(this,
						fieldIndex);
				break;
			default:
				// Local indexes above 2 do not belong to any field.
				throw new IllegalArgumentException();
			}
		} else {
			super.pcReplaceField(fieldIndex);
		}
	}

	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i >= 0) {
			switch (i) {
			case 0:
				pcStateManager.providedObjectField(this, fieldIndex,
						compressionType);
				break;
			case 1:
				pcStateManager.providedBooleanField(this, fieldIndex,
						isAsciiArmor);
				break;
			case 2:
				pcStateManager.providedBooleanField(this, fieldIndex,
						isCompressed);
				break;
			default:
				throw new IllegalArgumentException();
			}
		} else {
			super.pcProvideField(fieldIndex);
		}
	}

	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(PGP from, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i >= 0) {
			switch (i) {
			case 0:
				this.compressionType = from.compressionType;
				break;
			case 1:
				this.isAsciiArmor = from.isAsciiArmor;
				break;
			case 2:
				this.isCompressed = from.isCompressed;
				break;
			default:
				throw new IllegalArgumentException();
			}
		} else {
			super.pcCopyField(from, fieldIndex);
		}
	}

	public void pcCopyFields(Object from, int[] fields) {
		PGP f = (PGP) from;
		// Both instances must share one state manager, and it must be non-null. Two unmanaged
		// instances pass the first check and fail the second with IllegalStateException.
		if (f.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(f, fields[i]);
		}
	}

	private static final PGPCompressionType pcGetcompressionType(PGP instance) {
		// Unmanaged instances read the field directly. Managed ones first notify the state
		// manager, which may load the value.
		if (instance.pcStateManager == null) {
			return instance.compressionType;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.compressionType;
	}

	private static final void pcSetcompressionType(PGP instance,
			PGPCompressionType val) {
		if (instance.pcStateManager == null) {
			instance.compressionType = val;
		} else {
			// The field is not assigned here. The state manager receives the old and new values
			// and is responsible for storing the new one.
			instance.pcStateManager.settingObjectField(instance,
					pcInheritedFieldCount + 0, instance.compressionType, val, 0);
		}
	}

	private static final boolean pcGetisAsciiArmor(PGP instance) {
		if (instance.pcStateManager == null) {
			return instance.isAsciiArmor;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return instance.isAsciiArmor;
	}

	private static final void pcSetisAsciiArmor(PGP instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.isAsciiArmor = val;
		} else {
			instance.pcStateManager.settingBooleanField(instance,
					pcInheritedFieldCount + 1, instance.isAsciiArmor, val, 0);
		}
	}

	private static final boolean pcGetisCompressed(PGP instance) {
		if (instance.pcStateManager == null) {
			return instance.isCompressed;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return instance.isCompressed;
	}

	private static final void pcSetisCompressed(PGP instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.isCompressed = val;
		} else {
			instance.pcStateManager.settingBooleanField(instance,
					pcInheritedFieldCount + 2, instance.isCompressed, val, 0);
		}
	}

	protected transient boolean pcVersionInit;

	static {
		// Must be set before PCRegistry.register, and it forces BusinessProtocol's field count to
		// be known first.
		pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
		pcPCSuperclass = businessProtocolClass != null ? businessProtocolClass
				: (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol"));
		// The order of these names matches switch cases 0, 1 and 2 and the offsets used by the
		// accessors.
		pcFieldNames = new String[] { "compressionType", "isAsciiArmor",
				"isCompressed" };
		pcFieldTypes = new Class[] {
				pgpCompressionTypeClass != null ? pgpCompressionTypeClass
						: (pgpCompressionTypeClass = loadClass("com.elronor.collaboration.PGPCompressionType")),
				Boolean.TYPE, Boolean.TYPE };
		pcFieldFlags = new byte[] { 26, 26, 26 };
		// Registers the class together with a prototype, so new PGP() runs during static
		// initialization.
		PCRegistry.register(pgpClass != null ? pgpClass
				: (pgpClass = loadClass("com.elronor.collaboration.PGP")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"PGP", new PGP());
	}

	/**
	 * Must read fields in exactly the order writeExternal writes them, including the inherited
	 * ones.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		pcReadUnmanaged(in);
		// Pairs with the detached state and state manager (possibly null) written first by
		// writeExternal.
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		className = (String) in.readObject();
		enabled = in.readBoolean();
		exchangePoint = (ExchangePoint) in.readObject();
		id = (String) in.readObject();
		integration = in.readBoolean();
		integrationDeliveries = (List) in.readObject();
		// The argument equals the field's position in this read sequence, counting className as 0.
		// Here 5 is integrationDeliveries, 9 is metadataNames, and 15 is compressionType.
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(5);
		}
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		messageSecurity = (MessageSecurity) in.readObject();
		metadataNames = (Set) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(9);
		}
		name = (String) in.readObject();
		party = (Party) in.readObject();
		reliableMessaging = (ReliableMessaging) in.readObject();
		type = (String) in.readObject();
		version = (String) in.readObject();
		compressionType = (PGPCompressionType) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(15);
		}
		isAsciiArmor = in.readBoolean();
		isCompressed = in.readBoolean();
	}

	

	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the state manager writes the detached form itself, none of the fields below are
			// written.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// The null keeps the stream aligned with the two leading readObject calls in
			// readExternal.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeObject(className);
		out.writeBoolean(enabled);
		out.writeObject(exchangePoint);
		out.writeObject(id);
		out.writeBoolean(integration);
		out.writeObject(integrationDeliveries);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(messageSecurity);
		out.writeObject(metadataNames);
		out.writeObject(name);
		out.writeObject(party);
		out.writeObject(reliableMessaging);
		out.writeObject(type);
		out.writeObject(version);
		// Written as stored, which may be null after pcClearFields.
		out.writeObject(compressionType);
		out.writeBoolean(isAsciiArmor);
		out.writeBoolean(isCompressed);
	}

	

	protected void pcWriteUnmanaged(ObjectOutput out)
			throws IOException {
		super.pcWriteUnmanaged(out);
	}

}
