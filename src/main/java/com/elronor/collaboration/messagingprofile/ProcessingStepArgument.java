/*
 * Stores one named argument of a processing step as a persistent entity: name, value, type and
 * notEqualTo strings, plus the parameter set that owns it. It implements OpenJPA's
 * PersistenceCapable contract directly. Each field read or write goes through a static pcGet/pcSet
 * helper, which passes the access to the attached StateManager or, when none is attached, touches
 * the field directly. The StateManager loads and flushes state through pcReplaceField and
 * pcProvideField. These use field indices 0 to 6 in the order of pcFieldNames, offset by
 * pcInheritedFieldCount. The static block registers this metadata with PCRegistry when the class
 * loads, and copying and Externalizable serialization work on the same fields.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Rows are stored in ProcessingStepArguments, and the Class column holds the entity's class name
 * as its discriminator.
 */
@Entity
@Table(name = "ProcessingStepArguments")
@DiscriminatorStrategy("class-name")
@DiscriminatorColumn(name = "Class")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ProcessingStepArgument extends AbstractPersistableObject
		implements Copyable, PersistenceCapable, Externalizable {
	// Primary key assigned by the persistence layer, so it stays 0 until then; it is managed field
	// index 0 and the key wrapped in LongId object ids.
	@Id
	@GeneratedValue
	@Column(name = "OID")
	private long jpaId;

	// Optimistic-lock version, managed field index 1; a nonzero value is one of the signs
	// pcIsDetached uses to report a detached instance.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "Name")
	protected String name;

	@Column(name = "Value")
	protected String value;

	@Column(name = "Type")
	protected String type;

	@Column(name = "NotEqualTo")
	protected String notEqualTo;

	// Lazily loaded, required owner. Persisting or removing this argument cascades to the
	// parameter set, and copyInto does not copy it, so a copy has no owner until one is set.
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "OwningParameterSetOID", nullable = false)
	
	@Dependent(true)
	private ProcessingStepParameterSet owningProcessingStepParameterSet;

	/** Creates a new argument with the given name, value and type. */
	public ProcessingStepArgument(String name, String value, String type) {
		// Fields are assigned directly because a freshly constructed instance has no StateManager
		// to notify yet.
		this.name = name;
		this.type = type;
		this.value = value;
	}

	// No-argument constructor used by copy, by both pcNewInstance methods and by the registration
	// instance in the static block.
	public ProcessingStepArgument() {
	}

	// GETTERS & SETTERS
	public long getJpaId() {
		// Every public accessor delegates to a pc helper rather than the field, so that lazy
		// loading and change tracking happen when a StateManager is attached.
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public String getName() {
		return pcGetname(this);
	}

	public void setName(String name) {
		pcSetname(this, name);
	}

	public String getType() {
		return pcGettype(this);
	}

	public void setType(String type) {
		pcSettype(this, type);
	}

	public String getValue() {
		return pcGetvalue(this);
	}

	public void setValue(String value) {
		pcSetvalue(this, value);
	}

	public ProcessingStepParameterSet getOwningProcessingStepParameterSet() {
		return pcGetowningProcessingStepParameterSet(this);
	}

	public void setOwningProcessingStepParameterSet(ProcessingStepParameterSet owningProcessingStepParameterSet) {
		pcSetowningProcessingStepParameterSet(this, owningProcessingStepParameterSet);
	}

	public String getNotEqualTo() {
		return pcGetnotEqualTo(this);
	}

	public void setNotEqualTo(String notEqualTo) {
		pcSetnotEqualTo(this, notEqualTo);
	}

	/**
	 * Gets a deep copy of the object.
	 * 
	 * @return the new deep copy of the object
	 */
	@Override
	public Object copy() {
		// Builds an empty instance and fills it through copyInto, so the result shares no
		// identity, version or owner with this one.
		Object theCopy = new ProcessingStepArgument();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies data from this object into the passed destination.
	 * 
	 * @param destination
	 *            the destination to copy from this object
	 */
	@Override
	public void copyInto(Object destination) {
		// A null destination is silently ignored rather than reported.
		if (destination == null) {
			return;
		}
		// Any object that is not a ProcessingStepArgument fails here with a ClassCastException.
		ProcessingStepArgument theCopy = (ProcessingStepArgument) destination;

		// Copies go through the pc setters so that a managed destination's StateManager records
		// each change. Only the four strings are copied; the id, version and owning set are left
		// as they are.
		pcSetname(theCopy, pcGetname(this));
		pcSetvalue(theCopy, pcGetvalue(this));
		pcSettype(theCopy, pcGettype(this));
		pcSetnotEqualTo(theCopy, pcGetnotEqualTo(this));
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns a missing class into an unchecked NoClassDefFoundError, so it can be called from
	// static field initializers.
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	// Resets every managed field to its Java default so that a value-type instance starts with no
	// leftover state.
	protected void pcClearFields() {
		jpaId = 0L;
		jpaVersion = 0;
		name = null;
		notEqualTo = null;
		owningProcessingStepParameterSet = null;
		type = null;
		value = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object objectIdentity, boolean isValueType) {
		ProcessingStepArgument result = new ProcessingStepArgument();
		// For value types the fields are cleared first, then the StateManager is attached and
		// jpaId is taken from the LongId identity.
		if (isValueType) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(objectIdentity);

		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean isValueType) {
		ProcessingStepArgument result = new ProcessingStepArgument();
		if (isValueType) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;

		return result;
	}

	// Must equal the number of managed fields and of switch cases 0 to 6 below; adding a
	// persistent field means updating this count, the name and type arrays and every switch.
	protected static int pcGetManagedFieldCount() {
		return 7;
	}

	@Override
	public void pcReplaceField(int index) {
		// Converts the absolute index into this class's local slot; with pcInheritedFieldCount at
		// 0, index 4 maps to case 4, the owning parameter set.
		int tmp = index - pcInheritedFieldCount;

		if (tmp < 0)
			throw new IllegalArgumentException();

		switch (tmp) {
		case 0:
			jpaId = pcStateManager.replaceLongField(this, index);
			return;
		case 1:
			jpaVersion = pcStateManager.replaceIntField(this, index);
			// Marks the version as set even when the loaded value is 0, which pcIsDetached relies
			// on.
			pcVersionInit = true;
			return;
		case 2:
			name = pcStateManager.replaceStringField(this, index);
			return;
		case 3:
			notEqualTo = pcStateManager.replaceStringField(this, index);
			return;
		case 4:
			owningProcessingStepParameterSet = ((ProcessingStepParameterSet) pcStateManager.replaceObjectField(this,
					index));
			return;
		case 5:
			type = pcStateManager.replaceStringField(this, index);
			return;
		case 6:
			value = pcStateManager.replaceStringField(this, index);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] indices) {
		// Replaces fields one at a time in the given order, so an invalid index throws only after
		// the earlier fields have been replaced.
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	@Override
	public void pcProvideField(int index) {
		// Hands the current field value to the StateManager, the reverse direction of
		// pcReplaceField, using the same index layout.
		int tmp = index - pcInheritedFieldCount;

		if (tmp < 0)
			throw new IllegalArgumentException();

		switch (tmp) {
		case 0:
			pcStateManager.providedLongField(this, index, jpaId);
			return;
		case 1:
			pcStateManager.providedIntField(this, index, jpaVersion);
			return;
		case 2:
			pcStateManager.providedStringField(this, index, name);
			return;
		case 3:
			pcStateManager.providedStringField(this, index, notEqualTo);
			return;
		case 4:
			pcStateManager.providedObjectField(this, index, owningProcessingStepParameterSet);
			return;
		case 5:
			pcStateManager.providedStringField(this, index, type);
			return;
		case 6:
			pcStateManager.providedStringField(this, index, value);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	// Copies one raw field from another instance, bypassing the StateManager; callers pass
	// absolute indices.
	protected void pcCopyField(ProcessingStepArgument fromObject, int index) {
		int tmp = index - pcInheritedFieldCount;

		if (tmp < 0)
			throw new IllegalArgumentException();

		switch (tmp) {
		case 0:
			jpaId = fromObject.jpaId;
			return;
		case 1:
			jpaVersion = fromObject.jpaVersion;
			return;
		case 2:
			name = fromObject.name;
			return;
		case 3:
			notEqualTo = fromObject.notEqualTo;
			return;
		case 4:
			owningProcessingStepParameterSet = fromObject.owningProcessingStepParameterSet;
			return;
		case 5:
			type = fromObject.type;
			return;
		case 6:
			value = fromObject.value;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(Object fromObject, int[] indices) {
		ProcessingStepArgument sm = (ProcessingStepArgument) fromObject;
		// Both instances must share the same StateManager, and it must not be null; otherwise
		// IllegalArgumentException or IllegalStateException is thrown before any field is copied.
		if (sm.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int idx = 0; idx < indices.length; idx++) {
			pcCopyField(sm, indices[idx]);
		}
	}

	@Override
	public Object pcGetGenericContext() {
		// This and the following state queries return null or false for an instance with no
		// StateManager.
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

	@Override
	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		}
		// Asks OpenJPA to run its dirty check on the StateManager before reading the dirty flag.
		RedefinitionHelper.dirtyCheck(pcStateManager);
		return pcStateManager.isDirty();
	}

	@Override
	public boolean pcIsNew() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isNew();
	}

	@Override
	public boolean pcIsPersistent() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isPersistent();
	}

	@Override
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

	@Override
	public void pcDirty(String fieldName) {
		if (pcStateManager == null) {
			return;
		}
		pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	@Override
	public Object pcGetVersion() {
		if (pcStateManager == null) {
			// Without a StateManager the version is read straight from the field and boxed.
			return new Integer(jpaVersion);
		}
		return pcStateManager.getVersion();
	}

	@Override
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		// An attached manager decides which manager takes its place through replaceStateManager;
		// only an unattached instance takes the new one directly.
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(sm);
		} else {
			pcStateManager = sm;
		}
	}

	@Override
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
		throw new InternalException();
	}

	@Override
	public void pcCopyKeyFieldsToObjectId(Object objectId) {
		throw new InternalException();
	}

	@Override
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
		// Object ids of this class are LongId; another id type fails with a ClassCastException.
		LongId o = (LongId) objectId;

		// Sends the key to the consumer at absolute index 0, the jpaId slot.
		consumer.storeLongField(0 + pcInheritedFieldCount, o.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object objectId) {
		LongId o = (LongId) objectId;

		// Writes the key straight into jpaId without notifying any StateManager.
		jpaId = o.getId();
	}

	@Override
	public Object pcNewObjectIdInstance(Object key) {
		// The Class object is looked up once and cached in argumentClass for later calls.
		return new LongId(argumentClass != null ? argumentClass
				: (argumentClass = classForName(
						"com.elronor.collaboration.messagingprofile.ProcessingStepArgument")),
				(String) key);
	}

	@Override
	public Object pcNewObjectIdInstance() {
		return new LongId(argumentClass != null ? argumentClass
				: (argumentClass = classForName(
						"com.elronor.collaboration.messagingprofile.ProcessingStepArgument")),
				jpaId);
	}

	// Reads go through accessingField when managed, so a lazily loaded field is fetched before it
	// is returned.
	private static final long pcGetjpaId(ProcessingStepArgument instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaId;
		}
		int i = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(i);
		return instance.jpaId;
	}

	private static final void pcSetjpaId(ProcessingStepArgument instance, long val) {
		if (instance.pcStateManager == null) {
			instance.jpaId = val;
			return;
		}
		// When managed, the StateManager receives both the old and new values and performs the
		// assignment itself; the field is not written here.
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion(ProcessingStepArgument instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaVersion;
		}
		int i = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(i);
		return instance.jpaVersion;
	}

	private static final void pcSetjpaVersion(ProcessingStepArgument instance, int val) {
		if (instance.pcStateManager == null) {
			instance.jpaVersion = val;
			// Setting the version on an unmanaged instance also records that it was initialized.
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
	}

	protected static final String pcGetname(ProcessingStepArgument instance) {
		if (instance.pcStateManager == null) {
			return instance.name;
		}
		int i = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(i);
		return instance.name;
	}

	protected static final void pcSetname(ProcessingStepArgument instance, String val) {
		if (instance.pcStateManager == null) {
			instance.name = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.name, val, 0);
	}

	protected static final String pcGetnotEqualTo(ProcessingStepArgument instance) {
		if (instance.pcStateManager == null) {
			return instance.notEqualTo;
		}
		int i = pcInheritedFieldCount + 3;
		instance.pcStateManager.accessingField(i);
		return instance.notEqualTo;
	}

	protected static final void pcSetnotEqualTo(ProcessingStepArgument instance, String val) {
		if (instance.pcStateManager == null) {
			instance.notEqualTo = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.notEqualTo, val, 0);
	}

	private static final ProcessingStepParameterSet pcGetowningProcessingStepParameterSet(
			ProcessingStepArgument instance) {
		if (instance.pcStateManager == null) {
			return instance.owningProcessingStepParameterSet;
		}
		int i = pcInheritedFieldCount + 4;
		instance.pcStateManager.accessingField(i);
		return instance.owningProcessingStepParameterSet;
	}

	private static final void pcSetowningProcessingStepParameterSet(ProcessingStepArgument instance,
			ProcessingStepParameterSet val) {
		if (instance.pcStateManager == null) {
			instance.owningProcessingStepParameterSet = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4,
				instance.owningProcessingStepParameterSet, val, 0);
	}

	protected static final String pcGettype(ProcessingStepArgument instance) {
		if (instance.pcStateManager == null) {
			return instance.type;
		}
		int i = pcInheritedFieldCount + 5;
		instance.pcStateManager.accessingField(i);
		return instance.type;
	}

	protected static final void pcSettype(ProcessingStepArgument instance, String val) {
		if (instance.pcStateManager == null) {
			instance.type = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.type, val, 0);
	}

	protected static final String pcGetvalue(ProcessingStepArgument instance) {
		if (instance.pcStateManager == null) {
			return instance.value;
		}
		int i = pcInheritedFieldCount + 6;
		instance.pcStateManager.accessingField(i);
		return instance.value;
	}

	protected static final void pcSetvalue(ProcessingStepArgument instance, String val) {
		if (instance.pcStateManager == null) {
			instance.value = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.value, val, 0);
	}

	/** packed array of field flags */
	private static byte[] pcFieldFlags = { 26, 21, 26, 26, 21, 26, 26, };

	/** superclass for persistence capable classes */
	private static Class pcPCSuperclass;

	/** field names */
	private static String[] pcFieldNames = { "jpaId", "jpaVersion", "name", "notEqualTo",
			"owningProcessingStepParameterSet", "type", "value", };

	// Lazily filled Class caches shared by the static metadata arrays and the object id factories.
	static Class stringClass;

	static Class parameterSetClass;

	static Class argumentClass;

	// Entries must follow the same order as pcFieldNames and the switch indices: long id, int
	// version, then the String, String, parameter set, String and String fields.
	private static Class[] pcFieldTypes = { long.class, int.class,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			parameterSetClass != null ? parameterSetClass
					: (parameterSetClass = classForName(
							"com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), };

	// Offset added to local field indices; 0 here because no managed fields come from a persistent
	// superclass.
	private static int pcInheritedFieldCount = 0;

	// Null while the instance is unmanaged; every pc helper branches on this.
	protected transient StateManager pcStateManager;

	// Records that the version was set, so a loaded version of 0 can still count as detached.
	protected transient boolean pcVersionInit;

	// Detached state kept across serialization and reported by pcGetDetachedState.
	private transient Object pcDetachedState;

	// Must follow the field metadata declarations above so they are initialized before registration.
	static {
		PCRegistry.register(
				argumentClass != null ? argumentClass
						: (argumentClass = classForName(
								"com.elronor.collaboration.messagingprofile.ProcessingStepArgument")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ProcessingStepArgument",
				new ProcessingStepArgument());
	}

	@Override
	public Boolean pcIsDetached() {
		// With a StateManager attached, its own detached flag is the answer.
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;

			return Boolean.FALSE;
		} else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		} else if (jpaVersion != 0) {
			return Boolean.TRUE;
		} else if (pcVersionInit) {
			return Boolean.TRUE;
		}

		// Null means detachment cannot be determined from this instance.
		return null;
	}

	@Override
	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	@Override
	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reading must mirror writeExternal: unmanaged data, detached state, StateManager, then
		// the seven fields in index order.
		pcReadUnmanaged(in);

		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		// Fields are assigned directly, bypassing the pc setters, because deserialization restores
		// raw state.
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		name = (String) in.readObject();
		notEqualTo = (String) in.readObject();
		owningProcessingStepParameterSet = (ProcessingStepParameterSet) in.readObject();
		type = (String) in.readObject();
		value = (String) in.readObject();
	}

	// Empty hook for subclasses to read extra unmanaged data; it must match pcWriteUnmanaged.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);

		// When a StateManager is attached and writeDetached returns true, the manager has written
		// the object and nothing more is written here.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// An unmanaged instance writes its detached state and a null StateManager, matching
			// the two readObject calls in readExternal.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}

		// Field order must stay identical to readExternal, or deserialization assigns values to
		// the wrong fields.
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(name);
		out.writeObject(notEqualTo);
		out.writeObject(owningProcessingStepParameterSet);
		out.writeObject(type);
		out.writeObject(value);
	}

	// Empty hook for subclasses to write extra unmanaged data before the managed state.
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}
}
