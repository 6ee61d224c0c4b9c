/*
 * Persists a record of a locked-out user id as a JPA entity in the LockedOutUsers table. The
 * record holds the lockout time in epoch milliseconds and a flag saying whether the record may be
 * reaped, plus a generated long key and an integer version column. The constructors and public
 * accessors send every read and write of a persistent field through static pc helpers. These
 * helpers touch the field directly while no OpenJPA StateManager is attached, and otherwise notify
 * the StateManager so it can load and track the field. Fields are indexed 0 to 4 in the
 * alphabetical order of pcFieldNames (canReap, jpaId, jpaVersion, timestamp, userId), and the
 * replace, provide, copy, get and set methods all rely on that order. The static initializer
 * registers this metadata with PCRegistry when the class loads.
 */
package com.elronor.cachet.security.session;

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

/**
 * A reference to a user who has been locked out.
 */
@Entity
@Table(name = "LockedOutUsers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
	justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class LockedOutUser implements PersistenceCapable {

	// Primary key, field index 1, filled from the database's generated value or copied from a
	// LongId object id by pcCopyKeyFieldsFromObjectId.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version column, field index 2; when no StateManager is attached, a nonzero
	// value makes pcIsDetached report true.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "userid")
	String userId;

	@Column(name = "canReap")
	boolean canReap;

	// Lockout time in epoch milliseconds; the single-argument constructor sets it from the current
	// clock, the no-argument constructor leaves it 0.
	@Column(name = "timestamp")
	long timestamp;

	/**
	 * Constructs a new <tt>LockedOutUser</tt> for the specified user id,
	 * stamped with the current time and able to be reaped.
	 * @param userid  The user id of the locked out user.
	 */
	public LockedOutUser(String userid) {
		this.userId = userid;
		this.timestamp = new Date().getTime();
		this.canReap = true;
	}

	/**
	 * Constructs a new <tt>LockedOutUser</tt> for the specified user id and
	 * whether it can be reaped.
	 * @param userid   The user id of the locked out user.
	 * @param canReap  true if this locked out user can be reaped.
	 */
	public LockedOutUser(String userid, boolean canReap) {
		// Chaining first sets userId and the current timestamp, then overrides the default canReap
		// of true.
		this(userid);
		this.canReap = canReap;
	}

	/**
	 * Gets the unique identifier of this locked out user.  This is the only
	 * key field of this persistent object.
	 * @return  The long unique id of this locked out user.
	 */
	public long getJpaId() {
    	// Reading through pcGetjpaId lets a managed instance tell its StateManager the field is
    	// being accessed before the value is returned.
    	return pcGetjpaId(this);
    }

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Gets the user id of this locked out user.
	 * @return  The user id of this locked out user.
	 */
	public String getUserId() {
		return pcGetuserId(this);
	}

	/**
	 * Gets the timestamp of this locked out user.
	 * @return  The long timestamp.
	 */
	public long getTimestamp() {
		return pcGettimestamp(this);
	}

	/**
	 * Sets the timestamp of this locked out user.
	 * @param timestamp  The long timestamp.
	 */
	public void setTimestamp(long timestamp) {
		// When managed, the StateManager receives the old and new values and records the change;
		// when unmanaged, the field is written directly.
		pcSettimestamp(this, timestamp);
	}

	/**
	 * Returns true if this locked out user can be reaped.
	 * @return  true if this locked out user can be reaped and
	 *          false if this locked out user cannot be reaped.
	 */
	public boolean canReap() {
		return pcGetcanReap(this);
	}

	/**
	 * Sets whether this locked out user can be reaped.
	 * @param canReap   boolean
	 */
	public void setCanReap(boolean canReap) {
		pcSetcanReap(this, canReap);
	}
	// Detached-state marker kept for OpenJPA; transient, so Java serialization does not carry it,
	// and pcIsDetached compares it against DESERIALIZED.
	private transient Object pcDetachedState;
	// Zero because pcPCSuperclass is null, so a field's absolute index equals its local index in
	// every switch below.
	private static int pcInheritedFieldCount = 0;
	private static String[] pcFieldNames = new String[] { "canReap",
			"jpaId", "jpaVersion",
			"timestamp", "userId" };
	// The String entry is loaded through classForName on first use and cached in stringClass.
	private static Class[] pcFieldTypes = new Class[] { boolean.class,
			long.class, int.class,
			long.class, LockedOutUser.stringClass == null ? LockedOutUser.stringClass = classForName("java.lang.String") : LockedOutUser.stringClass };
	// One flag byte per managed field, in the same order as pcFieldNames, handed to PCRegistry
	// with the names and types.
	private static byte[] pcFieldFlags = new byte[] { 26, 26, 21, 26, 26 };
	private static Class pcPCSuperclass = null;
	static Class stringClass;
	static Class lockedOutUserClass;
	// Set when the version is loaded or assigned, so pcIsDetached can treat an instance as
	// versioned even when the version value is 0.
	protected transient boolean pcVersionInit;
	// Null while the object is unmanaged; each pc helper checks it first and falls back to plain
	// field access.
	protected transient StateManager pcStateManager;

	static {
		// Registers names, types and flags together with a prototype built by the no-argument
		// constructor, on which OpenJPA can call pcNewInstance.
		PCRegistry.register(lockedOutUserClass == null ? lockedOutUserClass = classForName("com.elronor.cachet.security.session.LockedOutUser") : lockedOutUserClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "LockedOutUser", new LockedOutUser());
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Required by JPA and by the registry prototype; fields stay at Java defaults, so timestamp is
	// 0 and canReap is false.
	public LockedOutUser() {

	}

	/**
	 * Loads a class by name, rethrowing a missing class as a NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error so static and field initializers can call
			// this without a throws clause.
			throw new NoClassDefFoundError(e
					.getMessage());
		}
	}

	// Resets every managed field to its Java default; the pcNewInstance methods call it only when
	// clearFields is true.
	protected void pcClearFields() {
		this.canReap = false;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.timestamp = 0L;
		this.userId = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager,
			Object oid, boolean clearFields) {
		LockedOutUser user = new LockedOutUser();
		if (clearFields)
			user.pcClearFields();
		user.pcStateManager = stateManager;
		// The object id must be a LongId, otherwise the cast in pcCopyKeyFieldsFromObjectId throws
		// ClassCastException.
		user.pcCopyKeyFieldsFromObjectId(oid);
		return user;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager,
			boolean clearFields) {
		LockedOutUser user = new LockedOutUser();
		if (clearFields)
			user.pcClearFields();
		user.pcStateManager = stateManager;
		return user;
	}

	protected static int pcGetManagedFieldCount() {
		return 5;
	}

	@Override
	public void pcReplaceField(int field) {
		// Subtracting the inherited count gives the local index; with a count of 0, field 3 maps
		// to case 3, timestamp.
		int i = field - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.canReap = this.pcStateManager.replaceBooleanField(this, field);
			return;
		case 1:
			this.jpaId = this.pcStateManager.replaceLongField(this, field);
			return;
		case 2:
			this.jpaVersion = this.pcStateManager.replaceIntField(this, field);
			// Marks the version as initialized even when the supplied value is 0.
			this.pcVersionInit = true;
			return;
		case 3:
			this.timestamp = this.pcStateManager
					.replaceLongField(this, field);
			return;
		case 4:
			this.userId = this.pcStateManager.replaceStringField(
					this, field);
			return;
		}
		// Any index above 4 falls through the switch and is rejected.
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fields) {
		// Replaces fields in the order given; an empty array does nothing.
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	@Override
    public void pcProvideField(int field) {
		int i = field - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.pcStateManager.providedBooleanField(this, field,
					this.canReap);
			return;
		case 1:
			this.pcStateManager
					.providedLongField(this, field, this.jpaId);
			return;
		case 2:
			this.pcStateManager.providedIntField(this, field,
					this.jpaVersion);
			return;
		case 3:
			this.pcStateManager.providedLongField(this, field,
					this.timestamp);
			return;
		case 4:
			this.pcStateManager.providedStringField(this, field,
					this.userId);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
    public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	// Copies raw values from another instance field by field without notifying any StateManager;
	// only pcCopyFields calls it.
	protected void pcCopyField(LockedOutUser user,
			int field) {
		int i = field - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.canReap = user.canReap;
			return;
		case 1:
			this.jpaId = user.jpaId;
			return;
		case 2:
			this.jpaVersion = user.jpaVersion;
			return;
		case 3:
			this.timestamp = user.timestamp;
			return;
		case 4:
			this.userId = user.userId;
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
    public void pcCopyFields(Object other, int[] fields) {
		LockedOutUser user = (LockedOutUser) other;
		// Both instances must share one StateManager; if neither has one the sharing check passes,
		// but the next check throws IllegalStateException.
		if (user.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(user, fields[i]);
	}

	@Override
    public Object pcGetGenericContext() {
		Object result = null;
		if (this.pcStateManager == null)
			return null;
		result = this.pcStateManager.getGenericContext();
		return result;
	}

	@Override
	public Object pcFetchObjectId() {
		Object result = null;
		if (this.pcStateManager == null)
			return null;
		result = this.pcStateManager.fetchObjectId();
		return result;
	}

	@Override
	public boolean pcIsDeleted() {
		boolean bln = false;
		if (this.pcStateManager == null)
			return false;
		bln = this.pcStateManager.isDeleted();
		return bln;
	}

	@Override
	public boolean pcIsDirty() {
		boolean bln = false;
		if (this.pcStateManager == null)
			return false;
		StateManager stateManager = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(stateManager);
		bln = stateManager.isDirty();
		return bln;
	}

	@Override
	public boolean pcIsNew() {
		boolean bln = false;
		if (this.pcStateManager == null)
			return false;
		bln = this.pcStateManager.isNew();
		return bln;
	}

	@Override
	public boolean pcIsPersistent() {
		boolean bln = false;
		if (this.pcStateManager == null)
			return false;
		bln = this.pcStateManager.isPersistent();
		return bln;
	}

	@Override
	public boolean pcIsTransactional() {
		boolean bln = false;
		if (this.pcStateManager == null)
			return false;
		bln = this.pcStateManager.isTransactional();
		return bln;
	}

	public boolean pcSerializing() {
		boolean bln = false;
		if (this.pcStateManager == null)
			return false;
		bln = this.pcStateManager.serializing();
		return bln;
	}

	@Override
	public void pcDirty(String fieldname) {
		if (this.pcStateManager == null)
			return;
		this.pcStateManager.dirty(fieldname);
	}

	@Override
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	@Override
	public Object pcGetVersion() {
		Object result = null;
		if (this.pcStateManager == null) {
			// With no StateManager the raw version is boxed and returned, so a new unmanaged
			// instance reports 0.
			result = new Integer(this.jpaVersion);
			return result;
		}
		result = this.pcStateManager.getVersion();
		return result;
	}

	@Override
	synchronized public void pcReplaceStateManager(StateManager stateManager)
			throws SecurityException {
		// An already attached StateManager chooses its own successor through replaceStateManager;
		// only a first attachment assigns the argument directly.
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
			return;
		}
		this.pcStateManager = stateManager;
	}

	@Override
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
			Object oid) {
		// Always throws InternalException; copying key fields into an object id is not supported
		// by this class, in either overload.
		throw new InternalException();
	}

	@Override
	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	@Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		LongId id = (LongId) oid;
		// The key goes to field index 1 (jpaId), offset by the inherited count, through the
		// supplied consumer rather than into this object.
		consumer
				.storeLongField(1 + pcInheritedFieldCount, id
						.getId());
	}

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId id = (LongId) oid;
		this.jpaId = id.getId();
	}

	@Override
    public Object pcNewObjectIdInstance(Object key) {
		// The key must be a String, otherwise the cast throws ClassCastException.
		return new LongId((LockedOutUser.lockedOutUserClass == null ? LockedOutUser.lockedOutUserClass = LockedOutUser.classForName("com.elronor.cachet.security.session.LockedOutUser") : LockedOutUser.lockedOutUserClass), (String) key);
	}

	@Override
    public Object pcNewObjectIdInstance() {
		// Builds the id from the current jpaId, which is 0 until the database assigns one.
		return new LongId((LockedOutUser.lockedOutUserClass == null ? LockedOutUser.lockedOutUserClass = LockedOutUser.classForName("com.elronor.cachet.security.session.LockedOutUser") : LockedOutUser.lockedOutUserClass), this.jpaId);
	}

	static final boolean pcGetcanReap(LockedOutUser user) {
		// Each pc getter follows this pattern: an unmanaged instance returns the field at once,
		// while a managed one first calls accessingField with the field's index so the
		// StateManager can load it.
		if (user.pcStateManager == null)
			return user.canReap;
		int i = pcInheritedFieldCount + 0;
		user.pcStateManager.accessingField(i);
		return user.canReap;
	}

	static final void pcSetcanReap(LockedOutUser user, boolean canReap) {
		if (user.pcStateManager == null) {
			user.canReap = canReap;
			return;
		}
		// When managed, this method does not assign the field itself; the StateManager receives
		// the old and new values and is responsible for the write.
		user.pcStateManager.settingBooleanField(
				user, pcInheritedFieldCount + 0,
				user.canReap, canReap, 0);
	}

	private static final long pcGetjpaId(LockedOutUser user) {
		if (user.pcStateManager == null)
			return user.jpaId;
		int i = pcInheritedFieldCount + 1;
		user.pcStateManager.accessingField(i);
		return user.jpaId;
	}

	private static final void pcSetjpaId(LockedOutUser user, long jpaId) {
		if (user.pcStateManager == null) {
			user.jpaId = jpaId;
			return;
		}
		user.pcStateManager.settingLongField(user,
				pcInheritedFieldCount + 1, user.jpaId, jpaId, 0);
	}

	private static final int pcGetjpaVersion(LockedOutUser user) {
		if (user.pcStateManager == null)
			return user.jpaVersion;
		int i = pcInheritedFieldCount + 2;
		user.pcStateManager.accessingField(i);
		return user.jpaVersion;
	}

	private static final void pcSetjpaVersion(LockedOutUser user, int jpaVersion) {
		if (user.pcStateManager == null) {
			user.jpaVersion = jpaVersion;
			// An unmanaged version write also marks the version initialized, matching
			// pcReplaceField.
			user.pcVersionInit = true;
			return;
		}
		user.pcStateManager.settingIntField(user,
				pcInheritedFieldCount + 2, user.jpaVersion,
				jpaVersion, 0);
	}

	static final long pcGettimestamp(LockedOutUser user) {
		if (user.pcStateManager == null)
			return user.timestamp;
		int i = pcInheritedFieldCount + 3;
		user.pcStateManager.accessingField(i);
		return user.timestamp;
	}

	static final void pcSettimestamp(LockedOutUser user, long timestamp) {
		if (user.pcStateManager == null) {
			user.timestamp = timestamp;
			return;
		}
		user.pcStateManager.settingLongField(user,
				pcInheritedFieldCount + 3, user.timestamp, timestamp, 0);
	}

	static final String pcGetuserId(LockedOutUser user) {
		if (user.pcStateManager == null)
			return user.userId;
		int i = pcInheritedFieldCount + 4;
		user.pcStateManager.accessingField(i);
		return user.userId;
	}

	static final void pcSetuserId(LockedOutUser user, String userId) {
		if (user.pcStateManager == null) {
			user.userId = userId;
			return;
		}
		user.pcStateManager.settingStringField(user,
				pcInheritedFieldCount + 4, user.userId, userId, 0);
	}

	@Override
    public Boolean pcIsDetached() {
		// A managed instance defers entirely to its StateManager.
		if (this.pcStateManager != null) {
			boolean bln = this.pcStateManager.isDetached();
			if (bln)
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
		// Without a StateManager, three signals each mean detached: a detached state other than
		// DESERIALIZED, a nonzero version, or an initialized version. If none holds, null means
		// the state is unknown; new LockedOutUser("a") with no detached state returns null.
		if ((this.pcGetDetachedState() != null)
				&& (this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
			return Boolean.TRUE;
		if (this.jpaVersion != 0)
			return Boolean.TRUE;
		if (this.pcVersionInit)
			return Boolean.TRUE;
		return null;
	}

	@Override
    public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	@Override
    public void pcSetDetachedState(Object detachedState) {
		Object state = detachedState;
		this.pcDetachedState = state;
	}
}
