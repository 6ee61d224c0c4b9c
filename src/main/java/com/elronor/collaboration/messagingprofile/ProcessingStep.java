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
	
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	
	
	@Version
    @Column(name="JdoVersion")
	private int jpaVersion;

	
	@Column(name="Enabled")
	private boolean enabled;
	
	@Column(name="Name")
	private String name;
	
	@Column(name="NameLowercased")
	private String nameLowercased;
	
	@Column(name="Type")
	private String type;
	

    @Column(name="AddOutput")
    boolean addOutput;
	
    
    
    // Persist and remove cascade to the component, and the join column is not nullable. A step
    // must therefore have a component set before it is stored.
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
		// Default values for a new step: enabled, no added output, and the lowercase name kept in
		// step with the name.
		this.name = name;
		this.type = type;
		this.enabled = true;
		this.addOutput = false;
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
		// Writing both columns together keeps NameLowercased equal to the lowercase of Name, and
		// null when the name is null. Assigning name any other way would let the two columns drift
		// apart.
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
		// The constructor sets enabled to true and addOutput to false, and copyInto then
		// overwrites both. jpaId and jpaVersion are not copied, so the copy carries no identity or
		// version from this step.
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
		// A null target is ignored. A target that is not a ProcessingStep fails with
		// ClassCastException.
		if (obj == null) {
			return;
		}
		ProcessingStep theCopy = (ProcessingStep) obj;
		theCopy.setEnabled(this.isEnabled());
		theCopy.setName(this.getName());
		theCopy.setType(this.getType());
		theCopy.setAddOutput(this.isAddOutput());
		// The component is deep-copied rather than shared, because it is a dependent one-to-one
		// owned by a single step. When this step has no component, the target keeps whatever
		// component it already had.
		if (this.getComponent() != null) {
			// make a copy of the component.
			theCopy.setComponent((ProcessingStepComponent) this.getComponent().copy());
		}
	}

	public String toString() {
		return "Name:" + this.getName() + " Type:" + this.getType() + " Enabled:" + this.isEnabled();
	}
	
	
	
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns the checked exception into an Error so it can be called from field and static
	// initializers.
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	// Resets every field to the Java default. This differs from the two-argument constructor,
	// which starts a step enabled.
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

	// When clear is true, the constructor defaults are wiped before the key fields are taken from
	// the object id.
	public PersistenceCapable pcNewInstance(StateManager statemanager,
			Object obj, boolean clear) {
		ProcessingStep result = new ProcessingStep();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = statemanager;
		result.pcCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager statemanager,
			boolean clear) {
		ProcessingStep result = new ProcessingStep();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = statemanager;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		return 8;
	}

	// Absolute field index i minus pcInheritedFieldCount gives the local slot. Slots follow the
	// alphabetical order of pcFieldNames: 0 addOutput through 7 type. This switch, pcProvideField,
	// pcCopyField, pcFieldTypes, pcFieldFlags and the constant offsets in the static accessors
	// must all agree. Adding or renaming a persistent field means updating every one of them and
	// pcGetManagedFieldCount.
	public void pcReplaceField(int i) {
		int j = -pcInheritedFieldCount + i;
		if (j < 0) {
			throw new IllegalArgumentException();
		}
		switch (j) {
		case 0:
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

	// An empty array does nothing. Every index is passed to pcReplaceField, which rejects values
	// outside this class's slots.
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

	protected void pcCopyField(ProcessingStep processingstep, int i) {
		int j = -pcInheritedFieldCount + i;
		if (j < 0) {
			throw new IllegalArgumentException();
		}
		switch (j) {
		case 0:
			addOutput = processingstep.addOutput;
			break;
		case 1:
			component = processingstep.component;
			break;
		case 2:
			enabled = processingstep.enabled;
			break;
		case 3:
			jpaId = processingstep.jpaId;
			break;
		case 4:
			jpaVersion = processingstep.jpaVersion;
			break;
		case 5:
			name = processingstep.name;
			break;
		case 6:
			nameLowercased = processingstep.nameLowercased;
			break;
		case 7:
			type = processingstep.type;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return;
	}

	// Both instances must share the same non-null state manager. The manager check comes first, so
	// a mismatch reports IllegalArgumentException even when both managers are null... no: when
	// both are null the first check passes and IllegalStateException is thrown.
	public void pcCopyFields(Object obj, int[] afield) {
		ProcessingStep processingstep = (ProcessingStep) obj;
		if (processingstep.pcStateManager != pcStateManager) {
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
			pcCopyField(processingstep, afield[i]);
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
		return pcStateManager != null ? pcStateManager.isDeleted() : false;
	}

	// dirtyCheck runs before isDirty so that field changes not already reported are detected
	// first.
	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		} else {
			StateManager statemanager = pcStateManager;
			RedefinitionHelper.dirtyCheck(statemanager);
			return statemanager.isDirty();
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

	public void pcDirty(String s) {
		if (pcStateManager == null) {
			return;
		} else {
			pcStateManager.dirty(s);
			return;
		}
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	// Without a state manager the version is the boxed local jpaVersion.
	public Object pcGetVersion() {
		return pcStateManager != null ? pcStateManager.getVersion()
				: new Integer(jpaVersion);
	}

	// An existing manager decides what replaces it. Only an unmanaged instance takes the new one
	// as given.
	public synchronized void pcReplaceStateManager(StateManager statemanager)
			throws SecurityException {
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(statemanager);
		} else {
			pcStateManager = statemanager;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier,
			Object obj) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object obj) {
		throw new InternalException();
	}

	// The object id must be a LongId. Its value is stored into slot 3, which is jpaId.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer,
			Object obj) {
		LongId refid = (LongId) obj;
		fieldconsumer.storeLongField(3 + pcInheritedFieldCount, refid.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object obj) {
		LongId refid = (LongId) obj;
		jpaId = refid.getId();
	}

	// The argument is cast to String, so any other id form fails with ClassCastException.
	public Object pcNewObjectIdInstance(Object obj) {
		return new LongId(
				ProcessingStep.processingStepClass != null ? ProcessingStep.processingStepClass
						: (ProcessingStep.processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")), (String) obj);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId(
				ProcessingStep.processingStepClass != null ? ProcessingStep.processingStepClass
						: (ProcessingStep.processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")), jpaId);
	}

	static final boolean pcGetaddOutput(ProcessingStep processingstep) {
		// Without a state manager the field is read directly. With one, accessingField runs first
		// so the manager can load the value. That matters most for the lazily fetched component.
		if (processingstep.pcStateManager == null) {
			return processingstep.addOutput;
		} else {
			int field_index = pcInheritedFieldCount + 0;
			processingstep.pcStateManager.accessingField(field_index);
			return processingstep.addOutput;
		}
	}

	static final void pcSetaddOutput(ProcessingStep processingstep, boolean flag) {
		if (processingstep.pcStateManager == null) {
			processingstep.addOutput = flag;
		} else {
			// Routed through the state manager so the change is recorded for flushing. Assigning
			// the field directly on a managed instance would skip change tracking.
			processingstep.pcStateManager.settingBooleanField(processingstep, pcInheritedFieldCount + 0, processingstep.addOutput, flag, 0);
			return;
		}
	}

	private static final ProcessingStepComponent pcGetcomponent(ProcessingStep processingstep) {
		if (processingstep.pcStateManager == null) {
			return processingstep.component;
		} else {
			int field_index = pcInheritedFieldCount + 1;
			processingstep.pcStateManager.accessingField(field_index);
			return processingstep.component;
		}
	}

	private static final void pcSetcomponent(ProcessingStep processingstep, ProcessingStepComponent processingstepcomponent) {
		if (processingstep.pcStateManager == null) {
			processingstep.component = processingstepcomponent;
			return;
		} else {
			processingstep.pcStateManager.settingObjectField(processingstep,
					pcInheritedFieldCount + 1, processingstep.component,
					processingstepcomponent, 0);
			return;
		}
	}

	private static final boolean pcGetenabled(ProcessingStep processingstep) {
		if (processingstep.pcStateManager == null) {
			return processingstep.enabled;
		} else {
			processingstep.pcStateManager.accessingField(2 + pcInheritedFieldCount);
			return processingstep.enabled;
		}
	}

	private static final void pcSetenabled(ProcessingStep processingstep,
			boolean flag) {
		if (processingstep.pcStateManager == null) {
			processingstep.enabled = flag;
		} else {
			processingstep.pcStateManager.settingBooleanField(processingstep,
					2 + pcInheritedFieldCount, processingstep.enabled,
					flag, 0);
			return;
		}
	}

	private static final long pcGetjpaId(ProcessingStep processingstep) {
		if (processingstep.pcStateManager == null) {
			return processingstep.jpaId;
		} else {
			processingstep.pcStateManager.accessingField(3 + pcInheritedFieldCount);
			return processingstep.jpaId;
		}
	}

	private static final void pcSetjpaId(ProcessingStep processingstep,
			long l) {
		if (processingstep.pcStateManager == null) {
			processingstep.jpaId = l;
		} else {
			processingstep.pcStateManager
					.settingLongField(processingstep, 3 + pcInheritedFieldCount,
							processingstep.jpaId, l, 0);
			return;
		}
	}

	private static final int pcGetjpaVersion(ProcessingStep processingstep) {
		if (processingstep.pcStateManager == null) {
			return processingstep.jpaVersion;
		} else {
			processingstep.pcStateManager.accessingField(4 + pcInheritedFieldCount);
			return processingstep.jpaVersion;
		}
	}

	private static final void pcSetjpaVersion(ProcessingStep processingstep,
			int i) {
		// pcVersionInit records that a version was explicitly assigned, which pcIsDetached relies
		// on when the version is 0.
		if (processingstep.pcStateManager == null) {
			processingstep.jpaVersion = i;
			processingstep.pcVersionInit = true;
		} else {
			processingstep.pcStateManager.settingIntField(processingstep,
					4 + pcInheritedFieldCount, processingstep.jpaVersion,
					i, 0);
			return;
		}
	}

	private static final String pcGetname(ProcessingStep processingstep) {
		if (processingstep.pcStateManager == null) {
			return processingstep.name;
		} else {
			processingstep.pcStateManager.accessingField(5 + pcInheritedFieldCount);
			return processingstep.name;
		}
	}

	private static final void pcSetname(ProcessingStep processingstep,
			String s) {
		if (processingstep.pcStateManager == null) {
			processingstep.name = s;
		} else {
			processingstep.pcStateManager.settingStringField(processingstep,
					5 + pcInheritedFieldCount, processingstep.name, s, 0);
			return;
		}
	}

	private static final String pcGetnameLowercased(ProcessingStep processingstep) {
		if (processingstep.pcStateManager == null) {
			return processingstep.nameLowercased;
		} else {
			processingstep.pcStateManager.accessingField(6 + pcInheritedFieldCount);
			return processingstep.nameLowercased;
		}
	}

	private static final void pcSetnameLowercased(ProcessingStep processingstep, String s) {
		if (processingstep.pcStateManager == null) {
			processingstep.nameLowercased = s;
		} else {
			processingstep.pcStateManager.settingStringField(processingstep, 6 + pcInheritedFieldCount, processingstep.nameLowercased, s, 0);
			return;
		}
	}

	private static final String pcGettype(ProcessingStep processingstep) {
		if (processingstep.pcStateManager == null) {
			return processingstep.type;
		} else {
			processingstep.pcStateManager.accessingField(7 + pcInheritedFieldCount);
			return processingstep.type;
		}
	}

	private static final void pcSettype(ProcessingStep processingstep,
			String s) {
		if (processingstep.pcStateManager == null) {
			processingstep.type = s;
		} else {
			processingstep.pcStateManager.settingStringField(processingstep,
					7 + pcInheritedFieldCount, processingstep.type, s, 0);
			return;
		}
	}

	// Returns a three-way answer, where null means detachment cannot be decided. A non-zero
	// version, or a version that was explicitly set (pcVersionInit), shows the instance was once
	// loaded, so it counts as detached.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		}
		if (pcGetDetachedState() == null
				|| pcGetDetachedState() == PersistenceCapable.DESERIALIZED) {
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

	public void pcSetDetachedState(Object obj) {
		pcDetachedState = obj;
	}

	// Reads in the same order that writeExternal writes. The state manager written there is always
	// null, so a freshly read step starts unmanaged unless the stream says otherwise.
	public void readExternal(ObjectInput objectinput) throws IOException,
			ClassNotFoundException {
		pcReadUnmanaged(objectinput);
		pcSetDetachedState(objectinput.readObject());
		pcReplaceStateManager((StateManager) objectinput.readObject());
		
		
		addOutput = objectinput.readBoolean();
		component = (ProcessingStepComponent) objectinput.readObject();
		enabled = objectinput.readBoolean();
		jpaId = objectinput.readLong();
		jpaVersion = objectinput.readInt();
		name = (String) objectinput.readObject();
		
		nameLowercased = (String) objectinput.readObject();
		type = (String) objectinput.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput objectinput)
			throws IOException, ClassNotFoundException {
	}

	// The write order must match readExternal exactly: detached state, a null state manager, then
	// the eight fields in slot order. When a state manager handles the detached write and returns
	// true, this method writes none of the fields itself.
	public void writeExternal(ObjectOutput objectoutput) throws IOException {
		pcWriteUnmanaged(objectoutput);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(objectoutput))
				return;
		} else {
			objectoutput.writeObject(pcGetDetachedState());
			objectoutput.writeObject(null);
		}
		
		
		objectoutput.writeBoolean(addOutput);
		objectoutput.writeObject(component);
		objectoutput.writeBoolean(enabled);
		objectoutput.writeLong(jpaId);
		objectoutput.writeInt(jpaVersion);
		objectoutput.writeObject(name);
		objectoutput.writeObject(nameLowercased);
		objectoutput.writeObject(type);
	}

	protected void pcWriteUnmanaged(ObjectOutput objectoutput)
			throws IOException {
	}

	private static int pcInheritedFieldCount;
	// Entries are in slot order and must line up one for one with pcFieldTypes and pcFieldFlags.
	// For example, with pcInheritedFieldCount at 0, absolute index 5 selects "name".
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
	private static byte pcFieldFlags[] = { 26, 21, 26, 26, 21, 26, 26, 26 };
	private static Class pcPCSuperclass;
	static {
		// Static initializers run in textual order, so the three arrays above are filled before
		// this registration. Moving this block above them would register null arrays. The class
		// references are cached lazily because the fields declared below are still null here.
		PCRegistry
				.register(
						ProcessingStep.processingStepClass != null ? ProcessingStep.processingStepClass
								: (ProcessingStep.processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")),
						pcFieldNames, pcFieldTypes, pcFieldFlags,
						pcPCSuperclass, "ProcessingStep",
						new ProcessingStep());
	}

	protected transient boolean pcVersionInit;

	protected transient StateManager pcStateManager;

	static Class processingStepComponentClass;

	static Class stringClass;



	static Class processingStepClass;

	private transient Object pcDetachedState;
}
