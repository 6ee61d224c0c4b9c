/*
 * Stores one key/value string pair as a JPA entity and implements OpenJPA's PersistenceCapable
 * contract directly. Every read or write of its four managed fields (key, value, id, version) goes
 * through a private static accessor. With no StateManager attached, the accessor touches the field
 * itself; otherwise it tells the attached StateManager first. The StateManager loads and reads
 * fields through pcReplaceField and pcProvideField, which find a field from its index in
 * pcFieldNames. The class registers its field metadata with PCRegistry when loaded, and its
 * Externalizable methods write and read the fields in one fixed order.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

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

/**
 * A key/value attribute of a metadata profile output.
 */
@Entity
@Table(name = "MetadataProfileOutputAttrib")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		justification = "these findbugs are in the OpenJPA code, not fixable from our code."
	)
public class MetadataProfileOutputAttributes
	extends AbstractPersistableObject
	implements Copyable, PersistenceCapable, Externalizable {

	// Externalizable needs a public no-argument constructor to deserialize; copy, both
	// pcNewInstance methods and the PCRegistry registration also use this one.
	public MetadataProfileOutputAttributes() {
		// Do nothing.
	}

	/**
	 * @param attributeKey The attribute key to set.
	 * @param attributeValue The attribute value to set.
	 */
	public MetadataProfileOutputAttributes(final String attributeKey, final String attributeValue) {

		// Set the key and value.
		this.attributeKey = attributeKey;
		// Direct assignment is enough here because a new object's pcStateManager is still null, so
		// there is no manager to notify.
		this.attributeValue = attributeValue;

	}

	public long getJpaId() {
		// Managed instances report the access to their StateManager before the field is returned,
		// through the static pc accessors.
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * @return The attribute key.
	 */
	public String getAttributeKey() {
		return pcGetattributeKey(this);
	}

	/**
	 * @param attribute The attribute key to set.
	 */
	public void setAttributeKey(final String attribute) {
		// When the instance is managed, this call does not assign the field itself; the
		// StateManager receives the old and new values instead.
		pcSetattributeKey(this, attribute);
	}

	/**
	 * @return The attribute value.
	 */
	public String getAttributeValue() {
		return pcGetattributeValue(this);
	}

	/**
	 * @param value The attribute value to set.
	 */
	public void setAttributeValue(final String value) {
		this.pcSetattributeValue(this, value);
	}

	/**
	 * Override of equals to compare objects.  This override uses the key and value to compare objects for equality.
	 * @param obj The object to compare with
	 * @return true if the objects are equal, otherwise false
	 */
	@Override
	public boolean equals(final Object obj) {

		// If this and object are the same object, return equal.
		if (this == obj) {
			return true;
		}

		// If the object isn't an instance of MetadataProfileOutputAttributes, return not equal.
		if (!(obj instanceof MetadataProfileOutputAttributes)) {
			// instanceof is false for null, so equals(null) returns false here; subclass instances
			// pass this check.
			return false;
		}

		// Cast the object to a MetadataProfileOutputAttributes.
		MetadataProfileOutputAttributes attributes = (MetadataProfileOutputAttributes) obj;

		// Compare the attribute keys.
		if (pcGetattributeKey(this) != null ? !pcGetattributeKey(this).equals(pcGetattributeKey(attributes))
			: pcGetattributeKey(attributes) != null) {
			// Null-safe comparison: two null keys count as equal, and a null key never equals a
			// non-null one. jpaId and jpaVersion take no part, so two rows holding the same pair
			// are equal.
			return false;
		}

		// Compare the attribute values.
		if (pcGetattributeValue(this) != null ? !pcGetattributeValue(this).equals(pcGetattributeValue(attributes))
			: pcGetattributeValue(attributes) != null) {
			return false;
		}

		return true;
	}

	/**
	 * Override of hashCode to generate a value based on the key and value for hashing functions.
	 * @return The hashcode based on the object's key and value.
	 */
	@Override
	public int hashCode() {

		// Calculate a basic hashcode.
		int result;
		// Same fields as equals, so equal objects hash alike. Example: key "a" (hash 97) and null
		// value gives 97, then 31 * 97 + 0 = 3007; both null gives 0.
		result = (pcGetattributeKey(this) != null ? pcGetattributeKey(this).hashCode() : 0);
		result = 31 * result + (pcGetattributeValue(this) != null ? pcGetattributeValue(this).hashCode() : 0);
		return result;

	}

	/**
	 * Copies it self and returns the reference to that object as a clone.
	 * @return new MetadataProfileOutputAttributes object that is a copy of the object.
	 */
	@Override
	public Object copy() {
		// The new object has no StateManager, so copyInto writes its fields directly. Only key and
		// value are copied, so the copy keeps jpaId 0 and jpaVersion 0.
		Object theCopy = new MetadataProfileOutputAttributes();
		this.copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies values into the passed in MetadataProfileOutputAttributes object
	 * @param destination The destination to copy to.
	 */
	@Override
	public void copyInto(final Object destination) {

		// Verify they gave us a destination.
		if (destination == null) {
			// A null destination is ignored silently; a non-null destination of another type
			// throws ClassCastException at the cast below.
			return;
		}

		// Cast the destination to a MetadataProfileOutputAttributes object.
		MetadataProfileOutputAttributes theCopy = (MetadataProfileOutputAttributes) destination;

		// Copy our values to the object.
		this.pcSetattributeKey(theCopy, this.pcGetattributeKey(this));
		// The setter is given theCopy, so if the destination is managed, its own StateManager is
		// told of the change.
		this.pcSetattributeValue(theCopy, this.pcGetattributeValue(this));
	}

	// Field index 2. Its value comes from @GeneratedValue and stays 0 until the row is persisted.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Field index 3, the optimistic-lock version column.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "AttributeKey")
	private String attributeKey;

	@Column(name = "AttributeValue")
	private String attributeValue;

	// Offset of this class's first field in the absolute field numbering. Nothing in this class
	// assigns it, so it stays 0 and each local index equals the absolute index.
	private static int pcInheritedFieldCount;

	// This order sets the indices 0 to 3 used by every switch and accessor below; pcFieldTypes and
	// pcFieldFlags follow the same order.
	private static String[] pcFieldNames = new String[] { "attributeKey", "attributeValue", "jpaId", "jpaVersion" };

	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;

	private static Class pcPCSuperclass;
	// Class references are cached lazily: each use calls classForName only while the field is
	// still null.
	static Class stringClass;
	static Class metadataProfileOutputAttributesClass;

	static {

		// Set the types.
		pcFieldTypes = new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), Long.TYPE, Integer.TYPE };

		// Set the flags.
		pcFieldFlags = new byte[] { 26, 26, 26, 21 };

		// Register us with the PC registry.
		PCRegistry.register((metadataProfileOutputAttributesClass != null ? metadataProfileOutputAttributesClass : (metadataProfileOutputAttributesClass = classForName("com.elronor.collaboration.messagingprofile.MetadataProfileOutputAttributes"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MetadataProfileOutputAttributes", new MetadataProfileOutputAttributes());
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException becomes an Error so classForName can be called
			// from the static initializer and from field expressions.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default; pcNewInstance calls this when clearFields is
	// true.
	protected void pcClearFields() {
		this.attributeKey = null;
		this.attributeValue = null;
		this.jpaId = 0L;
		this.jpaVersion = 0;

	}

	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clearFields) {
		MetadataProfileOutputAttributes result = new MetadataProfileOutputAttributes();
		if (clearFields) {
			result.pcClearFields();
		}

		// Assigned directly rather than through pcReplaceStateManager because the new instance has
		// no earlier manager to consult.
		result.pcStateManager = pcStateManager;
		// oid must be a LongId, otherwise this throws ClassCastException; only jpaId is taken from
		// it.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
		MetadataProfileOutputAttributes result = new MetadataProfileOutputAttributes();
		if (clearFields) {
			result.pcClearFields();
		}

		result.pcStateManager = pcStateManager;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// Matches the four entries of pcFieldNames.
		return 4;
	}

	public void pcReplaceField(int fieldIndex) {
		// Converts the absolute index to a local one. Example: with pcInheritedFieldCount 0, index
		// 3 selects jpaVersion, while -1 or 4 throws IllegalArgumentException.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}

		switch (i) {
		case 0:
			this.attributeKey = this.pcStateManager.replaceStringField(this, fieldIndex);
			return;
		case 1:
			this.attributeValue = this.pcStateManager.replaceStringField(this, fieldIndex);
			return;
		case 2:
			this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
			return;
		case 3:
			this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
			// Records that a version was loaded, so pcIsDetached can report true even when the
			// version value is 0.
			this.pcVersionInit = true;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			// Indices are handled in array order; a bad index throws after earlier fields are
			// already replaced.
			this.pcReplaceField(fieldIndices[i]);
		}
	}

	// The reverse of pcReplaceField: hands the raw field value to the StateManager without calling
	// accessingField.
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}

		switch (i) {
		case 0:
			this.pcStateManager.providedStringField(this, fieldIndex, this.attributeKey);
			return;
		case 1:
			this.pcStateManager.providedStringField(this, fieldIndex, this.attributeValue);
			return;
		case 2:
			this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
			return;
		case 3:
			this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			this.pcProvideField(fieldIndices[i]);
		}
	}

	// Copies raw fields from source and bypasses both instances' StateManagers.
	protected void pcCopyField(MetadataProfileOutputAttributes source, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}

		switch (i) {
		case 0:
			this.attributeKey = source.attributeKey;
			return;
		case 1:
			this.attributeValue = source.attributeValue;
			return;
		case 2:
			this.jpaId = source.jpaId;
			return;
		case 3:
			this.jpaVersion = source.jpaVersion;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object fromObj, int[] fieldIndices) {
		MetadataProfileOutputAttributes objT = (MetadataProfileOutputAttributes) fromObj;
		// Both instances must share one StateManager: different managers throw
		// IllegalArgumentException, and two null managers pass this check but throw
		// IllegalStateException below.
		if (objT.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}

		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}

		for (int i = 0; i < fieldIndices.length; i++) {
			this.pcCopyField(objT, fieldIndices[i]);
		}

	}

	// These state queries fall back to a default (null or false) when the instance has no
	// StateManager.
	public Object pcGetGenericContext() {
		if (this.pcStateManager == null) {
			return null;
		}

		return this.pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (this.pcStateManager == null) {
			return null;
		}

		return this.pcStateManager.fetchObjectId();
	}

	@Override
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

		StateManager sm = this.pcStateManager;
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

	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null) {
			return;
		}

		this.pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	public Object pcGetVersion() {
		if (this.pcStateManager == null) {
			// Unmanaged: the raw version field is returned boxed as an Integer.
			return new Integer(this.jpaVersion);
		}

		return this.pcStateManager.getVersion();
	}

	// The existing manager chooses its own replacement through replaceStateManager, so sm is
	// stored unchanged only when no manager was attached. Synchronized so two replacements cannot
	// interleave.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		} else {
			this.pcStateManager = sm;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object result) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object result) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object pcKof) {
		LongId tmp = (LongId) pcKof;
		// Index 2 is jpaId; the consumer receives the id rather than having the field assigned
		// here.
		consumer.storeLongField(2 + pcInheritedFieldCount, tmp.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object pcKof) {
		LongId tmp = (LongId) pcKof;
		// Assigns jpaId without notifying any StateManager; pcNewInstance with an oid relies on
		// this.
		this.jpaId = tmp.getId();
	}

	public Object pcNewObjectIdInstance(Object pcKof) {
		// pcKof must be a String, or the cast throws ClassCastException.
		return new LongId((metadataProfileOutputAttributesClass != null ? metadataProfileOutputAttributesClass : (metadataProfileOutputAttributesClass = classForName("com.elronor.collaboration.messagingprofile.MetadataProfileOutputAttributes"))),
			(String) pcKof);
	}

	public Object pcNewObjectIdInstance() {
		// Built from the current jpaId, which is still 0 for an instance that has not been
		// persisted.
		return new LongId((metadataProfileOutputAttributesClass != null ? metadataProfileOutputAttributesClass : (metadataProfileOutputAttributesClass = classForName("com.elronor.collaboration.messagingprofile.MetadataProfileOutputAttributes"))),
			this.jpaId);
	}

	private static final String pcGetattributeKey(MetadataProfileOutputAttributes inst) {
		if (inst.pcStateManager == null) {
			return inst.attributeKey;
		}

		// The index given to accessingField must match the field's position in pcFieldNames (0 for
		// attributeKey).
		int i = pcInheritedFieldCount + 0;
		inst.pcStateManager.accessingField(i);
		return inst.attributeKey;
	}

	private static final void pcSetattributeKey(MetadataProfileOutputAttributes inst, String v) {
		if (inst.pcStateManager == null) {
			inst.attributeKey = v;
			return;
		}

		// When managed, the field is not assigned here; the StateManager receives the old and new
		// values.
		inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0, inst.attributeKey, v, 0);
	}

	private static final String pcGetattributeValue(MetadataProfileOutputAttributes inst) {
		if (inst.pcStateManager == null) {
			return inst.attributeValue;
		}

		int i = pcInheritedFieldCount + 1;
		inst.pcStateManager.accessingField(i);
		return inst.attributeValue;
	}

	private static final void pcSetattributeValue(MetadataProfileOutputAttributes inst, String v) {
		if (inst.pcStateManager == null) {
			inst.attributeValue = v;
			return;
		}

		inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 1, inst.attributeValue, v, 0);
	}

	private static final long pcGetjpaId(MetadataProfileOutputAttributes inst) {
		if (inst.pcStateManager == null) {
			return inst.jpaId;
		}

		int i = pcInheritedFieldCount + 2;
		inst.pcStateManager.accessingField(i);
		return inst.jpaId;
	}

	private static final void pcSetjpaId(MetadataProfileOutputAttributes inst, long v) {
		if (inst.pcStateManager == null) {
			inst.jpaId = v;
			return;
		}

		inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 2, inst.jpaId, v, 0);
	}

	private static final int pcGetjpaVersion(MetadataProfileOutputAttributes inst) {
		if (inst.pcStateManager == null) {
			return inst.jpaVersion;
		}

		int i = pcInheritedFieldCount + 3;
		inst.pcStateManager.accessingField(i);
		return inst.jpaVersion;
	}

	private static final void pcSetjpaVersion(MetadataProfileOutputAttributes inst, int v) {
		if (inst.pcStateManager == null) {
			inst.jpaVersion = v;
			// Like pcReplaceField, also marks the version as set for pcIsDetached.
			inst.pcVersionInit = true;
			return;
		}

		inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 3, inst.jpaVersion, v, 0);
	}

	// Returns TRUE, FALSE or null, where null means the answer cannot be decided. Example: no
	// manager, detached state null, version 0 and pcVersionInit false gives null; version 5 gives
	// TRUE; any detached state other than null or DESERIALIZED gives TRUE.
	public Boolean pcIsDetached() {
		if (this.pcStateManager != null) {
			return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		}
		if ((this.pcGetDetachedState() == null) || (this.pcGetDetachedState() == PersistenceCapable.DESERIALIZED)) {
			if (this.jpaVersion != 0) {
				return Boolean.TRUE;
			}

			if (this.pcVersionInit) {
				return Boolean.TRUE;
			}

			return null;
		}

		return Boolean.TRUE;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		this.pcDetachedState = state;
	}

	// Empty, so nothing is read before the detached state.
	protected void pcReadUnmanaged(ObjectInput oi) throws IOException, ClassNotFoundException {
	}

	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		this.pcReadUnmanaged(oi);

		// Read order must match writeExternal: detached state, state manager, key, value, jpaId as
		// a long, jpaVersion as an int.
		this.pcSetDetachedState(oi.readObject());
		// A freshly deserialized instance has no manager yet, so pcReplaceStateManager simply
		// stores what was read, possibly null.
		this.pcReplaceStateManager((StateManager) oi.readObject());
		this.attributeKey = (String) oi.readObject();
		this.attributeValue = (String) oi.readObject();
		this.jpaId = oi.readLong();
		// Fields are assigned directly, so no StateManager is notified of these values.
		this.jpaVersion = oi.readInt();
	}

	protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {
	}

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		this.pcWriteUnmanaged(oo);
		if (this.pcStateManager != null) {
			// When writeDetached returns true, the StateManager has written the stream itself and
			// the fields below are skipped.
			if (this.pcStateManager.writeDetached(oo)) {
				return;
			}
		} else {
			oo.writeObject(this.pcGetDetachedState());
			// A null is written where the state manager goes, so readExternal leaves the instance
			// unmanaged.
			oo.writeObject(null);
		}

		oo.writeObject(this.attributeKey);
		oo.writeObject(this.attributeValue);
		oo.writeLong(this.jpaId);
		// Primitives go through writeLong and writeInt, so they must be read back with readLong
		// and readInt in the same order.
		oo.writeInt(this.jpaVersion);
	}

	// Set once a version has been loaded or assigned; pcIsDetached reads it when the version is 0.
	protected transient boolean pcVersionInit;
	// Null means unmanaged; every accessor checks it first to choose between direct field access
	// and the manager.
	protected transient StateManager pcStateManager;
	// Returned by pcGetDetachedState; pcIsDetached compares it with
	// PersistenceCapable.DESERIALIZED.
	private transient Object pcDetachedState;

}
