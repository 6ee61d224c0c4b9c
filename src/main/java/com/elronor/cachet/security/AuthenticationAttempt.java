/*
 * Persists one record per user id holding an attempt counter and the time it was created or last
 * incremented, in table AuthenticationAttempts, with a generated long key and a version column. It
 * carries OpenJPA's PersistenceCapable contract itself. Every getter and incrementCounter goes
 * through static pcGet/pcSet helpers, which touch the fields directly when no StateManager is
 * attached and otherwise tell the StateManager about each read and write. The StateManager moves
 * values in and out by field index (0 attemptNumber, 1 jpaId, 2 jpaVersion, 3 timestamp, 4
 * userId), the same order as pcFieldNames. Externalizable serialization writes the detached state
 * and then the five fields in the order readExternal reads them back.
 */
package com.elronor.cachet.security;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;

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
@Table(name = "AuthenticationAttempts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL", "SE_TRANSIENT_FIELD_NOT_RESTORED" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class AuthenticationAttempt implements Serializable, PersistenceCapable, Externalizable {

	private static final long serialVersionUID = 3476380826828271868L;

	// Generated primary key; it is also the value wrapped in the LongId object ids built and read
	// below.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version; when no StateManager is attached, a non-zero value makes
	// pcIsDetached report TRUE.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "userId")
	String userId;

	// Starts at 0 in the public constructor and rises by one per incrementCounter.
	@Column(name = "attemptNumber")
	int attemptNumber;

	// Epoch milliseconds of construction or of the latest incrementCounter call.
	@Column(name = "attemptTimestamp")
	long timestamp;

	// Never assigned, so it stays 0 and every absolute field index below equals the position in
	// pcFieldNames.
	private static int pcInheritedFieldCount;
	static Class stringClass;
	// This order fixes the field indexes used by every switch and pcGet/pcSet helper; a new or
	// renamed field must keep the names, types, flags, count and switches in matching positions.
	private static String pcFieldNames[] = new String[] { "attemptNumber", "jpaId", "jpaVersion", "timestamp", "userId" };
	// Types line up by position with pcFieldNames, so String sits last for userId.
	private static Class pcFieldTypes[] = new Class[] { Integer.TYPE, Long.TYPE, Integer.TYPE, Long.TYPE,
			(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")) };
	private static byte pcFieldFlags[] = { 26, 26, 21, 26, 26 };
	// Stays null because the class has no persistent superclass; it is passed to PCRegistry as
	// such.
	private static Class pcPCSuperclass;
	// Set whenever the version is assigned by pcReplaceField or by an unmanaged pcSetjpaVersion,
	// so pcIsDetached can answer TRUE even when the version value is 0.
	protected transient boolean pcVersionInit;
	// Null while the object is unmanaged; every pc* method branches on this to choose between
	// direct field access and delegation.
	protected transient StateManager pcStateManager;
	static Class attemptClass;
	// Opaque detached state; writeExternal writes it out when no StateManager is attached.
	private transient Object pcDetachedState;

	static {
		// Runs after the static field initializers above, so the name, type and flag arrays are
		// already filled; the no-arg instance registered here serves as the prototype that
		// pcNewInstance is called on.
		PCRegistry.register(
				(attemptClass != null) ? attemptClass : (attemptClass = classForName("com.elronor.cachet.security.AuthenticationAttempt")), pcFieldNames,
				pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AuthenticationAttempt", new AuthenticationAttempt());
	}

	// Sets fields directly rather than through pcSet helpers, since a freshly constructed object
	// has no StateManager yet.
	public AuthenticationAttempt(final String userid) {
		this.userId = userid;
		this.attemptNumber = 0;
		this.timestamp = new Date().getTime();
	}

	// Each getter calls its pcGet helper so an attached StateManager can load the field before it
	// is read.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public String getUserId() {
		return pcGetuserId(this);
	}

	public long getTimestamp() {
		return pcGettimestamp(this);
	}

	public int getAttemptNumber() {
		return pcGetattemptNumber(this);
	}

	// Reads through pcGet so a managed instance loads the current count first, then writes through
	// pcSet so both changes reach the StateManager; for example count 2 becomes 3 and the
	// timestamp becomes now.
	public void incrementCounter() {
		pcSetattemptNumber(this, pcGetattemptNumber(this) + 1);
		pcSettimestamp(this, new Date().getTime());
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * OpenJPA enhanced constructor
	 */
	public AuthenticationAttempt() {
	}

	// Converts the checked ClassNotFoundException into an Error so this can be called from static
	// field initializers and the static block, which cannot throw checked exceptions.
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default; pcNewInstance calls it only when clear is
	// true.
	protected void pcClearFields() {
		this.attemptNumber = 0;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.timestamp = 0L;
		this.userId = null;
	}

	// Called on the registered prototype: makes a fresh instance, optionally clears it, attaches
	// sm and copies the key out of oid, which must be a LongId or the cast throws
	// ClassCastException.
	public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid, final boolean clear) {
		final AuthenticationAttempt result = new AuthenticationAttempt();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
		final AuthenticationAttempt result = new AuthenticationAttempt();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	// Must equal the length of pcFieldNames and the number of switch cases.
	protected static int pcGetManagedFieldCount() {
		return 5;
	}

	// The StateManager pushes a value in for an absolute index; after subtracting the inherited
	// count, anything outside 0 to 4 throws IllegalArgumentException, so index 2, for example,
	// loads jpaVersion and marks pcVersionInit.
	public void pcReplaceField(final int index) {
		final int i = index - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
			case 0 :
				this.attemptNumber = this.pcStateManager.replaceIntField(this, index);
				return;
			case 1 :
				this.jpaId = this.pcStateManager.replaceLongField(this, index);
				return;
			case 2 :
				this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
				this.pcVersionInit = true;
				return;
			case 3 :
				this.timestamp = this.pcStateManager.replaceLongField(this, index);
				return;
			case 4 :
				this.userId = this.pcStateManager.replaceStringField(this, index);
				return;
		}
		throw new IllegalArgumentException();
	}

	// Applies indexes in array order; a bad index throws after the earlier ones have already been
	// applied.
	public void pcReplaceFields(final int[] fields) {
		for (int index = 0; index < fields.length; index++) {
			pcReplaceField(fields[index]);
		}
	}

	// Reverse of pcReplaceField: hands the current raw value of the indexed field to the
	// StateManager.
	public void pcProvideField(final int index) {
		final int i = index - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
			case 0 :
				this.pcStateManager.providedIntField(this, index, this.attemptNumber);
				return;
			case 1 :
				this.pcStateManager.providedLongField(this, index, this.jpaId);
				return;
			case 2 :
				this.pcStateManager.providedIntField(this, index, this.jpaVersion);
				return;
			case 3 :
				this.pcStateManager.providedLongField(this, index, this.timestamp);
				return;
			case 4 :
				this.pcStateManager.providedStringField(this, index, this.userId);
				return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(final int[] fields) {
		for (int index = 0; index < fields.length; index++) {
			pcProvideField(fields[index]);
		}
	}

	// Copies the raw field from obj without notifying any StateManager, using the same index
	// mapping as the switches above.
	protected void pcCopyField(final AuthenticationAttempt obj, final int index) {
		final int i = index - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
			case 0 :
				this.attemptNumber = obj.attemptNumber;
				return;
			case 1 :
				this.jpaId = obj.jpaId;
				return;
			case 2 :
				this.jpaVersion = obj.jpaVersion;
				return;
			case 3 :
				this.timestamp = obj.timestamp;
				return;
			case 4 :
				this.userId = obj.userId;
				return;
		}
		throw new IllegalArgumentException();
	}

	// Both instances must share one non-null StateManager: a mismatch throws
	// IllegalArgumentException first, and only when both are null does the second check throw
	// IllegalStateException.
	public void pcCopyFields(final Object obj, final int[] fields) {
		final AuthenticationAttempt other = (AuthenticationAttempt) obj;
		if (other.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int index = 0; index < fields.length; index++) {
			pcCopyField(other, fields[index]);
		}
	}

	// This and the status queries below return the unmanaged answer (null or false) when no
	// StateManager is attached and delegate otherwise.
	public Object pcGetGenericContext() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		final StateManager sm = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.serializing();
	}

	// Ignored when unmanaged, so no dirty tracking happens on detached or new objects.
	public void pcDirty(final String fieldName) {
		if (this.pcStateManager == null) {
			return;
		}
		this.pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	// Unmanaged instances report their own boxed jpaVersion; managed ones report whatever the
	// StateManager holds.
	public Object pcGetVersion() {
		if (this.pcStateManager == null) {
			return new Integer(this.jpaVersion);
		}
		return this.pcStateManager.getVersion();
	}

	// Synchronized so concurrent attach calls cannot interleave; when a manager is already
	// attached, that manager decides the replacement.
	public synchronized void pcReplaceStateManager(final StateManager sm) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
			return;
		}
		this.pcStateManager = sm;
	}

	public void pcCopyKeyFieldsToObjectId(final FieldSupplier supplier, final Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(final Object oid) {
		throw new InternalException();
	}

	// Feeds the LongId value to the consumer at index 1, the jpaId slot.
	public void pcCopyKeyFieldsFromObjectId(final FieldConsumer consumer, final Object oid) {
		final long id = ((LongId) oid).getId();
		consumer.storeLongField(1 + pcInheritedFieldCount, id);
	}

	public void pcCopyKeyFieldsFromObjectId(final Object oid) {
		this.jpaId = ((LongId) oid).getId();
	}

	// Builds an id from a String form of the key; any other argument type throws
	// ClassCastException at the cast.
	public Object pcNewObjectIdInstance(final Object o) {
		return new LongId((attemptClass != null) ? attemptClass : (attemptClass = classForName("com.elronor.cachet.security.AuthenticationAttempt")),
				(String) o);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId((attemptClass != null) ? attemptClass : (attemptClass = classForName("com.elronor.cachet.security.AuthenticationAttempt")),
				this.jpaId);
	}

	// Shared pcGet pattern: when managed, accessingField lets the StateManager load the field
	// before the raw read.
	final static int pcGetattemptNumber(final AuthenticationAttempt instance) {
		if (instance.pcStateManager == null) {
			return instance.attemptNumber;
		}
		instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
		return instance.attemptNumber;
	}

	// Shared pcSet pattern: when managed, the field is not written here; the StateManager receives
	// the old and new values instead.
	final static void pcSetattemptNumber(final AuthenticationAttempt instance, final int key) {
		if (instance.pcStateManager == null) {
			instance.attemptNumber = key;
			return;
		}
		instance.pcStateManager.settingIntField(instance, 0 + pcInheritedFieldCount, instance.attemptNumber, key, 0);
	}

	private final static long pcGetjpaId(final AuthenticationAttempt instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaId;
		}
		instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
		return instance.jpaId;
	}

	private final static void pcSetjpaId(final AuthenticationAttempt instance, final long key) {
		if (instance.pcStateManager == null) {
			instance.jpaId = key;
			return;
		}
		instance.pcStateManager.settingLongField(instance, 1 + pcInheritedFieldCount, instance.jpaId, key, 0);
	}

	private final static int pcGetjpaVersion(final AuthenticationAttempt instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaVersion;
		}
		instance.pcStateManager.accessingField(2 + pcInheritedFieldCount);
		return instance.jpaVersion;
	}

	// The unmanaged branch also sets pcVersionInit, which pcIsDetached checks.
	private final static void pcSetjpaVersion(final AuthenticationAttempt instance, final int key) {
		if (instance.pcStateManager == null) {
			instance.jpaVersion = key;
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(instance, 2 + pcInheritedFieldCount, instance.jpaVersion, key, 0);
	}

	final static long pcGettimestamp(final AuthenticationAttempt instance) {
		if (instance.pcStateManager == null) {
			return instance.timestamp;
		}
		instance.pcStateManager.accessingField(3 + pcInheritedFieldCount);
		return instance.timestamp;
	}

	final static void pcSettimestamp(final AuthenticationAttempt instance, final long key) {
		if (instance.pcStateManager == null) {
			instance.timestamp = key;
			return;
		}
		instance.pcStateManager.settingLongField(instance, 3 + pcInheritedFieldCount, instance.timestamp, key, 0);
	}

	final static String pcGetuserId(final AuthenticationAttempt instance) {
		if (instance.pcStateManager == null) {
			return instance.userId;
		}
		instance.pcStateManager.accessingField(4 + pcInheritedFieldCount);
		return instance.userId;
	}

	final static void pcSetuserId(final AuthenticationAttempt instance, final String key) {
		if (instance.pcStateManager == null) {
			instance.userId = key;
			return;
		}
		instance.pcStateManager.settingStringField(instance, 4 + pcInheritedFieldCount, instance.userId, key, 0);
	}

	// Three-valued: a managed instance gets TRUE or FALSE from its StateManager; an unmanaged one
	// is TRUE if it has real detached state, a non-zero version or a version ever set, and null
	// otherwise, so new AuthenticationAttempt("u") gives null.
	public Boolean pcIsDetached() {
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		// The DESERIALIZED marker does not count as detached state here.
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		}
		if (this.jpaVersion != 0) {
			return Boolean.TRUE;
		}
		if (this.pcVersionInit) {
			return Boolean.TRUE;
		}
		return null;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(final Object state) {
		this.pcDetachedState = state;
	}

	// Reads in exactly the order writeExternal writes: unmanaged hook, detached state,
	// StateManager, then the five fields; changing either side means changing both.
	public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(objectInput);
		pcSetDetachedState(objectInput.readObject());
		// The object read here may be null, as writeExternal writes for unmanaged instances;
		// pcReplaceStateManager then just stores it.
		pcReplaceStateManager((StateManager) objectInput.readObject());
		this.attemptNumber = objectInput.readInt();
		this.jpaId = objectInput.readLong();
		this.jpaVersion = objectInput.readInt();
		this.timestamp = objectInput.readLong();
		this.userId = (String) objectInput.readObject();
	}

	// Empty hook, paired with pcWriteUnmanaged, for state outside the managed fields.
	protected void pcReadUnmanaged(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
	}

	public void writeExternal(final ObjectOutput objectOutput) throws IOException {
		pcWriteUnmanaged(objectOutput);
		if (this.pcStateManager != null) {
			// A true result means the StateManager wrote the object itself and the fields are
			// skipped; on false the fields below are still written.
			if (this.pcStateManager.writeDetached(objectOutput)) {
				return;
			}
		} else {
			// Writing the detached state followed by a null StateManager keeps the stream aligned
			// with the two readObject calls in readExternal.
			objectOutput.writeObject(pcGetDetachedState());
			objectOutput.writeObject(null);
		}
		objectOutput.writeInt(this.attemptNumber);
		objectOutput.writeLong(this.jpaId);
		objectOutput.writeInt(this.jpaVersion);
		objectOutput.writeLong(this.timestamp);
		objectOutput.writeObject(this.userId);
	}

	protected void pcWriteUnmanaged(final ObjectOutput objectOutput) throws IOException {
	}
}
