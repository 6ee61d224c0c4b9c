/*
 * Maps one processing step of a messaging profile (an enabled flag, a name, a type, an add-output
 * flag and a required one-to-one component) to the ProcessingSteps table, and implements OpenJPA's
 * PersistenceCapable contract directly. Each public accessor goes through a static pc-prefixed
 * helper. Once a StateManager is attached, that helper reports reads and writes to it so lazy
 * loading and change tracking work; without one it touches the field directly. The eight managed
 * fields share one index order, addOutput 0 through type 7, offset by pcInheritedFieldCount. The
 * replace, provide, copy and key-field methods, the metadata registered in the static block and
 * the external serialization format all use that order. copy and copyInto give a field-by-field
 * duplicate that also duplicates the component.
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
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A ProcessingStep is composed of a name, a type, an enabled flag and a
 * ProcessingStepComponent.
 */
@Entity
@Table(name = "ProcessingSteps")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ProcessingStep extends AbstractPersistableObject
		implements Copyable, PersistenceCapable, Externalizable {

	/**
	 * Serialization version for ProcessingStep.
	 */
	private static final long serialVersionUID = 4168433806222195895L;
	
	// Primary key assigned by the JPA provider on persist; it also backs the LongId identity built
	// by pcNewObjectIdInstance and restored by pcCopyKeyFieldsFromObjectId.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	
	
	// Optimistic-lock version stored in the JdoVersion column; pcGetVersion and pcIsDetached read
	// it directly when no StateManager is attached.
	@Version
    @Column(name="JdoVersion")
	private int jpaVersion;

	
	@Column(name="Enabled")
	private boolean enabled;
	
	@Column(name="Name")
	private String name;
	
	// Lower-case copy of name, kept in step by the constructor and setName; a null name leaves it
	// null.
	@Column(name="NameLowercased")
	private String nameLowercased;
	
	@Column(name="Type")
	private String type;
	

    @Column(name="AddOutput")
    boolean addOutput;
	
    
    
    // Required link to the step's component: persisting or removing this step cascades to it, it
    // is loaded only on first access through getComponent, and @Dependent marks it as owned by
    // this step for deletion.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="ComponentOID", nullable=false)
	@Dependent(true)
    private ProcessingStepComponent component;

	/**
	 * Creates a new, empty ProcessingStep.
	 */
	public ProcessingStep() {
	}

	/**
	 * Creates a new processing step with the specified values.
	 * 
	 * @param name
	 *            the name of the processing step
	 * @param type
	 *            the type of the processing step
	 */
	public ProcessingStep(String name, String type) {
		this.name = name;
		this.type = type;
		// New steps start enabled and with addOutput off; copy relies on copyInto overwriting both
		// afterwards.
		this.enabled = true;
		this.addOutput = false;
        // A null name is allowed and leaves nameLowercased null; otherwise a name such as
        // "Archive" stores "archive".
        if (name != null) {
            this.nameLowercased = name.toLowerCase();
        }
	}


	public long getJpaId() {
		return pcGetjpaId(this);
	}


	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * @return returns true if this processing step is enabled.
	 */
	public boolean isEnabled() {
		return pcGetenabled(this);
	}

	/**
	 * @param enabled
	 *            sets whether the processing step is enabled.
	 */
	public void setEnabled(boolean enabled) {
		pcSetenabled(this, enabled);
	}

	/**
	 * @return returns the name of the processing step.
	 */
	public String getName() {
		return pcGetname(this);
	}

	/**
	 * @param name
	 *            sets the name of the processing step.
	 */
	public void setName(String name) {
		// Both writes go through the state-managed helpers, so name and nameLowercased stay
		// consistent and both count as changed; passing null clears both.
		pcSetname(this, name);
		pcSetnameLowercased(this, null != name ? name.toLowerCase() : null);
	}

	/**
	 * @return returns the type of this processing step.
	 */
	public String getType() {
		return pcGettype(this);
	}

	/**
	 * @param type
	 *            sets the type of this processing step.
	 */
	public void setType(String type) {
		pcSettype(this, type);
	}
	
	/**
	 * @return returns whether output is added.
	 */
	public boolean isAddOutput() {
		return pcGetaddOutput(this);
	}

	/**
	 * @param addOutput
	 *            sets whether output is added.
	 */
	public void setAddOutput(boolean addOutput) {
		pcSetaddOutput(this, addOutput);
	}

	/**
	 * @return returns the ProcessingStepComponent of this processing step.
	 */
	public ProcessingStepComponent getComponent() {
		return pcGetcomponent(this);
	}

	/**
	 * @param component
	 *            sets the ProcessingStepComponent of this processing step.
	 */
	public void setComponent(ProcessingStepComponent component) {
		pcSetcomponent(this, component);
	}

	/**
	 * Returns a copy of this processing step.
	 * 
	 * @see com.elronor.lang.Copyable#copy()
	 */
	public Object copy() {
		// The constructor already sets name and type, but copyInto sets every copied field again,
		// so the result does not depend on constructor defaults.
		Object theCopy = new ProcessingStep(getName(), getType());
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies the values of this ProcessingStep into the given ProcessingStep.
	 * 
	 * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
	 */
	public void copyInto(Object obj) {
		// A null target is ignored; a target that is not a ProcessingStep fails with
		// ClassCastException at the cast below.
		if (obj == null) {
			return;
		}
		ProcessingStep theCopy = (ProcessingStep) obj;
		// Writes go through the target's setters, so a managed target's StateManager sees each
		// change, and setName also refreshes the target's nameLowercased.
		theCopy.setEnabled(this.isEnabled());
		theCopy.setName(this.getName());
		theCopy.setType(this.getType());
		theCopy.setAddOutput(this.isAddOutput());
		// The component is duplicated with its own copy method rather than shared; when this step
		// has none, the target keeps whatever component it already had, which is null for an
		// object made by copy().
		if (this.getComponent() != null) {
			// make a copy of the component.
			theCopy.setComponent((ProcessingStepComponent) this.getComponent().copy());
		}
	}

	public String toString() {
		// Omits addOutput and the component, so two steps can print alike while differing in
		// those.
		return "Name:" + this.getName() + " Type:" + this.getType() + " Enabled:" + this.isEnabled();
	}
	
	
	
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Resolves a class by name for the cached Class fields; a missing class surfaces as
	// NoClassDefFoundError, an unchecked error, so the static initializers using it need no
	// try/catch.
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default; pcNewInstance calls it when asked for a
	// clear instance so the object holds only defaults before the StateManager loads values.
	protected void pcClearFields() {
		jpaId = 0L;
		addOutput = false;  
		component = null;
		enabled = false;
		jpaVersion = 0;
		name = null;
		nameLowercased = null;
		type = null;
	}

	// Factory OpenJPA calls on the registered template instance: the new object gets the given
	// StateManager, and its jpaId is taken from the LongId oid.
	public PersistenceCapable pcNewInstance(StateManager sm,
			Object oid, boolean clear) {
		ProcessingStep result = new ProcessingStep();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	// Same as the three-argument form, but jpaId keeps its default because no identity is
	// supplied.
	public PersistenceCapable pcNewInstance(StateManager sm,
			boolean clear) {
		ProcessingStep result = new ProcessingStep();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	// Eight managed fields, one per entry in pcFieldNames.
	protected static int pcGetManagedFieldCount() {
		return 8;
	}

	public void pcReplaceField(int i) {
		// Turns the absolute field number into this class's relative index; with
		// pcInheritedFieldCount at 0, i = 5 gives j = 5, the name field, while a negative j or one
		// above 7 is rejected.
		int j = -pcInheritedFieldCount + i;
		if (j < 0) {
			throw new IllegalArgumentException();
		}
		switch (j) {
		case 0:
				// Each case pulls the new value from the StateManager; case numbers must match the
				// order of pcFieldNames and pcFieldTypes.
				addOutput = pcStateManager.replaceBooleanField(this, i);
				break;
		case 1:
				component = (ProcessingStepComponent) pcStateManager.replaceObjectField(this, i);
				break;
		case 2:
				enabled = pcStateManager.replaceBooleanField(this, i);
				break;
		case 3:
				jpaId = pcStateManager.replaceLongField(this, i);
				break;
		case 4:
				jpaVersion = pcStateManager.replaceIntField(this, i);
				// Records that the version was set, which pcIsDetached needs when jpaVersion is
				// still 0.
				pcVersionInit = true;
				break;
		case 5:
				name = pcStateManager.replaceStringField(this, i);
				break;
		case 6:
				nameLowercased = pcStateManager.replaceStringField(this, i);
				break;
		case 7:
				type = pcStateManager.replaceStringField(this, i);
				break;
		default:
				throw new IllegalArgumentException();
		}
		return;
	}

	public void pcReplaceFields(int[] afield) {
		int i = 0;
		int j = afield.length;
		do {
			if (i >= j) {
				return;
			}
			pcReplaceField(afield[i]);
			i++;
		} while (true);
	}

	// Mirror of pcReplaceField: hands the raw value of the indexed field to the StateManager
	// without calling accessingField.
	public void pcProvideField(int i) {
		int j = -pcInheritedFieldCount + i;
		if (j < 0) {
			throw new IllegalArgumentException();
		}
		switch (j) {
		case 0:
			pcStateManager.providedBooleanField(this, i, addOutput);
			break;
		case 1:
			pcStateManager.providedObjectField(this, i, component);
			break;
		case 2:
			pcStateManager.providedBooleanField(this, i, enabled);
			break;
		case 3:
			pcStateManager.providedLongField(this, i, jpaId);
			break;
		case 4:
			pcStateManager.providedIntField(this, i, jpaVersion);
			break;
		case 5:
			pcStateManager.providedStringField(this, i, name);
			break;
		case 6:
			pcStateManager.providedStringField(this, i, nameLowercased);
			break;
		case 7:
			pcStateManager.providedStringField(this, i, type);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return;
	}

	public void pcProvideFields(int[] afield) {
		int i = 0;
		int j = afield.length;
		do {
			if (i >= j) {
				return;
			}
			pcProvideField(afield[i]);
			i++;
		} while (true);
	}

	// Copies one raw field from source without notifying any StateManager; the component reference
	// is shared here, unlike in copyInto.
	protected void pcCopyField(ProcessingStep source, int i) {
		int j = -pcInheritedFieldCount + i;
		if (j < 0) {
			throw new IllegalArgumentException();
		}
		switch (j) {
		case 0:
			addOutput = source.addOutput;
			break;
		case 1:
			component = source.component;
			break;
		case 2:
			enabled = source.enabled;
			break;
		case 3:
			jpaId = source.jpaId;
			break;
		case 4:
			jpaVersion = source.jpaVersion;
			break;
		case 5:
			name = source.name;
			break;
		case 6:
			nameLowercased = source.nameLowercased;
			break;
		case 7:
			type = source.type;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return;
	}

	public void pcCopyFields(Object other, int[] afield) {
		ProcessingStep source = (ProcessingStep) other;
		// Both objects must share one StateManager, and it must exist: two unmanaged objects pass
		// the first check but fail the second with IllegalStateException.
		if (source.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		int i = 0;
		int j = afield.length;
		do {
			if (i >= j) {
				return;
			}
			pcCopyField(source, afield[i]);
			i++;
		} while (true);
	}

	public Object pcGetGenericContext() {
		return pcStateManager != null ? pcStateManager.getGenericContext()
				: null;
	}

	public Object pcFetchObjectId() {
		return pcStateManager != null ? pcStateManager.fetchObjectId() : null;
	}

	public boolean pcIsDeleted() {
		// Unmanaged objects report false here and in the other lifecycle queries below.
		return pcStateManager != null ? pcStateManager.isDeleted() : false;
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		} else {
			StateManager sm = pcStateManager;
			// Lets OpenJPA compare field values for instances whose writes it could not intercept,
			// before the dirty flag is read.
			RedefinitionHelper.dirtyCheck(sm);
			return sm.isDirty();
		}
	}

	public boolean pcIsNew() {
		return pcStateManager != null ? pcStateManager.isNew() : false;
	}

	public boolean pcIsPersistent() {
		return pcStateManager != null ? pcStateManager.isPersistent() : false;
	}

	public boolean pcIsTransactional() {
		return pcStateManager != null ? pcStateManager.isTransactional() : false;
	}

	public boolean pcSerializing() {
		return pcStateManager != null ? pcStateManager.serializing() : false;
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null) {
			return;
		} else {
			pcStateManager.dirty(fieldName);
			return;
		}
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	public Object pcGetVersion() {
		// Unmanaged instances report their own jpaVersion boxed as an Integer.
		return pcStateManager != null ? pcStateManager.getVersion()
				: new Integer(jpaVersion);
	}

	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		// An attached StateManager decides what replaces it; the method is synchronized so two
		// threads cannot interleave the read and the write of pcStateManager.
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(sm);
		} else {
			pcStateManager = sm;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs,
			Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc,
			Object oid) {
		LongId refid = (LongId) oid;
		// Stores the id under jpaId's absolute index (relative 3); an oid that is not a LongId
		// throws ClassCastException.
		fc.storeLongField(3 + pcInheritedFieldCount, refid.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId refid = (LongId) oid;
		jpaId = refid.getId();
	}

	public Object pcNewObjectIdInstance(Object oid) {
		// Builds a LongId for this class from the string form of an id, resolving and caching the
		// Class on first use.
		return new LongId(
				ProcessingStep.processingStepClass != null ? ProcessingStep.processingStepClass
						: (ProcessingStep.processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")), (String) oid);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId(
				ProcessingStep.processingStepClass != null ? ProcessingStep.processingStepClass
						: (ProcessingStep.processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")), jpaId);
	}

	static final boolean pcGetaddOutput(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.addOutput;
		} else {
			// accessingField lets the StateManager load the field if needed before the raw value
			// is returned.
			int field_index = pcInheritedFieldCount + 0;
			instance.pcStateManager.accessingField(field_index);
			return instance.addOutput;
		}
	}

	static final void pcSetaddOutput(ProcessingStep instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.addOutput = val;
		} else {
			// The StateManager receives the old and new values and performs the write itself, so
			// it can record the change; the raw field is not assigned on this path.
			instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 0, instance.addOutput, val, 0);
			return;
		}
	}

	private static final ProcessingStepComponent pcGetcomponent(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.component;
		} else {
			int field_index = pcInheritedFieldCount + 1;
			instance.pcStateManager.accessingField(field_index);
			return instance.component;
		}
	}

	private static final void pcSetcomponent(ProcessingStep instance, ProcessingStepComponent val) {
		if (instance.pcStateManager == null) {
			instance.component = val;
			return;
		} else {
			instance.pcStateManager.settingObjectField(instance,
					pcInheritedFieldCount + 1, instance.component,
					val, 0);
			return;
		}
	}

	private static final boolean pcGetenabled(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.enabled;
		} else {
			instance.pcStateManager.accessingField(2 + pcInheritedFieldCount);
			return instance.enabled;
		}
	}

	private static final void pcSetenabled(ProcessingStep instance,
			boolean val) {
		if (instance.pcStateManager == null) {
			instance.enabled = val;
		} else {
			instance.pcStateManager.settingBooleanField(instance,
					2 + pcInheritedFieldCount, instance.enabled,
					val, 0);
			return;
		}
	}

	private static final long pcGetjpaId(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaId;
		} else {
			instance.pcStateManager.accessingField(3 + pcInheritedFieldCount);
			return instance.jpaId;
		}
	}

	private static final void pcSetjpaId(ProcessingStep instance,
			long val) {
		if (instance.pcStateManager == null) {
			instance.jpaId = val;
		} else {
			instance.pcStateManager
					.settingLongField(instance, 3 + pcInheritedFieldCount,
							instance.jpaId, val, 0);
			return;
		}
	}

	private static final int pcGetjpaVersion(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaVersion;
		} else {
			instance.pcStateManager.accessingField(4 + pcInheritedFieldCount);
			return instance.jpaVersion;
		}
	}

	private static final void pcSetjpaVersion(ProcessingStep instance,
			int val) {
		if (instance.pcStateManager == null) {
			instance.jpaVersion = val;
			// Unmanaged version writes also set pcVersionInit, so pcIsDetached can tell a set
			// version from the default 0.
			instance.pcVersionInit = true;
		} else {
			instance.pcStateManager.settingIntField(instance,
					4 + pcInheritedFieldCount, instance.jpaVersion,
					val, 0);
			return;
		}
	}

	private static final String pcGetname(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.name;
		} else {
			instance.pcStateManager.accessingField(5 + pcInheritedFieldCount);
			return instance.name;
		}
	}

	private static final void pcSetname(ProcessingStep instance,
			String val) {
		if (instance.pcStateManager == null) {
			instance.name = val;
		} else {
			instance.pcStateManager.settingStringField(instance,
					5 + pcInheritedFieldCount, instance.name, val, 0);
			return;
		}
	}

	private static final String pcGetnameLowercased(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.nameLowercased;
		} else {
			instance.pcStateManager.accessingField(6 + pcInheritedFieldCount);
			return instance.nameLowercased;
		}
	}

	private static final void pcSetnameLowercased(ProcessingStep instance, String val) {
		if (instance.pcStateManager == null) {
			instance.nameLowercased = val;
		} else {
			instance.pcStateManager.settingStringField(instance, 6 + pcInheritedFieldCount, instance.nameLowercased, val, 0);
			return;
		}
	}

	private static final String pcGettype(ProcessingStep instance) {
		if (instance.pcStateManager == null) {
			return instance.type;
		} else {
			instance.pcStateManager.accessingField(7 + pcInheritedFieldCount);
			return instance.type;
		}
	}

	private static final void pcSettype(ProcessingStep instance,
			String val) {
		if (instance.pcStateManager == null) {
			instance.type = val;
		} else {
			instance.pcStateManager.settingStringField(instance,
					7 + pcInheritedFieldCount, instance.type, val, 0);
			return;
		}
	}

	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		}
		if (pcGetDetachedState() == null
				|| pcGetDetachedState() == PersistenceCapable.DESERIALIZED) {
			// Without a StateManager and with no detached state, or only the deserialized marker,
			// a non-zero or explicitly set version means detached; otherwise null is returned
			// because the state cannot be decided. Any other detached state object means detached.
			if (jpaVersion != 0)
				return Boolean.TRUE;
			return pcVersionInit ? Boolean.TRUE : null;
		} else {
			return Boolean.TRUE;
		}
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Read order must match writeExternal exactly: unmanaged data, detached state,
		// StateManager, then the eight fields in index order.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// On a freshly deserialized instance no StateManager is attached yet, so the value read
		// here is stored as is; a null value leaves the instance unmanaged.
		pcReplaceStateManager((StateManager) in.readObject());
		
		
		addOutput = in.readBoolean();
		component = (ProcessingStepComponent) in.readObject();
		enabled = in.readBoolean();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		name = (String) in.readObject();
		
		nameLowercased = (String) in.readObject();
		type = (String) in.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput in)
			throws IOException, ClassNotFoundException {
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// An attached StateManager may write the whole detached form itself and return true, which
		// ends the method. If it returns false, the fields below are still written.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		
		
		out.writeBoolean(addOutput);
		out.writeObject(component);
		out.writeBoolean(enabled);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(name);
		out.writeObject(nameLowercased);
		out.writeObject(type);
	}

	protected void pcWriteUnmanaged(ObjectOutput out)
			throws IOException {
	}

	// Managed-field count of persistent superclasses, added to every relative index in this class.
	private static int pcInheritedFieldCount;
	// Field names in index order. This array and the two after it must stay aligned with the
	// switch cases. They must also be declared before the static block, which reads them during
	// class initialization.
	private static String pcFieldNames[] = { "addOutput", 
			"component", "enabled",
			"jpaId", "jpaVersion", "name", "nameLowercased", "type" };
	private static Class pcFieldTypes[] = {
			Boolean.TYPE,
			ProcessingStep.processingStepComponentClass != null ? ProcessingStep.processingStepComponentClass
					: (ProcessingStep.processingStepComponentClass = classForName
							("com.elronor.collaboration.messagingprofile.ProcessingStepComponent")),
			Boolean.TYPE,
			Long.TYPE,
			Integer.TYPE,
			ProcessingStep.stringClass != null ? ProcessingStep.stringClass
					: (ProcessingStep.stringClass = classForName("java.lang.String")), 
					ProcessingStep.stringClass != null ? ProcessingStep.stringClass
							: (ProcessingStep.stringClass = classForName("java.lang.String")),
					ProcessingStep.stringClass != null ? ProcessingStep.stringClass
							: (ProcessingStep.stringClass = classForName("java.lang.String")) };
	// One flag per field, in the same order, handed to PCRegistry.
	private static byte pcFieldFlags[] = { 26, 21, 26, 26, 21, 26, 26, 26 };
	private static Class pcPCSuperclass;
	static {
		// Registers the field metadata and a template instance with OpenJPA when the class
		// initializes; new managed instances are then made through pcNewInstance on that template.
		PCRegistry
				.register(
						ProcessingStep.processingStepClass != null ? ProcessingStep.processingStepClass
								: (ProcessingStep.processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")),
						pcFieldNames, pcFieldTypes, pcFieldFlags,
						pcPCSuperclass, "ProcessingStep",
						new ProcessingStep());
	}

	// Transient, so default serialization skips it; writeExternal and readExternal carry
	// persistence state explicitly.
	protected transient boolean pcVersionInit;

	protected transient StateManager pcStateManager;

	static Class processingStepComponentClass;

	static Class stringClass;



	// Cached Class for this type, filled lazily through classForName by the static block and the
	// object-id methods.
	static Class processingStepClass;

	// Detached state returned by pcGetDetachedState; pcIsDetached consults it, and writeExternal
	// writes it for unmanaged objects.
	private transient Object pcDetachedState;
}
