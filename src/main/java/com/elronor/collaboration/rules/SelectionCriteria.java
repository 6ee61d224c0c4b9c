/*
 * Serves as the abstract persistent base for message-selection rules, and also parses operands
 * from their stored "type:value" text. Subclasses decide whether a message matches through
 * evaluate, while this class holds three mapped columns: the generated key, the optimistic-lock
 * version and the update timestamp. It implements OpenJPA's PersistenceCapable contract by hand.
 * Every managed read or write goes through the static pcGet/pcSet accessors, which defer to the
 * attached StateManager when there is one and touch the field directly when there is none. Field
 * indexes 0, 1 and 2 must stay in the same order across pcFieldNames, pcFieldTypes, the
 * replace/provide/copy switches and the accessors.
 */
package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;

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

import org.apache.log4j.Logger;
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
@Table(name = "SelectionCriteria")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy(value = "class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
abstract public class SelectionCriteria extends AbstractPersistableObject
		implements Copyable, Refreshable, PersistenceCapable, Externalizable {

	private static final Logger logger = Logger.getLogger(SelectionCriteria.class);

	// Generated primary key; pcNewObjectIdInstance wraps it in a LongId, and
	// pcCopyKeyFieldsFromObjectId copies it back out of one.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	long jpaId;

	// locking: optimistic locking 
	@Version
	@Column(name = "JdoVersion")
	int jpaVersion;

	// Milliseconds since the epoch, stamped by preStore each time the object is stored.
	@Column(name = "UpdateTimestamp")
	long updateTimestamp;

	// Offset added to every managed field index; it is zero because pcPCSuperclass is null, so
	// this class's fields occupy indexes 0 to 2.
	private static int pcInheritedFieldCount = 0;
	// pcFieldNames and pcFieldTypes are parallel arrays whose positions match the switch cases
	// below, for example index 1 is jpaVersion of type int.
	private static String[] pcFieldNames = { "jpaId", "jpaVersion", "updateTimestamp" };
	private static Class[] pcFieldTypes = { long.class, int.class, long.class };
	private static byte[] pcFieldFlags = { 26, 21, 26 };
	private static Class pcPCSuperclass = null;
	// Set to true whenever a version is assigned, whether through pcReplaceField or through the
	// unmanaged branch of pcSetjpaVersion; pcIsDetached reads it.
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	// Cache for this class's Class object, filled lazily by class$ on first use and reused
	// afterwards.
	static Class class$com$elronor$collaboration$rules$SelectionCriteria;
	private transient Object pcDetachedState;

	static {
		// Registers the field metadata with OpenJPA once, when the class loads, under the alias
		// "SelectionCriteria".
		PCRegistry.register(((class$com$elronor$collaboration$rules$SelectionCriteria == null)
				? (class$com$elronor$collaboration$rules$SelectionCriteria =
						class$("com.elronor.collaboration.rules.SelectionCriteria")
				) : class$com$elronor$collaboration$rules$SelectionCriteria), pcFieldNames, pcFieldTypes,
				pcFieldFlags, pcPCSuperclass, "SelectionCriteria", null);
	}

	public SelectionCriteria() {
		// Nothing to do.
	}

	/**
	 * Gets the jpaId. Used for persisting.
	 * 
	 * @return The jpaId.
	 */
	public long getJpaId() {
		// Reads through pcGetjpaId, so a managed instance tells its StateManager that the field is
		// being accessed before the value is returned.
		return (pcGetjpaId(this));
	}

	/**
	 * Gets the jpaVersion. Used for optimistic locking.
	 * 
	 * @return The jpaVersion.
	 */
	public int getJpaVersion() {
		return (pcGetjpaVersion(this));
	}

	/**
	 * Determines whether the rule is satisfied by the specified message.
	 * 
	 * @param msg
	 *            the message for which the rule should be evaluated
	 * @return <code>true</code> if the rule is satisfied by the message, else
	 *         <code>false</code>
	 */
	public abstract boolean evaluate(Message msg);

	/**
	 * Instantiate the correct operand given a String containing the persistent
	 * form <code>type:value</code>. The numeric type code before the colon
	 * determines which {@linkplain Operand} subclass to create, and the text
	 * after it is passed to the subclass constructor.
	 * 
	 * @return the operand, or <code>null</code> if the persistent form is
	 *         blank or cannot be parsed
	 */
	public static Operand getOperand(String persistentForm) {
		// Stays null for blank input, a missing prefix, a non-numeric code or an unknown code;
		// every case except blank input is also logged.
		Operand operand = null;
		if (StringUtil.isNullEmptyOrBlank(persistentForm)) {

		} else {
			int idx = persistentForm.indexOf(':');
			// A result of -1 (no colon) and a result of 0 (an empty prefix, as in ":abc") are both
			// rejected here.
			if (idx <= 0) {
				logger.error("Could not deserialize operand: '" + persistentForm + "', missing type code prefix.");

			} else {
				try {

					// parse the type code
					int type = Integer.parseInt(persistentForm.substring(0, idx));
					// Only the first colon splits the text, so "0:a:b" gives type 0 and value
					// "a:b", while "0:" gives an empty value, which the ValueOperand constructor
					// turns into null.
					String value = persistentForm.substring(idx + 1);

					// instantiate and configure the correct Operand subclass
					switch (type) {
						// Code 0 matches ValueOperand.toPersistentForm, so "0:<NONE>" round-trips
						// back to an operand whose value is null.
						case 0:
							operand = new ValueOperand(value);
							break;
						case 1:
							operand = new MetadataOperand(value);
							break;
						default:
							logger.error("Could not deserialize operand: '" + persistentForm + ", unknown type code: "
									+ type + ".");
					}

				} catch (NumberFormatException e) {
					// Reached for a non-numeric prefix such as "x:1", and also for " 0:1", because
					// parseInt does not trim spaces.
					logger.error("Could not deserialize operand: '" + persistentForm + ", invalid type code.");
				}
			}
		}
		return (operand);
	}

	@Override
	protected void preStore() {
		// The timestamp goes through pcSetupdateTimestamp rather than a direct assignment, so a
		// managed instance reports the change to its StateManager.
		pcSetupdateTimestamp(this, System.currentTimeMillis());
		super.preStore();
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class class$(String className) {
		try {
			return (Class.forName(className));
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an unchecked error, so the static initializer and
			// the object-id builders can call this method without a try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields() {
		// Restores the Java defaults for all three managed fields.
		jpaId = 0L;
		jpaVersion = 0;
		updateTimestamp = 0L;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		// The class is abstract, so both pcNewInstance overloads refuse by throwing UserException.
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		return 3;
	}

	public void pcReplaceField(int i) {
		// A negative index would point at a superclass field, which this class does not have;
		// indexes above 2 fall to the default branch, and both cases throw
		// IllegalArgumentException.
		int index = i - pcInheritedFieldCount;
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		switch (index) {
			case 0:
				jpaId = pcStateManager.replaceLongField(this, i);
				return;
			case 1:
				jpaVersion = pcStateManager.replaceIntField(this, i);
				// Records that the version now holds a real value, which lets pcIsDetached answer
				// true even when the version is 0.
				pcVersionInit = true;
				return;
			case 2:
				updateTimestamp = pcStateManager.replaceLongField(this, i);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	// Indexes are processed in array order; an invalid one throws midway, leaving the earlier
	// fields already replaced.
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	public void pcProvideField(int i) {
		int index = i - pcInheritedFieldCount;
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		switch (index) {
			case 0:
				// Hands the current field value to the StateManager, the reverse direction of
				// pcReplaceField.
				pcStateManager.providedLongField(this, i, jpaId);
				return;
			case 1:
				pcStateManager.providedIntField(this, i, jpaVersion);
				return;
			case 2:
				pcStateManager.providedLongField(this, i, updateTimestamp);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] anInt) {
		for (int i = 0; i < anInt.length; i++) {
			pcProvideField(anInt[i]);
		}
	}

	// Copies raw values from the source without notifying any StateManager.
	protected void pcCopyField(SelectionCriteria source, int i) {
		i -= pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
			case 0:
				jpaId = source.jpaId;
				return;
			case 1:
				jpaVersion = source.jpaVersion;
				return;
			case 2:
				updateTimestamp = source.updateTimestamp;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object other, int[] anInt) {
		SelectionCriteria source = (SelectionCriteria) other;
		// Both objects must share one StateManager; when both have none, this check passes but the
		// IllegalStateException below is thrown.
		if (source.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager != null) {
			for (int i = 0; i < anInt.length; i++) {
				pcCopyField(source, anInt[i]);
			}

		} else {
			throw new IllegalStateException();
		}
	}

	public Object pcGetGenericContext() {
		// With no StateManager attached, the query methods that follow return null or false.
		Object result = null;
		if (pcStateManager != null) {
			result = pcStateManager.getGenericContext();
		}
		return (result);
	}

	public Object pcFetchObjectId() {
		Object result = null;
		if (pcStateManager != null) {
			result = pcStateManager.fetchObjectId();
		}
		return (result);
	}

	public boolean pcIsDeleted() {
		boolean result = false;
		if (pcStateManager != null) {
			result = pcStateManager.isDeleted();
		}
		return (result);
	}

	public boolean pcIsDirty() {
		boolean result = false;
		if (pcStateManager == null) {
		} else {
			StateManager sm = pcStateManager;
			RedefinitionHelper.dirtyCheck(sm);
			result = sm.isDirty();
		}
		return (result);
	}

	public boolean pcIsNew() {
		boolean result = false;
		if (pcStateManager != null) {
			result = pcStateManager.isNew();
		}
		return (result);
	}

	public boolean pcIsPersistent() {
		boolean result = false;
		if (pcStateManager != null) {
			result = pcStateManager.isPersistent();
		}
		return (result);
	}

	public boolean pcIsTransactional() {
		boolean result = false;
		if (pcStateManager != null) {
			result = pcStateManager.isTransactional();
		}
		return (result);
	}

	public boolean pcSerializing() {
		return pcStateManager == null ? false : pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager != null) {
			pcStateManager.dirty(fieldName);
		}
	}

	public StateManager pcGetStateManager() {
		return (pcStateManager);
	}

	public Object pcGetVersion() {
		// Without a manager, the version is boxed from the local jpaVersion field.
		return ((pcStateManager == null) ? (new Integer(jpaVersion)) : pcStateManager.getVersion());
	}

	// When a manager is already attached, that manager decides what replaces it; otherwise the
	// given one is attached directly.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(sm);

		} else {
			pcStateManager = sm;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
		// Copying key fields into an object id is unsupported, and both overloads throw
		// InternalException.
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object obj) {
		LongId oid = (LongId) obj;
		// The id's long value goes to key field index 0, which is jpaId.
		fc.storeLongField(0 + pcInheritedFieldCount, oid.getId());
		return;
	}

	public void pcCopyKeyFieldsFromObjectId(Object obj) {
		LongId oid = (LongId) obj;
		jpaId = oid.getId();
	}

	public Object pcNewObjectIdInstance(Object oid) {
		// The oid must be a String, or the cast throws ClassCastException.
		return (new LongId((class$com$elronor$collaboration$rules$SelectionCriteria == null)
				? (class$com$elronor$collaboration$rules$SelectionCriteria =
						class$("com.elronor.collaboration.rules.SelectionCriteria")
				) : class$com$elronor$collaboration$rules$SelectionCriteria, (String) oid));
	}

	public Object pcNewObjectIdInstance() {
		return (new LongId((class$com$elronor$collaboration$rules$SelectionCriteria == null) ? (class$com$elronor$collaboration$rules$SelectionCriteria = class$("com.elronor.collaboration.rules.SelectionCriteria")
				) : class$com$elronor$collaboration$rules$SelectionCriteria, jpaId));
	}

	// Each pcGet accessor follows one pattern: with no manager it reads the field, and otherwise
	// it calls accessingField first so the manager can load the value.
	private static final long pcGetjpaId(SelectionCriteria instance) {
		if (instance.pcStateManager == null) {
			return (instance.jpaId);
		}
		int i = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(i);
		return (instance.jpaId);
	}

	private static final void pcSetjpaId(SelectionCriteria instance, long val) {
		if (instance.pcStateManager == null) {
			instance.jpaId = val;
			return;
		}
		// With a manager, the old and new values are passed to settingLongField and this method
		// does not assign the field itself.
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion(SelectionCriteria instance) {
		if (instance.pcStateManager == null) {
			return (instance.jpaVersion);
		}
		int i = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(i);
		return (instance.jpaVersion);
	}

	private static final void pcSetjpaVersion(SelectionCriteria instance, int val) {
		if (instance.pcStateManager == null) {
			instance.jpaVersion = val;
			// Setting the version while unmanaged also marks it as initialized.
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
	}

	private static final long pcGetupdateTimestamp(SelectionCriteria instance) {
		if (instance.pcStateManager == null) {
			return (instance.updateTimestamp);
		}
		int i = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(i);
		return (instance.updateTimestamp);
	}

	private static final void pcSetupdateTimestamp(SelectionCriteria instance, long val) {
		if (instance.pcStateManager == null) {
			instance.updateTimestamp = val;
			return;
		}
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.updateTimestamp, val, 0);
	}

	public Boolean pcIsDetached() {
		// Returns true, false or null for unknown: an attached manager decides; otherwise a
		// detached state other than DESERIALIZED, a nonzero version or the init flag means true.
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return (Boolean.TRUE);
			}
			return (Boolean.FALSE);
		}
		if (pcGetDetachedState() != null) {
			if (pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
				return (Boolean.TRUE);
			}
		}
		if (jpaVersion != 0) {
			return (Boolean.TRUE);
		}
		if (pcVersionInit) {
			return (Boolean.TRUE);
		}
		return (null);
	}

	public Object pcGetDetachedState() {
		return (pcDetachedState);
	}

	public void pcSetDetachedState(Object fromOpm) {
		pcDetachedState = fromOpm;
	}

	//Externalizable boring boring stuff
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// The subclass hook runs first, mirroring writeExternal, where pcWriteUnmanaged is also
		// written first.
		pcReadUnmanaged(input);

		//follow this sequence or the OPM will be really unhappy with you
		pcSetDetachedState(input.readObject());
		// The reads below (detached state, state manager, id, version, timestamp) must follow
		// exactly the order in which writeExternal writes them.
		pcReplaceStateManager((StateManager) input.readObject());
		jpaId = input.readLong();
		jpaVersion = input.readInt();
		updateTimestamp = input.readLong();
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		// follow this sequence or the OPM will be really unhappy with you
		if (pcStateManager != null) {
			// When the manager writes the detached form itself and returns true, the three fields
			// are not written here.
			if (pcStateManager.writeDetached(output)) {
				return;
			}

		} else {
			// Writes the detached state and then a null state manager, so the two readObject calls
			// in readExternal line up.
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeLong(updateTimestamp);
	}
	
	// Hook for subclass data that is written before the managed fields, left empty here.
	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		
	}
}
