/*
 * Holds a named, typed, described set of ProcessingStepArgument records that parameterise a
 * processing step component, and persists them through OpenJPA as one table with a class-name
 * discriminator. Callers read and write through the public getters and setters, which route every
 * access through the private static pcGet/pcSet helpers. Each helper touches the field directly
 * when no StateManager is attached, and otherwise reports the access or change to the attached
 * manager. The persistence runtime drives the instance through the PersistenceCapable methods
 * using field indexes 0 to 5, which follow the alphabetical order of pcFieldNames and must match
 * every switch below. Externalizable serialization writes and reads those same fields in one fixed
 * order.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * An Abstract class used for storing the parameter sets of Processing Step component.
 */
@Entity
@Table(name = "ProcessingStepParameterSets")
/* Using class name as the discriminate column Data */
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class ProcessingStepParameterSet extends AbstractPersistableObject implements Copyable,
		PersistenceCapable, Externalizable {
	/**
	 * Creates a parameter set with the given name, type and description.
	 */
	protected ProcessingStepParameterSet (String name, String type, String description) {
		// Fields are assigned directly because no StateManager can be attached while the object is
		// still being constructed.
		super();
		this.name = name;
		this.type = type;
		this.description = description;
	}

	// Leaves name, type and description null, and arguments as the empty list from its
	// initializer.
	public ProcessingStepParameterSet () {
		super();
	}
	
	/**
	 * Inform as to the id that can be used to associate a database record with this object
	 * @return jpaID
	 */
	public long getJpaId() {
		// Returns 0 until an id has been assigned, since jpaId is a primitive long.
		return pcGetjpaId(this);
	}

	/**
	 * Get the JPA Version number
	 * @return jpaVersion
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Inform as to the ProcessingStepComponent (eg, DestinationPollingProfile) for which this record represents
	 * parms.
	 */
	public abstract Object getOwningComponent();

	/**
	 * Set the ProcessingStepComponent (eg, DestinationPollingProfile) for which this record represents
	 * parms.
	 */
	public abstract void setOwningComponent(Object owningComponent);

	/**
	 * Inform as to the ProcessingStepComponent (eg, DestinationPollingProfile) owner is the type of object.
	 */
	public abstract String getOwningType();

	/*********************** Local field ************************/
	@Column(name = "Name")
	public String name;

	/**
	 * getter for field name
	 */
	public String getName() {
		return pcGetname(this);
	}

	/**
	 * setter for field name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		pcSetname(this, name);
	}

	/**
	 * column Type variable
	 */
	@Column(name = "Type")
	public String type;

	/**
	 * getter for field type
	 */
	public String getType() {
		return pcGettype(this);
	}

	/**
	 * setter for field type
	 * 
	 * @param type
	 */
	public void setType(String type) {
		pcSettype(this, type);
	}

	/**
	 * column Description variable
	 */
	@Column(name = "Description")
	public String description;

	/**
	 * getter for field Description
	 */
	public String getDescription() {
		return pcGetdescription(this);
	}

	/**
	 * setter for field description
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		pcSetdescription(this, description);

	}

	// mappedBy makes ProcessingStepArgument the owning side, so the database link exists only when
	// each argument's back reference points to this set; addProcessingStepArgument and copyInto
	// both set it.
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningProcessingStepParameterSet")
	@ElementDependent(value = true)
	public ArrayList<ProcessingStepArgument> arguments = new ArrayList<ProcessingStepArgument>();

	/**
	 * Get all the processing step arguments
	 */
	public ArrayList<ProcessingStepArgument> getProcessingStepArguments() {
		// Returns the live list rather than a copy, so changes made by the caller alter this set's
		// arguments directly.
		return pcGetarguments(this);
	}

	// Linear scan that returns the first argument whose name equals the given name, so with
	// duplicate names the earlier entry wins; returns null when nothing matches or the list is
	// empty.
	public ProcessingStepArgument getProcessingStepArgumentByName(String name) {
		for (ProcessingStepArgument arg : (ArrayList<ProcessingStepArgument>) pcGetarguments(this)) {
			// Calls equals on the argument's name, so an argument with a null name throws
			// NullPointerException here rather than being skipped.
			if (arg.getName().equals(name))
				return arg;
		}
		return null;
	}

	/**
	 * Set all the processing step arguments
	 * 
	 * @param arguments
	 */
	public void setProcessingStepArguments(ArrayList<ProcessingStepArgument> arguments) {
		pcSetarguments(this, arguments);
	}

	// Appends the argument and then links it back to this set; adding the same argument twice
	// leaves two list entries.
	public void addProcessingStepArgument(ProcessingStepArgument processingStepArgument) {
		pcGetarguments(this).add(processingStepArgument);
		// Set the back reference on the argument
		processingStepArgument.setOwningProcessingStepParameterSet(this);
		return;
	}

	// Empties the existing list in place rather than replacing it, so a holder of the list from
	// getProcessingStepArguments sees the same empty list.
	public void clearProcessingStepArguments() {
		pcGetarguments(this).clear();
		return;
	}

	/**
	 * This Method copy all the element of the object to the new object
	 * 
	 * @param destination
	 */
	@Override
	public void copyInto(Object destination) {
		// If Destination is a null just return
		if (destination == null)
			return;

		// A destination that is not a ProcessingStepParameterSet makes this cast throw
		// ClassCastException; jpaId and jpaVersion are not copied, so the destination keeps its
		// own identity and version.
		ProcessingStepParameterSet theCopy = (ProcessingStepParameterSet) destination;
		// Copy the Elements
		pcSetname(theCopy, pcGetname(this));
		pcSettype(theCopy, pcGettype(this));
		pcSetdescription(theCopy, pcGetdescription(this));

		// Set the parameters
		pcSetarguments(theCopy, new ArrayList<ProcessingStepArgument>());
		// Each argument is deep-copied through copy() and re-parented to the destination, so the
		// two sets never share argument objects; any arguments the destination held before are
		// dropped with the replaced list.
		for (ProcessingStepArgument psArg : (ArrayList<ProcessingStepArgument>) pcGetarguments(this)) {
			ProcessingStepArgument psArgCopy = (ProcessingStepArgument) psArg.copy();
			pcGetarguments(theCopy).add(psArgCopy);
			psArgCopy.setOwningProcessingStepParameterSet(theCopy);
		}
		return;
	}

	/*************************************************************************************
	 * Enhanced Code ************************************************** *
	 * ***********************************************************************************
	 */

	/**
	 * The Key field used for all objects that are to be saved to the database
	 */
	@Id
	@Column(name = "OID")
	@GeneratedValue
	public long jpaId;

	/**
	 * Key Field: The version field used for optimistic locking
	 */
	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns a missing class into NoClassDefFoundError, an Error rather than an exception, so a
	// failed lookup during static initialisation leaves the class unusable.
	static Class pcClassForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Zero because this class inherits no managed fields, so each absolute field index equals the
	// local switch case.
	private static int pcInheritedFieldCount = 0;

	// The position of each name is the field's index, used by pcReplaceField, pcProvideField,
	// pcCopyField and the getter and setter helpers; the list is alphabetical, not in declaration
	// order.
	private static String[] pcFieldNames = {
			"arguments",
			"description",
			"jpaId",
			"jpaVersion",
			"name",
			"type", };

	// Lazily resolved classes: 0 = ArrayList, 1 = String, 3 = this class
	static Class[] pcClassArray = new Class[4];

	// One type per entry of pcFieldNames, in the same order: ArrayList, String, long, int, String,
	// String.
	private static Class[] pcFieldTypes = {
			(pcClassArray[0] != null) ? pcClassArray[0]
					: (pcClassArray[0] = pcClassForName("java.util.ArrayList")),
			(pcClassArray[1] != null) ? pcClassArray[1]
					: (pcClassArray[1] = pcClassForName("java.lang.String")),
			java.lang.Long.TYPE, java.lang.Integer.TYPE,
			(pcClassArray[1] != null) ? pcClassArray[1]
					: (pcClassArray[1] = pcClassForName("java.lang.String")),
			(pcClassArray[1] != null) ? pcClassArray[1]
					: (pcClassArray[1] = pcClassForName("java.lang.String")), };

	// One flag per managed field, in the same order as pcFieldNames.
	private static byte[] pcFieldFlags = { 21, 26, 26, 21, 26, 26, };

	private static Class pcPCSuperclass;

	// Becomes true once a version value has been set or replaced, even if that value is 0;
	// pcIsDetached relies on it.
	protected transient boolean pcVersionInit;

	// Null while the object is unmanaged; every pc helper checks it to choose between direct field
	// access and delegation.
	protected transient StateManager pcStateManager;

	static {
		// Registers the field names, types and flags under the alias ProcessingStepParameterSet
		// when the class loads, so the runtime can find this metadata by class.
		PCRegistry.register(
				(pcClassArray[3] != null) ? pcClassArray[3]
						: (pcClassArray[3] = pcClassForName("com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"ProcessingStepParameterSet", null);
	}

	// Resets all six fields to their Java defaults; arguments becomes null, not an empty list.
	protected void pcClearFields() {
		this.arguments = null;
		this.description = null;
		this.jpaId = 0l;
		this.jpaVersion = 0;
		this.name = null;
		this.type = null;
	}

	// Both pcNewInstance overloads throw UserException on every call because this abstract class
	// cannot be instantiated.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		return 6;
	}

	// Loads the value for one field index from the state manager into the field; an index below
	// zero or above 5 throws IllegalArgumentException.
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.arguments = ((ArrayList) this.pcStateManager
					.replaceObjectField(this, index));
			return;
		case 1:
			this.description = this.pcStateManager
					.replaceStringField(this, index);
			return;
		case 2:
			this.jpaId = this.pcStateManager.replaceLongField(this, index);
			return;
		case 3:
			// Unlike the other cases, a replaced version also marks the version as initialised.
			this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
			this.pcVersionInit = true;
			return;
		case 4:
			this.name = this.pcStateManager.replaceStringField(this,
					index);
			return;
		case 5:
			this.type = this.pcStateManager.replaceStringField(this,
					index);
			return;
		}
		throw new IllegalArgumentException();
	}

	// Applies pcReplaceField to each index in order; a bad index stops the loop partway, leaving
	// the earlier fields already replaced.
	public void pcReplaceFields(int[] indexes) {
		for (int i = 0; i < indexes.length; ++i)
			pcReplaceField(indexes[i]);
	}

	// The reverse of pcReplaceField: hands the current value of one field to the state manager,
	// with the same index rule.
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.pcStateManager.providedObjectField(this, index, this.arguments);
			return;
		case 1:
			this.pcStateManager.providedStringField(this, index,
					this.description);
			return;
		case 2:
			this.pcStateManager.providedLongField(this, index, this.jpaId);
			return;
		case 3:
			this.pcStateManager.providedIntField(this, index, this.jpaVersion);
			return;
		case 4:
			this.pcStateManager.providedStringField(this, index, this.name);
			return;
		case 5:
			this.pcStateManager.providedStringField(this, index, this.type);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] indexes) {
		for (int i = 0; i < indexes.length; ++i)
			pcProvideField(indexes[i]);
	}

	// Copies field references, not contents, so for index 0 both objects end up sharing one
	// arguments list, unlike copyInto.
	protected void pcCopyField(ProcessingStepParameterSet pc, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.arguments = pc.arguments;
			return;
		case 1:
			this.description = pc.description;
			return;
		case 2:
			this.jpaId = pc.jpaId;
			return;
		case 3:
			this.jpaVersion = pc.jpaVersion;
			return;
		case 4:
			this.name = pc.name;
			return;
		case 5:
			this.type = pc.type;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object fromObject, int[] indexes) {
		ProcessingStepParameterSet pc = (ProcessingStepParameterSet) fromObject;
		// Both objects must share one state manager and it must not be null; the two cases throw
		// different exceptions.
		if (pc.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < indexes.length; ++i)
			pcCopyField(pc, indexes[i]);
	}

	public Object pcGetGenericContext() {
		return (this.pcStateManager == null) ? null : this.pcStateManager
				.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		return ((this.pcStateManager == null) ? null : this.pcStateManager
				.fetchObjectId());
	}

	@Override
	public boolean pcIsDeleted() {
		return ((this.pcStateManager == null) ? false
				: this.pcStateManager.isDeleted());
	}

	// Without a state manager the object always counts as clean.
	public boolean pcIsDirty() {
		if (this.pcStateManager == null)
			return false;
		StateManager sm = this.pcStateManager;
		// The dirty check runs before the manager is asked, so that isDirty can include changes
		// made to fields directly.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		return ((this.pcStateManager == null) ? false : this.pcStateManager
				.isNew());
	}

	public boolean pcIsPersistent() {
		return ((this.pcStateManager == null) ? false
				: this.pcStateManager.isPersistent());
	}

	public boolean pcIsTransactional() {
		return ((this.pcStateManager == null) ? false
				: this.pcStateManager.isTransactional());
	}

	public boolean pcSerializing() {
		return ((this.pcStateManager == null) ? false
				: this.pcStateManager.serializing());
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

	// Unmanaged objects report their own version boxed as an Integer, for example 0 for an object
	// never versioned.
	public Object pcGetVersion() {
		return ((this.pcStateManager == null) ? new Integer(this.jpaVersion)
				: this.pcStateManager.getVersion());
	}

	// Synchronized so that concurrent swaps cannot interleave; an existing manager decides what
	// replaces it, and only a null one is overwritten directly.
	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (this.pcStateManager != null)
			this.pcStateManager = this.pcStateManager
					.replaceStateManager(sm);
		else
			this.pcStateManager = sm;
	}

	// Both pcCopyKeyFieldsToObjectId overloads throw InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	// The id must be a LongId, or the cast throws ClassCastException; its value is stored into
	// field 2, jpaId.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
		LongId o = (LongId) oid;

		fc.storeLongField(2 + pcInheritedFieldCount, o.getId());
	}

	// Writes the id straight into jpaId without notifying any state manager.
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o = (LongId) oid;

		this.jpaId = o.getId();
	}

	// Builds an id from a String, so any other argument type throws ClassCastException.
	public Object pcNewObjectIdInstance(Object o) {
		return new LongId((pcClassArray[3] != null) ? pcClassArray[3]
				: (pcClassArray[3] = pcClassForName("com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet")),
				(String) o);
	}

	// Wraps the current jpaId, for example 0 on an object that was never persisted.
	public Object pcNewObjectIdInstance() {
		return new LongId((pcClassArray[3] != null) ? pcClassArray[3]
				: (pcClassArray[3] = pcClassForName("com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet")),
				this.jpaId);
	}

	// With a manager attached, accessingField is called first so that the lazily fetched arguments
	// list can be loaded before it is read; the other pcGet helpers follow the same pattern.
	private static final ArrayList pcGetarguments(ProcessingStepParameterSet pc) {
		if (pc.pcStateManager == null)
			return pc.arguments;
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return pc.arguments;
	}

	private static final void pcSetarguments(ProcessingStepParameterSet pc,
			ArrayList pcVal) {
		// With a manager attached the field is not assigned here; the old and new values go to the
		// manager, and the other pcSet helpers follow the same pattern.
		if (pc.pcStateManager == null)
			pc.arguments = pcVal;
		else
			pc.pcStateManager.settingObjectField(pc,
					pcInheritedFieldCount + 0, pc.arguments, pcVal, 0);
	}

	private static final String pcGetdescription(ProcessingStepParameterSet pc) {
		if (pc.pcStateManager == null)
			return pc.description;
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return pc.description;
	}

	private static final void pcSetdescription(ProcessingStepParameterSet pc,
			String pcVal) {
		if (pc.pcStateManager == null)
			pc.description = pcVal;
		else
			pc.pcStateManager.settingStringField(pc,
					pcInheritedFieldCount + 1, pc.description, pcVal, 0);
	}

	private static final long pcGetjpaId(ProcessingStepParameterSet pc) {
		if (pc.pcStateManager == null)
			return pc.jpaId;
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return pc.jpaId;
	}

	private static final void pcSetjpaId(ProcessingStepParameterSet pc,
			long pcVal) {
		if (pc.pcStateManager == null)
			pc.jpaId = pcVal;
		else
			pc.pcStateManager.settingLongField(pc,
					pcInheritedFieldCount + 2, pc.jpaId, pcVal, 0);
	}

	private static final int pcGetjpaVersion(ProcessingStepParameterSet pc) {
		if (pc.pcStateManager == null)
			return pc.jpaVersion;
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return pc.jpaVersion;
	}

	private static final void pcSetjpaVersion(ProcessingStepParameterSet pc,
			int pcVal) {
		// Only the version setter also marks pcVersionInit when no manager is attached.
		if (pc.pcStateManager == null) {
			pc.jpaVersion = pcVal;
			pc.pcVersionInit = true;
		} else {
			pc.pcStateManager.settingIntField(pc,
					pcInheritedFieldCount + 3, pc.jpaVersion, pcVal, 0);
		}
	}

	private static final String pcGetname(ProcessingStepParameterSet pc) {
		if (pc.pcStateManager == null)
			return pc.name;
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return pc.name;
	}

	private static final void pcSetname(ProcessingStepParameterSet pc, String pcVal) {
		if (pc.pcStateManager == null)
			pc.name = pcVal;
		else
			pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 4,
					pc.name, pcVal, 0);
	}

	private static final String pcGettype(ProcessingStepParameterSet pc) {
		if (pc.pcStateManager == null)
			return pc.type;
		pc.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return pc.type;
	}

	private static final void pcSettype(ProcessingStepParameterSet pc, String pcVal) {
		if (pc.pcStateManager == null)
			pc.type = pcVal;
		else
			pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 5,
					pc.type, pcVal, 0);
	}

	// Returns TRUE, FALSE or null, where null means detachment cannot be decided from local state
	// alone.
	public Boolean pcIsDetached() {
		if (this.pcStateManager != null)
			return (this.pcStateManager.isDetached()) ? Boolean.TRUE
					: Boolean.FALSE;
		// A stored detached state counts as detached unless it is the DESERIALIZED marker.
		if ((pcGetDetachedState() != null)
				&& (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
			return Boolean.TRUE;

		// A nonzero or explicitly set version shows the object was loaded before, so it counts as
		// detached.
		if (this.jpaVersion != 0)
			return Boolean.TRUE;
		if (this.pcVersionInit) {
			return Boolean.TRUE;
		}
		// Reached for a fresh object: no manager, no detached state, version 0 and never set.
		return null;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		this.pcDetachedState = state;
	}

	// Transient, so plain Java serialization skips it; writeExternal writes it explicitly instead.
	private transient Object pcDetachedState;

	// Must read in exactly the order writeExternal writes: unmanaged data, detached state, state
	// manager, then the six fields.
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		this.arguments = ((ArrayList) in.readObject());
		// Runs right after the arguments list is read, passing field index 0, so the list is
		// handled by the manager before the remaining fields are read.
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(0);
		this.description = ((String) in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.name = ((String) in.readObject());
		this.type = ((String) in.readObject());
	}

	// Reads nothing here; it runs first and must stay in step with pcWriteUnmanaged.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// When writeDetached returns true the manager has written the object and the field writes
		// below are skipped.
		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(out))
				return;
		} else {
			// Without a manager, the detached state and a null state manager are written, so
			// readExternal finds two objects before the fields.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeObject(this.arguments);
		out.writeObject(this.description);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.name);
		out.writeObject(this.type);
	}

	// Writes nothing here; anything written must be read back by pcReadUnmanaged in the same
	// order.
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}
}
