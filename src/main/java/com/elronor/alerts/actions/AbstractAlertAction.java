/*
 * Persists an alert action's enabled and internally-disabled flags, plus its generated key and
 * optimistic-lock version, and leaves to subclasses what invoking the action on an active or
 * in-process alert does. Every read and write of these fields goes through static pc accessors.
 * With an OpenJPA StateManager attached, the accessors report each access or change to it by field
 * index; without one, they touch the fields directly. The StateManager pulls and pushes values
 * through the provide and replace methods, and the class registers its field metadata with
 * PCRegistry when it loads. Externalizable serialization writes the detached state and then the
 * four fields in a fixed order, which readExternal reads back in that same order.
 */
package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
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
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

@Entity
@Table(name = "alertsAbstractAlertActions")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class AbstractAlertAction extends AbstractPersistableObject
		implements Copyable, PersistenceCapable,
		Externalizable {
	// Database-generated key; pcNewObjectIdInstance wraps it in a LongId and
	// pcCopyKeyFieldsFromObjectId restores it from one.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	public long jpaId;

	// Optimistic-lock version; pcIsDetached treats a nonzero value as a sign the object was loaded
	// before.
	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;

	// Starts true so a new action is enabled, but pcClearFields resets it to false rather than to
	// this default.
	@Column(name = "IsEnabled")
	public boolean isEnabled = true;

	@Column(name = "IsInternallyDisabled")
	public boolean isInternallyDisabled = false;

	// Offset of this class's first managed field; nothing here assigns it, so it stays 0 and
	// indexes 0 to 3 map straight onto the switch positions.
	private static int pcInheritedFieldCount;

	// This order fixes the managed indexes: isEnabled 0, isInternallyDisabled 1, jpaId 2,
	// jpaVersion 3; pcFieldTypes, pcFieldFlags, every switch below and every pcInheritedFieldCount
	// + n offset depend on it staying aligned.
	private static String[] pcFieldNames = { "isEnabled", "isInternallyDisabled", "jpaId", "jpaVersion", };

	private static Class[] pcFieldTypes = { boolean.class, boolean.class, long.class, int.class, };

	private static byte[] pcFieldFlags = { 26, 26, 26, 21, };

	// Left null, so the class is registered with no persistent superclass.
	private static Class pcPCSuperclass;

	// Set whenever the version is assigned through pcReplaceField or the unmanaged pcSetjpaVersion
	// path, so pcIsDetached can tell an assigned version 0 from one never set.
	protected transient boolean pcVersionInit;

	protected transient StateManager pcStateManager;

	// Cached class reference, filled by classForName the first time an expression finds it null.
	static Class abstractAlertActionClass;

	// Detach bookkeeping for OpenJPA; it is transient, so writeExternal writes it out explicitly.
	private transient Object pcDetachedState;

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	// Copies only the two flags, so the target keeps its own id and version; a null target is
	// ignored, and a target that is not an AbstractAlertAction throws ClassCastException.
	public void copyInto(Object obj) {
		if (obj == null) {
			return;
		}

		AbstractAlertAction copy = (AbstractAlertAction) obj;
		pcSetisEnabled(copy, pcGetisEnabled(this));
		pcSetisInternallyDisabled(copy, pcGetisInternallyDisabled(this));
	}

	public void enable(boolean enable) {
		pcSetisEnabled(this, enable);
	}

	// A null id gives null. Otherwise the id must parse as a long, or Long.valueOf throws
	// NumberFormatException; for example, "42" looks up key 42L in the current entity manager.
	public static AbstractAlertAction getAlertAction(String id) {
		AbstractAlertAction alertAction = null;

		if (id != null) {
			alertAction = PersistenceUtil.currentEntityManager().find(AbstractAlertAction.class, Long.valueOf(id));
		}

		return alertAction;
	}

	// Returns null when there is no identity yet, so unsaved actions have no id string.
	public String getId() {
		String id = null;

		if (getIdentity() != null) {
			id = getIdentity().getObjectId().toString();
		}

		return id;
	}

	public void internallyDisable(boolean disabled) {
		pcSetisInternallyDisabled(this, disabled);
	}

	public boolean isEnabled() {
		return pcGetisEnabled(this);
	}

	public boolean isInternallyDisabled() {
		return pcGetisInternallyDisabled(this);
	}

	public abstract void invoke(ActiveAlert activeAlert);

	public abstract void invoke(InprocessAlert inprocessAlert);

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns the checked exception into an error so the lookup can sit inside static initializers
	// and inline expressions.
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static {
		// Runs once at class initialization, registering names, types and flags under the alias
		// AbstractAlertAction so OpenJPA can find this type's metadata.
		PCRegistry.register((abstractAlertActionClass != null ? abstractAlertActionClass
				: (abstractAlertActionClass = classForName("com.elronor.alerts.actions.AbstractAlertAction"))),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"AbstractAlertAction", null);
	}

	protected void pcClearFields() {
		// Resets to Java defaults, not field initializers, so isEnabled ends up false here.
		this.isEnabled = false;
		this.isInternallyDisabled = false;
		this.jpaId = 0L;
		this.jpaVersion = 0;
	}

	// The class is abstract, so a request to build a new instance of it throws UserException.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		return 4;
	}

	public void pcReplaceField(int fieldIndex) {
		// Example: index 3 minus offset 0 gives pos 3, which is jpaVersion; a negative pos belongs
		// to an inherited field, and anything past 3 falls out of the switch, and both throw.
		int pos = fieldIndex - pcInheritedFieldCount;
		if (pos < 0) {
			throw new IllegalArgumentException();
		} // if

		switch (pos) {
		case 0:
			this.isEnabled = this.pcStateManager.replaceBooleanField(this,
					fieldIndex);
			return;
		case 1:
			this.isInternallyDisabled = this.pcStateManager
					.replaceBooleanField(this, fieldIndex);
			return;
		case 2:
			this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
			return;
		case 3:
			this.jpaVersion = this.pcStateManager.replaceIntField(this,
					fieldIndex);
			// Marks the version as set so pcIsDetached counts this object as loaded even if the
			// value is 0.
			this.pcVersionInit = true;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields) {
		int length = fields.length;
		for (int i = 0; i < length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	// Hands the current raw value to the StateManager; the index is resolved the same way as in
	// pcReplaceField.
	public void pcProvideField(int fieldIndex) {
		int pos = fieldIndex - pcInheritedFieldCount;
		if (pos < 0) {
			throw new IllegalArgumentException();
		} // if

		switch (pos) {
		case 0:
			this.pcStateManager.providedBooleanField(this, fieldIndex,
					this.isEnabled);
			return;
		case 1:
			this.pcStateManager.providedBooleanField(this, fieldIndex,
					this.isInternallyDisabled);
			return;
		case 2:
			this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
			return;
		case 3:
			this.pcStateManager.providedIntField(this, fieldIndex,
					this.jpaVersion);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fields) {
		int length = fields.length;
		for (int i = 0; i < length; i++) {
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(AbstractAlertAction from, int fieldIndex) {
		int pos = fieldIndex - pcInheritedFieldCount;
		if (pos < 0) {
			throw new IllegalArgumentException();
		} // if

		switch (pos) {
		case 0:
			this.isEnabled = from.isEnabled;
			return;
		case 1:
			this.isInternallyDisabled = from.isInternallyDisabled;
			return;
		case 2:
			this.jpaId = from.jpaId;
			return;
		case 3:
			this.jpaVersion = from.jpaVersion;
			return;
		}
		throw new IllegalArgumentException();
	}

	// Both instances must share one StateManager: a mismatch throws IllegalArgumentException, and
	// both null passes that check but throws IllegalStateException; values are copied raw, without
	// notifying anyone.
	public void pcCopyFields(Object fromObject, int[] fields) {
		AbstractAlertAction from = (AbstractAlertAction) fromObject;
		if ((from.pcStateManager != this.pcStateManager)) {
			throw new IllegalArgumentException();
		} // if
		if ((this.pcStateManager == null)) {
			throw new IllegalStateException();
		} // if
		int length = fields.length;
		for (int i = 0; i < length; i++) {
			pcCopyField(from, fields[i]);
		}
	}

	public Object pcGetGenericContext() {
		return ((this.pcStateManager == null) ? null : this.pcStateManager
				.getGenericContext());
	}

	public Object pcFetchObjectId() {
		return ((this.pcStateManager == null) ? null : this.pcStateManager
				.fetchObjectId());
	}

	public boolean pcIsDeleted() {
		return ((this.pcStateManager == null) ? false : this.pcStateManager
				.isDeleted());
	}

	public boolean pcIsDirty() {
		if ((this.pcStateManager == null)) {
			return false;
		} // if
		StateManager sm = this.pcStateManager;
		// Runs the helper's dirty check against the StateManager before asking whether it is
		// dirty.
		RedefinitionHelper.dirtyCheck(sm);

		return sm.isDirty();
	}

	public boolean pcIsNew() {
		return ((this.pcStateManager == null) ? false : this.pcStateManager
				.isNew());
	}

	public boolean pcIsPersistent() {
		return ((this.pcStateManager == null) ? false : this.pcStateManager
				.isPersistent());
	}

	public boolean pcIsTransactional() {
		return ((this.pcStateManager == null) ? false : this.pcStateManager
				.isTransactional());
	}

	public boolean pcSerializing() {
		return ((this.pcStateManager == null) ? false : this.pcStateManager
				.serializing());
	}

	public void pcDirty(String fieldName) {
		if ((this.pcStateManager == null)) {
			return;
		} // if

		this.pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	public Object pcGetVersion() {
		// Unmanaged instances box their raw version; managed ones defer to the StateManager.
		return ((this.pcStateManager == null) ? new Integer(this.jpaVersion)
				: this.pcStateManager.getVersion());
	}

	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		// An existing manager decides what replaces it; only an unmanaged instance takes sm
		// directly.
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		} // if
		else {
			this.pcStateManager = sm;
		} // else
	}

	// Ids are built from jpaId by pcNewObjectIdInstance instead, so both key-to-id copy paths
	// throw InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
		// The key field jpaId is at offset 2; an oid that is not a LongId throws
		// ClassCastException.
		LongId oidTemp = (LongId) oid;
		fc.storeLongField(pcInheritedFieldCount + 2, oidTemp.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		this.jpaId = ((LongId) oid).getId();
	}

	// Builds the id from its string form, e.g. "42", tied to this class.
	public Object pcNewObjectIdInstance(Object oid) {
		return new LongId((abstractAlertActionClass != null ? abstractAlertActionClass
				: (abstractAlertActionClass = classForName("com.elronor.alerts.actions.AbstractAlertAction"))),
				(String) oid);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId((abstractAlertActionClass != null ? abstractAlertActionClass
				: (abstractAlertActionClass = classForName("com.elronor.alerts.actions.AbstractAlertAction"))),
				this.jpaId);
	}

	// Getter pattern: direct read when unmanaged; otherwise it first tells the StateManager that
	// field 0 is being accessed, so it can load the value.
	private static final boolean pcGetisEnabled(AbstractAlertAction inst) {
		if ((inst.pcStateManager == null)) {
			return inst.isEnabled;
		} // if
		int field = pcInheritedFieldCount + 0;
		inst.pcStateManager.accessingField(field);
		return inst.isEnabled;
	}

	private static final void pcSetisEnabled(AbstractAlertAction inst, boolean val) {
		if ((inst.pcStateManager == null)) {
			inst.isEnabled = val;
			return;
		} // if
		int field = pcInheritedFieldCount + 0;
		// The managed path never assigns the field here; it passes the old and new values to the
		// StateManager, which stores the new one.
		inst.pcStateManager.settingBooleanField(inst, field, inst.isEnabled,
				val, 0);
	}

	private static final boolean pcGetisInternallyDisabled(
			AbstractAlertAction inst) {
		if ((inst.pcStateManager == null)) {
			return inst.isInternallyDisabled;
		} // if
		int field = pcInheritedFieldCount + 1;
		inst.pcStateManager.accessingField(field);
		return inst.isInternallyDisabled;
	}

	private static final void pcSetisInternallyDisabled(
			AbstractAlertAction inst, boolean val) {
		if ((inst.pcStateManager == null)) {
			inst.isInternallyDisabled = val;
			return;
		} // if
		int field = pcInheritedFieldCount + 1;
		inst.pcStateManager.settingBooleanField(inst, field,
				inst.isInternallyDisabled, val, 0);
	}

	private static final long pcGetjpaId(AbstractAlertAction inst) {
		if ((inst.pcStateManager == null)) {
			return inst.jpaId;
		} // if
		int field = pcInheritedFieldCount + 2;
		inst.pcStateManager.accessingField(field);
		return inst.jpaId;
	}

	private static final void pcSetjpaId(AbstractAlertAction inst, long val) {
		if ((inst.pcStateManager == null)) {
			inst.jpaId = val;
			return;
		} // if
		int field = pcInheritedFieldCount + 2;
		inst.pcStateManager.settingLongField(inst, field, inst.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion(AbstractAlertAction inst) {
		if ((inst.pcStateManager == null)) {
			return inst.jpaVersion;
		} // if
		int field = pcInheritedFieldCount + 3;
		inst.pcStateManager.accessingField(field);
		return inst.jpaVersion;
	}

	private static final void pcSetjpaVersion(AbstractAlertAction inst, int val) {
		if ((inst.pcStateManager == null)) {
			inst.jpaVersion = val;
			// Setting the version directly also marks it as set, the same as the replace path
			// does.
			inst.pcVersionInit = true;
			return;
		} // if
		int field = pcInheritedFieldCount + 3;
		inst.pcStateManager.settingIntField(inst, field, inst.jpaVersion, val,
				0);
	}

	// Checks in order: the StateManager's answer; then detached state other than the DESERIALIZED
	// marker; then a nonzero version or pcVersionInit. A fresh object with version 0 that was
	// never set returns null, meaning undetermined.
	public Boolean pcIsDetached() {
		if ((this.pcStateManager != null)) {
			if ((this.pcStateManager.isDetached())) {
				return Boolean.TRUE;
			} // if

			return Boolean.FALSE;
		} // if

		if (((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))) {
			return Boolean.TRUE;
		} // if

		if ((this.jpaVersion != 0)) {
			return Boolean.TRUE;
		} // if
		if (this.pcVersionInit) {
			return Boolean.TRUE;
		} // if
		return null;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		this.pcDetachedState = state;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The reads must follow exactly the order writeExternal writes in.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// For an unmanaged writer the stream holds null here, so the instance stays unmanaged.
		pcReplaceStateManager((StateManager) in.readObject());
		this.isEnabled = in.readBoolean();
		this.isInternallyDisabled = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
	}

	// Hook for subclasses to read their own unmanaged state; empty here.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if ((this.pcStateManager != null)) {
			// When writeDetached reports true, it has written the object itself, and this method
			// stops before the field values.
			if (this.pcStateManager.writeDetached(out)) {
				return;
			} // if
		} else {
			// Unmanaged: writes the detached state, then a null in the StateManager slot, matching
			// the two readObject calls in readExternal.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		} // else

		// Same field order that readExternal reads back.
		out.writeBoolean(this.isEnabled);
		out.writeBoolean(this.isInternallyDisabled);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
	}

	// Hook for subclasses to write their own unmanaged state, before anything else is written;
	// empty here.
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}

}
