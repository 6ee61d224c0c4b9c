/*
 * Persists a CPPA endpoint, a URI plus an endpoint type, as a JPA entity in the Endpoints table,
 * and lets OpenJPA track it through a StateManager. Public getters and setters go through static
 * pc accessors, which report each read or write to the StateManager by field index when one is
 * attached and touch the field directly when none is. Field indices are pcInheritedFieldCount plus
 * the position in pcFieldNames (endpointType 0, jpaId 1, jpaVersion 2, uri 3), and the replace,
 * provide and copy switches, the accessors and both externalization methods all use that order.
 * The static block registers the class metadata with PCRegistry when the class loads.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.EndpointTypeType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "Endpoints")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
	"NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Endpoint extends AbstractPersistableObject implements PersistenceCapable, Externalizable {


	// Reads through pcGetjpaId, so a managed instance reports the access to its StateManager
	// before the key is returned.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	// Key filled by @GeneratedValue; pcCopyKeyFieldsFromObjectId sets it from a LongId, and
	// pcNewObjectIdInstance() wraps it in one.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version; pcIsDetached treats a nonzero value on an unmanaged instance as
	// detached.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "EndpointURI")
	private String uri;

	public Endpoint() {
		super();
	}

	// Runs the no-arg constructor first, then copies uri and type from the v20b endpoint, which
	// must not be null.
	public Endpoint(final com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint endpoint) {
		this();
		parseEndpoint(endpoint);
	}

	public String getUri() {
		return pcGeturi(this);
	}

	public void setUri(final String uri) {
		pcSeturi(this, uri);

	}

	// Holds the string value of an EndpointTypeType; getEndpointType maps it back through
	// EndpointTypeType.getEndpointTypeType.
	@Column(name = "EndpointType")
	private String endpointType;

	public EndpointTypeType getEndpointType() {
		return EndpointTypeType.getEndpointTypeType(pcGetendpointType(this));
	}

	// type must not be null, since type.getValue() would throw NullPointerException.
	public void setEndpointType(final EndpointTypeType type) {

		pcSetendpointType(this, type.getValue());
	}

	// uri is set through pcSeturi, but the type goes through setEndpointType, so a source whose
	// getType() returns null throws NullPointerException.
	protected void parseEndpoint(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint endpoint) {

		pcSeturi(this, endpoint.getUri());
		setEndpointType(endpoint.getType());

	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Array position is the local field index used by every switch below and by the
	// pcInheritedFieldCount + n offsets in the accessors, so the order must not change.
	private static String[] pcFieldNames = { "endpointType", "jpaId", "jpaVersion", "uri" };

	// Parallel to pcFieldNames: String, long, int, String; the String Class is looked up once
	// through class$ and cached in class$Ljava$lang$String.
	private static Class[] pcFieldTypes = {
			(Endpoint.class$Ljava$lang$String != null) ? Endpoint.class$Ljava$lang$String : (Endpoint.class$Ljava$lang$String = class$("java.lang.String")),
			Long.TYPE, Integer.TYPE,
			(Endpoint.class$Ljava$lang$String != null) ? Endpoint.class$Ljava$lang$String : (Endpoint.class$Ljava$lang$String = class$("java.lang.String")) };

	private static byte[] pcFieldFlags = { 26, 26, 21, 26 };

	// Nothing here assigns it, so PCRegistry receives null as the persistence-capable superclass.
	private static Class pcPCSuperclass;

	// Set when the version is loaded by the StateManager or written by pcSetjpaVersion while
	// unmanaged; lets pcIsDetached tell a version explicitly set to 0 from one never set.
	protected transient boolean pcVersionInit;

	// Null while the instance is unmanaged; most pc methods then fall back to direct field access
	// or fixed answers such as false or null.
	protected transient StateManager pcStateManager;

	// Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError; used to
	// fill the lazily cached Class fields.
	static Class class$(final String string) {
		try {
			return Class.forName(string);
		} catch (final ClassNotFoundException classNotFoundException) {
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}

	// Nothing assigns it, so it stays 0 and global indices equal local ones; for example uri is 0
	// + 3 = 3.
	private static int pcInheritedFieldCount;

	static Class class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint;
	// Written as-is by writeExternal when unmanaged and restored by readExternal before the
	// StateManager.
	private transient Object pcDetachedState;

	static Class class$Ljava$lang$String;

	static {
		// Passes the metadata arrays, a null superclass, the alias "Endpoint" and a prototype
		// instance whose pcNewInstance methods can create further instances.
		PCRegistry.register(
				class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint != null
						? class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint
						: (class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint = class$(
								"com.elronor.webservices.collaboration.profiles.cppa.Endpoint")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Endpoint", new Endpoint());
	}

	// Resets every field to its Java default without notifying any StateManager; pcNewInstance
	// calls it only when clear is true.
	protected void pcClearFields() {
		this.endpointType = null;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.uri = null;
	}

	// The new instance takes sm and reads its jpaId from oid, which must be a LongId or a
	// ClassCastException follows.
	public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid, final boolean clear) {
		Endpoint o = new Endpoint();
		if (clear) {
			o.pcClearFields();
		}
		o.pcStateManager = sm;
		o.pcCopyKeyFieldsFromObjectId(oid);
		return o;
	}

	public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
		Endpoint o = new Endpoint();
		if (clear) {
			o.pcClearFields();
		}
		o.pcStateManager = sm;
		return o;
	}

	static protected int pcGetManagedFieldCount() {
		return 4;
	}

	// Loads one field from the StateManager; indices outside 0..3 after the offset throw
	// IllegalArgumentException, and loading the version also sets pcVersionInit.
	public void pcReplaceField(final int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
		case 0:
			this.endpointType = pcStateManager.replaceStringField(this, fieldIndex);
			break;

		case 1:
			this.jpaId = pcStateManager.replaceLongField(this, fieldIndex);
			break;

		case 2:
			this.jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
			this.pcVersionInit = true;
			break;

		case 3:
			this.uri = pcStateManager.replaceStringField(this, fieldIndex);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	// Replaces in array order; an invalid index throws part-way, leaving the earlier fields
	// already replaced.
	public void pcReplaceFields(final int[] fields) {
		int length = fields.length;
		for (int i = 0; i < length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	// Hands the current raw value of one field to the StateManager without changing it, using the
	// same index mapping as pcReplaceField.
	public void pcProvideField(final int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
		case 0:
			pcStateManager.providedStringField(this, fieldIndex, this.endpointType);
			break;

		case 1:
			pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
			break;

		case 2:
			pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
			break;

		case 3:
			pcStateManager.providedStringField(this, fieldIndex, this.uri);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(final int[] fields) {
		int length = fields.length;
		for (int i = 0; i < length; i++) {
			pcProvideField(fields[i]);
		}
	}

	// Copies o's raw field value, bypassing StateManager notification.
	protected void pcCopyField(final Endpoint o, final int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
		case 0:
			this.endpointType = o.endpointType;
			break;
		case 1:
			this.jpaId = o.jpaId;
			break;
		case 2:
			this.jpaVersion = o.jpaVersion;
			break;
		case 3:
			this.uri = o.uri;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	// Both instances must share one non-null StateManager: a mismatch throws
	// IllegalArgumentException first, and two null managers throw IllegalStateException.
	public void pcCopyFields(final Object pc, final int[] fields) {
		Endpoint o;
		o = (Endpoint) pc;
		if (o.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		int length = fields.length;
		for (int i = 0; i < length; i++) {
			pcCopyField(o, fields[i]);
		}
	}

	public Object pcGetGenericContext() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isDeleted();
	}

	// An unmanaged instance is never dirty; a managed one goes through
	// RedefinitionHelper.dirtyCheck before its isDirty answer is returned.
	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		}
		StateManager sm = pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.serializing();
	}

	public void pcDirty(final String fieldName) {
		if (pcStateManager == null) {
			return;
		}
		pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	// Unmanaged, the local version is boxed into an Integer; managed, the StateManager's version
	// object is returned instead.
	public Object pcGetVersion() {
		if (pcStateManager == null) {
			return new Integer(jpaVersion);
		}
		return pcStateManager.getVersion();
	}

	// Synchronized so replacements do not interleave; an existing manager decides the result
	// through replaceStateManager, while the first manager is stored directly.
	public synchronized void pcReplaceStateManager(final StateManager sm) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
			return;
		}
		this.pcStateManager = sm;
	}

	// Copying the key into an existing id object is not supported here; both overloads throw
	// InternalException.
	public void pcCopyKeyFieldsToObjectId(final FieldSupplier fs, final Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(final Object oid) {
		throw new InternalException();
	}

	// Passes the LongId value to fc as the jpaId slot, pcInheritedFieldCount + 1.
	public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fc, final Object oid) {
		LongId o = (LongId) oid;
		fc.storeLongField(pcInheritedFieldCount + 1, o.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(final Object oid) {
		LongId o = (LongId) oid;
		this.jpaId = o.getId();
	}

	// Builds a LongId for this class from the key's string form; o must be a String.
	public Object pcNewObjectIdInstance(final Object o) {
		return new LongId(class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint != null
				? class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint
				: (class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint = class$("com.elronor.webservices.collaboration.profiles.cppa.Endpoint")), (String) o);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId(class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint != null
				? class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint
				: (class$Lcom$elronor$webservices$collaboration$profiles$cppa$Endpoint = class$("com.elronor.webservices.collaboration.profiles.cppa.Endpoint")), jpaId);
	}

	// A managed read is reported through accessingField before the raw value is returned; an
	// unmanaged one returns the field directly.
	private final static String pcGetendpointType(final Endpoint instance) {
		if (instance.pcStateManager == null) {
			return instance.endpointType;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(fieldIndex);
		return instance.endpointType;
	}

	// When managed, the field is not assigned here; settingStringField receives the old and new
	// values and the StateManager handles the write.
	private final static void pcSetendpointType(final Endpoint instance, final String val) {
		if (instance.pcStateManager == null) {
			instance.endpointType = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.endpointType, val, 0);
	}

	private final static long pcGetjpaId(final Endpoint instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaId;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(fieldIndex);
		return instance.jpaId;
	}

	private final static void pcSetjpaId(final Endpoint instance, final long val) {
		if (instance.pcStateManager == null) {
			instance.jpaId = val;
			return;
		}
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.jpaId, val, 0);
	}

	private final static int pcGetjpaVersion(final Endpoint instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaVersion;
		}
		int fieldIndex = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(fieldIndex);
		return instance.jpaVersion;
	}

	// Unlike the other setters, an unmanaged version write also sets pcVersionInit.
	private final static void pcSetjpaVersion(final Endpoint instance, final int val) {
		if (instance.pcStateManager == null) {
			instance.jpaVersion = val;
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.jpaVersion, val, 0);
	}

	private final static String pcGeturi(final Endpoint instance) {
		if (instance.pcStateManager == null) {
			return instance.uri;
		}
		int fieldIndex = pcInheritedFieldCount + 3;
		instance.pcStateManager.accessingField(fieldIndex);
		return instance.uri;
	}

	private final static void pcSeturi(final Endpoint instance, final String val) {
		if (instance.pcStateManager == null) {
			instance.uri = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.uri, val, 0);
	}

	// Returns one of three answers: the StateManager decides when present; otherwise a detached
	// state other than null or DESERIALIZED, a nonzero version or pcVersionInit means detached,
	// and null means undetermined. A fresh new Endpoint() with version 0 therefore returns null.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		if ((pcGetDetachedState() == null) || (pcGetDetachedState() == PersistenceCapable.DESERIALIZED)) {
			if (this.jpaVersion != (0)) {
				return Boolean.TRUE;
			}
			if (pcVersionInit) {
				return Boolean.TRUE;
			}
			return null;
		}
		return Boolean.TRUE;
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(final Object state) {
		pcDetachedState = state;
	}

	// Reads in the order writeExternal writes: unmanaged hook, detached state, StateManager, then
	// endpointType, jpaId, jpaVersion and uri, assigned directly to the fields.
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		this.endpointType = (String) in.readObject();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.uri = (String) in.readObject();
	}

	// Empty hook for extra non-persistent data; it must read exactly what pcWriteUnmanaged writes.
	protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException {
	}

	// A StateManager may write the whole object through writeDetached and return true, ending
	// here; with none, the detached state and a null manager are written to match readExternal's
	// two readObject calls.
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeObject(this.endpointType);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.uri);
	}

	// Empty counterpart to pcReadUnmanaged; both must stay symmetric.
	protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {
	}

}
