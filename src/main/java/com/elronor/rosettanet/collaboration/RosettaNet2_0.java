/*
 * Defines a persistent RosettaNet collaboration protocol that accepts HTTP, HTTPS, synchronous and
 * SMTP exchange points and is routed by default. Construction stamps a fixed version, and
 * overridden parent hooks return the protocol type, the allowed transport set and the routing
 * flag. The rest follows OpenJPA's PersistenceCapable contract. A static block registers the class
 * and its empty field metadata with PCRegistry, and every field-index method hands work to the
 * RosettaNet parent because this class adds no managed fields. The Externalizable pair writes and
 * reads the detached state and the inherited fields in a single order that must match on both
 * sides.
 */
package com.elronor.rosettanet.collaboration;

import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;

import java.io.Externalizable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Collaboration protocol that supports RosettaNet messaging via HTTP and SMTP.
 * 
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class RosettaNet2_0 extends RosettaNet implements PersistenceCapable, Externalizable {

	public static final String PROTOCOL_VERSION = "1.0";

	/**
	 * One set for all instances. It holds the HTTP-family transport types plus the two SMTP ones
	 * and is filled before the registration block builds its prototype.
	 */
	private static final Set<String> validExchangePointTypes = new HashSet<String>();
	static {
		validExchangePointTypes.add(HttpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(SynchronousExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(SmtpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(SmtpServerExchangePoint.TRANSPORT_TYPE);
	}

	/**
	 * Creates a new <code>RosettaNet2_0</code>.
	 */
	public RosettaNet2_0() {
		super();
		// Set after super() returns, so this version is the one an instance holds even if the
		// parent assigned another.
		setVersion(RosettaNet2_0.PROTOCOL_VERSION);
	}

	/**
	 * Gets the default protocol type assigned to <code>RosettaNet</code> collaboration protocol instances.
	 * 
	 * @return "RosettaNet_2_0"
	 */
	protected String getDefaultProtocolType() {
		return "RosettaNet_2_0";
	}

	protected Set getValidExchangePointTypes() {
		// Gives out the static set itself, not a copy, so all callers share one object.
		return validExchangePointTypes;
	}

	/**
	 * Flag indicating whether RosettaNet 2.0 messages are routed by default.
	 * 
	 * @return true
	 */
	public boolean isDefaultRouted() {
		return true;
	}

	/**
	 * Create a new RosettaNet2_0 protocol in the same state as this protocol
	 */
	public Object copy() {
		// The new object gets its version from its own constructor, and the inherited copyInto
		// then receives it to take on this object's state.
		RosettaNet2_0 c = new RosettaNet2_0();
		copyInto(c);
		return c;
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Wraps the checked lookup failure in NoClassDefFoundError, an unchecked error, which lets the
	 * static initializer call this directly and makes a missing class abort class initialization.
	 */
	static Class classForName(String clazz) {
		try {
			return Class.forName(clazz);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Offset that divides field indexes: below it they belong to the parent; at or above it the pc
	 * field methods throw.
	 */
	private static int pcInheritedFieldCount = RosettaNet.pcGetManagedFieldCount();

	/**
	 * Empty, like the two arrays after it, since no managed fields are declared here; all three go
	 * to PCRegistry.register.
	 */
	private static String[] pcFieldNames = new String[] {};

	private static Class[] pcFieldTypes = new Class[] {};

	private static byte[] pcFieldFlags = new byte[] {};

	private static Class pcPCSuperclass = null;

	// cached class lookups used during enhancement registration
	static Class rosettaNetClass;

	static Class rosettaNet2_0Class;

	static {
		// A cached parent class is reused; otherwise it is loaded by name and saved both as the
		// cache and as pcPCSuperclass.
		if (rosettaNetClass != null) {
			RosettaNet2_0.pcPCSuperclass = rosettaNetClass;
		}
		else {
			rosettaNetClass = RosettaNet2_0.pcPCSuperclass = RosettaNet2_0
			    .classForName("com.elronor.rosettanet.collaboration.RosettaNet");
		}
		// Looks up and caches this class if needed, then registers it with the alias RosettaNet2_0
		// and a new instance as prototype. That instance is built during class initialization,
		// after the earlier static block has filled validExchangePointTypes.
		PCRegistry.register(rosettaNet2_0Class == null ? rosettaNet2_0Class = RosettaNet2_0
		    .classForName("com.elronor.rosettanet.collaboration.RosettaNet2_0")
		    : rosettaNet2_0Class, RosettaNet2_0.pcFieldNames, RosettaNet2_0.pcFieldTypes,
		    RosettaNet2_0.pcFieldFlags, RosettaNet2_0.pcPCSuperclass, "RosettaNet2_0",
		    new com.elronor.rosettanet.collaboration.RosettaNet2_0());
	}

	/**
	 * Resets only what the parent manages, since nothing here is managed.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
	}

	/**
	 * Clears first, then attaches the state manager and copies key fields from the object id, so
	 * clearing cannot wipe the key values.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		RosettaNet2_0 result = new RosettaNet2_0();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * Without an object id, no key fields are copied.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		RosettaNet2_0 result = new RosettaNet2_0();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected transient boolean pcVersionInit = false;

	/**
	 * This class contributes zero fields to the total, which equals the parent's count.
	 */
	protected static int pcGetManagedFieldCount() {
		return 0 + RosettaNet.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index) {
		// For a parent managing, say, 5 fields, index 4 gives -1 and is delegated, while index 5
		// gives 0 and throws IllegalArgumentException.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fields) {
		// Processes indexes in array order; an invalid index stops the loop with earlier
		// replacements already done.
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	@Override
	public void pcProvideField(int index) {
		// Same offset test as pcReplaceField: negative goes to the parent, zero or more throws.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	/**
	 * Typed to this class so the parent's copy receives a matching RosettaNet2_0 instance.
	 */
	protected void pcCopyField(RosettaNet2_0 other, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(other, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields) {
		// Another type fails with ClassCastException before the state manager checks.
		RosettaNet2_0 o = (RosettaNet2_0) other;
		// The state manager must be the same object on both sides, and not null, or nothing is
		// copied.
		if (o.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(o, fields[i]);
		}
	}

	public void readExternal(java.io.ObjectInput in) throws java.io.IOException,
	    java.lang.ClassNotFoundException {
		// Read order mirrors writeExternal exactly, beginning with the unmanaged parent data, then
		// detached state and state manager, then each field; a mismatch shifts every later read.
		this.pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		this.pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
		className = (String) in.readObject();
		enabled = in.readBoolean();
		exchangePoint = (com.elronor.collaboration.transport.ExchangePoint) in.readObject();
		id = (String) in.readObject();
		integration = in.readBoolean();
		integrationDeliveries = (java.util.List) in.readObject();
		// These proxyDetachedDeserialized calls happen only when a state manager came through the
		// stream, and each follows a collection or the final field.
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(5);
		}
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		messageSecurity = (com.elronor.collaboration.MessageSecurity) in.readObject();
		metadataNames = (java.util.Set) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(9);
		}
		name = (String) in.readObject();
		party = (com.elronor.collaboration.Party) in.readObject();
		reliableMessaging = (com.elronor.collaboration.ReliableMessaging) in.readObject();
		type = (String) in.readObject();
		version = (String) in.readObject();
		base64EncodeHttp = in.readBoolean();
		compressionType = (com.elronor.collaboration.CompressionType) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(16);
		}
	}

	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException,
	    java.lang.ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		this.pcWriteUnmanaged(out);
		// When the attached state manager's writeDetached returns true, it has handled the output
		// and nothing else is written here.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		}
		else {
			// Writes the detached state and then a null, which readExternal reads back as the
			// detached state and the state manager.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// Keep this sequence and each primitive write type in step with readExternal, which reads
		// them back one for one.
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
		out.writeBoolean(base64EncodeHttp);
		out.writeObject(compressionType);
	}

	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
		super.pcWriteUnmanaged(out);
	}

}
