/*
 * Implements OpenJPA's PersistenceCapable contract by hand, so that a JPA `EntityManager` can
 * persist a stored public key with a friendly name, a usage string, an encoded key and a hash,
 * keyed by a generated long id. Every managed field has a fixed index (encodedKey 0, friendlyName
 * 1, hash 2, jpaId 3, jpaVersion 4, usage 5). That index is shared by the static registration
 * block, the replace, provide and copy switches, and the static accessors. While an instance has
 * no `StateManager`, reads and writes go straight to the fields. Once the persistence runtime
 * attaches a `StateManager`, each access is reported to it first. `Externalizable` serialization
 * writes the fields in that same index order.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;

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

import org.apache.commons.lang.StringUtils;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "PublicKeys")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")

public class PublicKey extends AbstractPersistableObject implements
		PersistenceCapable, Externalizable {

	// The id is generated by the persistence provider, so it stays 0 until the entity is stored.
	// `pcCopyKeyFieldsFromObjectId` fills it from a `LongId`.
	@Id
	@GeneratedValue
	@Column(name = "OID")
	private long jpaId;

	// This optimistic-locking version is also read by `pcIsDetached`: a non-zero value there marks
	// a detached instance.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "FriendlyName")
	private String friendlyName;

	@Column(name = "KeyUsage")
	private String usage;

	@Column(name = "EncodedKey")
	private String encodedKey;

	// None of the constructors set the hash, so it stays null until `setHash` is called.
	@Column(name = "KeyHash")
	private String hash;

	// Sets three fields directly, with no `StateManager` involved. This is only valid while the
	// object is still new and unmanaged.
	public PublicKey(String friendlyName, String usage, String encodedKey) {
		this.friendlyName = friendlyName;
		this.usage = usage;
		this.encodedKey = encodedKey;
	}

	// Resets every managed field to its Java default. `pcNewInstance` calls it when asked to
	// clear.
	protected void pcClearFields() {
		this.encodedKey = null;
		this.friendlyName = null;
		this.hash = null;
		this.jpaId = 0;
		this.jpaVersion = 0;
		this.usage = null;
	}

	public PublicKey() {
	}

	/**
	 * BEGIN Data Accessors
	 */

	public long getJpaId() {
		// Each public accessor delegates to the private static accessor for its field, so that a
		// managed instance tells its `StateManager` about the access.
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public String getFriendlyName() {
		return pcGetfriendlyName(this);
	}

	public void setFriendlyName(String friendlyName) {
		pcSetfriendlyName(this, friendlyName);
	}

	public String getEncodedKey() {
		return pcGetencodedKey(this);
	}

	public void setEncodedKey(String encodedKey) {
		pcSetencodedKey(this, encodedKey);
	}

	public String getHash() {
		return pcGethash(this);
	}

	public void setHash(String hash) {
		pcSethash(this, hash);
	}

	public CertificateUsage getUsage() {
		// Builds a new `CertificateUsage` from the stored string on every call. Note that
		// `setUsage` takes a plain `String`, not a `CertificateUsage`.
		return new CertificateUsage(pcGetusage(this));
	}

	public void setUsage(String usage) {
		pcSetusage(this, usage);
	}

	/**
	 * END Data Accessors
	 */

	/**
	 * Gets the public key with the given id.
	 * 
	 * @param id
	 *            The public key identifier.
	 * @return The matching public key or null.
	 */

	public static PublicKey getPublicKeyById(String id)
			throws PublicKeyException {
		// Every failure is wrapped in a `PublicKeyException`, because the
		// `IllegalArgumentException` thrown inside the try is also caught. This covers a blank id,
		// a non-numeric id such as "abc" (a `NumberFormatException` from `parseLong`), and any
		// error from the lookup. When no row matches, JPA's `find` returns null.
		try {
			if (StringUtils.isBlank(id)) {
				throw new IllegalArgumentException(
						"PublicKey.getPublicKeyById() does not allow null keyId");
			} else {
				return PersistenceUtil.currentEntityManager().find(
						PublicKey.class, Long.parseLong(id));
			}
		} catch (Exception e) {
			throw new PublicKeyException("Error getting public key for ID: "
					+ id + "; " + e.toString(), e);
		}

	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Creates a fresh instance bound to the given `StateManager`. Its id is taken from `oid`,
	// which must be a `LongId`, otherwise the cast fails.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		PublicKey result = new PublicKey();

		if (clear)
			result.pcClearFields();

		// The `StateManager` is attached before the key fields are copied, and it is attached
		// after the optional clear.
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		PublicKey result = new PublicKey();
		if (clear)
			result.pcClearFields();

		result.pcStateManager = sm;
		return result;
	}

	// Must equal the number of entries in `pcFieldNames` and the number of switch cases below.
	protected static int pcGetManagedFieldCount() {
		return 6;
	}

	public void pcReplaceField(int index) {
		// `pcInheritedFieldCount` is never assigned, so it is 0, and `i` equals `index`. For
		// example, index 3 selects `jpaId`. A negative index, or an index above 5, throws
		// `IllegalArgumentException`.
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.encodedKey = pcStateManager.replaceStringField(this,
					index);
			return;
		case 1:
			this.friendlyName = pcStateManager.replaceStringField(this,
					index);
			return;
		case 2:
			this.hash = pcStateManager.replaceStringField(this, index);
			return;
		case 3:
			this.jpaId = pcStateManager.replaceLongField(this, index);
			return;
		case 4:
			this.jpaVersion = pcStateManager.replaceIntField(this, index);
			// Records that the version was explicitly loaded. `pcIsDetached` relies on this when
			// the version itself is 0.
			this.pcVersionInit = true;
			return;
		case 5:
			this.usage = pcStateManager
					.replaceStringField(this, index);
			return;
		}
		// Reached only for an index of 6 or more. No case falls through, because every case
		// returns.
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fieldNumbers) {
		for (int i = 0; i < fieldNumbers.length; i++) {
			pcReplaceField(fieldNumbers[i]);
		}
	}

	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.pcStateManager.providedStringField(this, index,
					this.encodedKey);
			return;
		case 1:
			this.pcStateManager.providedStringField(this, index,
					this.friendlyName);
			return;
		case 2:
			this.pcStateManager.providedStringField(this, index, this.hash);
			return;
		case 3:
			this.pcStateManager.providedLongField(this, index, this.jpaId);
			return;
		case 4:
			this.pcStateManager.providedIntField(this, index, this.jpaVersion);
			return;
		case 5:
			this.pcStateManager.providedStringField(this, index, this.usage);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldNumbers) {
		for (int i = 0; i < fieldNumbers.length; i++) {
			pcProvideField(fieldNumbers[i]);
		}
	}

	protected void pcCopyField(PublicKey obj, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.encodedKey = obj.encodedKey;
			return;
		case 1:
			this.friendlyName = obj.friendlyName;
			return;
		case 2:
			this.hash = obj.hash;
			return;
		case 3:
			this.jpaId = obj.jpaId;
			return;
		case 4:
			this.jpaVersion = obj.jpaVersion;
			return;
		case 5:
			this.usage = obj.usage;
			return;
		}
		throw new IllegalArgumentException();
	}

	// Both objects must share the same non-null `StateManager`: a mismatch throws
	// `IllegalArgumentException`, and a shared null throws `IllegalStateException`. Field values
	// are then copied by index.
	public void pcCopyFields(Object obj, int[] indices) {
		PublicKey o = (PublicKey) obj;
		if (o.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(o, indices[i]);
		}

	}

	public Object pcGetGenericContext() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isDeleted();
	}

	// `RedefinitionHelper.dirtyCheck` runs before `isDirty` is read, so that the result reflects
	// changes not yet reported.
	public boolean pcIsDirty() {
		if (this.pcStateManager == null)
			return false;
		StateManager sm = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null)
			return;
		this.pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	// When unmanaged, the locally held version is boxed and returned. When managed, the
	// `StateManager`'s version is returned instead.
	public Object pcGetVersion() {
		if (this.pcStateManager == null)
			return new Integer(this.jpaVersion);
		return this.pcStateManager.getVersion();
	}

	protected transient boolean pcVersionInit;

	protected transient StateManager pcStateManager;

	// This holds zero, because `pcPCSuperclass` is null and no persistent superclass fields come
	// first in the index range.
	private static int pcInheritedFieldCount;

	private static String[] pcFieldNames;

	private static Class[] pcFieldTypes;

	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;

	static {
		Class c = PublicKey.class;
		// The array order defines each field's index. Reordering it requires matching changes to
		// every switch and to every accessor offset.
		pcFieldNames = new String[] { "encodedKey", "friendlyName", "hash",
				"jpaId", "jpaVersion", "usage" };
		pcFieldTypes = new Class[] { String.class,
				String.class, String.class, Long.TYPE,
				Integer.TYPE, String.class };
		pcFieldFlags = new byte[] { 26, 26, 26, 26, 21, 26 };
		pcPCSuperclass = null;
		// Registers the field metadata, together with a prototype instance, under the alias
		// "PublicKey" when the class is loaded. The runtime can then create instances through
		// `pcNewInstance`.
		PCRegistry.register(c, pcFieldNames, pcFieldTypes, pcFieldFlags,
				pcPCSuperclass, "PublicKey", new PublicKey());
	}

	// When a `StateManager` is already attached, it decides which manager replaces it. Otherwise
	// the new one is attached directly. The method is synchronized, so concurrent replacements
	// happen one at a time.
	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		} else {
			this.pcStateManager = sm;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	// Feeds the `LongId` value to the consumer under field index 3 (`jpaId`). Any other id type
	// makes the cast fail.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		LongId o = (LongId) oid;
		consumer.storeLongField(3 + pcInheritedFieldCount, o.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o = (LongId) oid;
		this.jpaId = o.getId();
	}

	// Builds a `LongId` from a string key. The key must be a `String`, otherwise the cast throws.
	public Object pcNewObjectIdInstance(Object key) {
		return new LongId(PublicKey.class, (String) key);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId(PublicKey.class, this.jpaId);
	}

	// Same pattern for every getter: when managed, the field's index is passed to `accessingField`
	// before the raw field is returned, so the manager can load it first.
	private static final String pcGetencodedKey(PublicKey obj) {
		if (obj.pcStateManager == null)
			return obj.encodedKey;
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return obj.encodedKey;
	}

	// When managed, the field is not assigned here. The old and new values go to
	// `settingStringField`, and the manager performs the write and tracks the change.
	private static final void pcSetencodedKey(PublicKey obj, String val) {
		if (obj.pcStateManager == null) {
			obj.encodedKey = val;
		} else {
			obj.pcStateManager.settingStringField(obj,
					pcInheritedFieldCount + 0, obj.encodedKey, val, 0);
		}
	}

	private static final String pcGetfriendlyName(PublicKey obj) {
		if (obj.pcStateManager == null)
			return obj.friendlyName;
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return obj.friendlyName;
	}

	private static final void pcSetfriendlyName(PublicKey obj, String val) {
		if (obj.pcStateManager == null) {
			obj.friendlyName = val;
		} else {
			obj.pcStateManager.settingStringField(obj,
					pcInheritedFieldCount + 1, obj.friendlyName, val, 0);
		}
	}

	private static final String pcGethash(PublicKey obj) {
		if (obj.pcStateManager == null)
			return obj.hash;
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return obj.hash;
	}

	private static final void pcSethash(PublicKey obj, String val) {
		if (obj.pcStateManager == null) {
			obj.hash = val;
		} else {
			obj.pcStateManager.settingStringField(obj,
					pcInheritedFieldCount + 2, obj.hash, val, 0);
		}
	}

	private static final long pcGetjpaId(PublicKey obj) {
		if (obj.pcStateManager == null)
			return obj.jpaId;
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return obj.jpaId;
	}

	private static final void pcSetjpaId(PublicKey obj, long val) {
		if (obj.pcStateManager == null) {
			obj.jpaId = val;
		} else {
			obj.pcStateManager.settingLongField(obj, pcInheritedFieldCount + 3,
					obj.jpaId, val, 0);
		}
	}

	private static final int pcGetjpaVersion(PublicKey obj) {
		if (obj.pcStateManager == null)
			return obj.jpaVersion;
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return obj.jpaVersion;
	}

	// An unmanaged version write also sets `pcVersionInit`, so a later `pcIsDetached` can answer
	// TRUE even when the version set is 0.
	private static final void pcSetjpaVersion(PublicKey obj, int val) {
		if (obj.pcStateManager == null) {
			obj.jpaVersion = val;
			obj.pcVersionInit = true;
		} else {
			obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 4,
					obj.jpaVersion, val, 0);
		}
	}

	private static final String pcGetusage(PublicKey obj) {
		if (obj.pcStateManager == null)
			return obj.usage;
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return obj.usage;
	}

	private static final void pcSetusage(PublicKey obj, String val) {
		if (obj.pcStateManager == null) {
			obj.usage = val;
		} else {
			obj.pcStateManager.settingStringField(obj,
					pcInheritedFieldCount + 5, obj.usage, val, 0);
		}
	}

	// Returns a three-way answer. When managed, the `StateManager` decides. When unmanaged and
	// there is a detached-state object other than `DESERIALIZED`, the result is TRUE.
	public Boolean pcIsDetached() {
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}

		// With no usable detached state, a non-zero or explicitly set version means TRUE. A
		// freshly constructed key gives null (unknown), not FALSE.
		if ((pcGetDetachedState() == null)
				|| (pcGetDetachedState() == PersistenceCapable.DESERIALIZED)) {
			if (this.jpaVersion != 0) {
				return Boolean.TRUE;
			}
			if (this.pcVersionInit) {
				return Boolean.TRUE;
			}
			// detachment state cannot be determined
			return null;
		}
		return Boolean.TRUE;
	}

	private transient Object pcDetachedState;

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		this.pcDetachedState = state;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The read order must match `writeExternal` exactly: detached state, then the
		// `StateManager` slot, then the six fields in index order.
		pcReadUnmanaged(in);

		pcSetDetachedState(in.readObject());

		pcReplaceStateManager((StateManager) in.readObject());

		this.encodedKey = (String) in.readObject();

		this.friendlyName = (String) in.readObject();

		this.hash = (String) in.readObject();

		this.jpaId = in.readLong();

		this.jpaVersion = in.readInt();

		this.usage = (String) in.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);

		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(out)) {
				return;
			}
			
		} else {
			// An unmanaged instance writes its detached state and a null placeholder for the
			// `StateManager`. Those are the two objects `readExternal` reads before the fields.
			out.writeObject(pcGetDetachedState());

			out.writeObject(null);
		}

		out.writeObject(this.encodedKey);

		out.writeObject(this.friendlyName);

		out.writeObject(this.hash);

		out.writeLong(this.jpaId);

		out.writeInt(this.jpaVersion);

		out.writeObject(this.usage);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}
}
