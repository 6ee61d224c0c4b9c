/*
 * Passes a message context on unless its message is flagged as ignored. An ignored message gets an
 * empty result array; any other message gets a one-element array holding the same context. The
 * rest of the class follows OpenJPA's PersistenceCapable contract. The class adds no persistent
 * fields of its own, so every field index below pcInheritedFieldCount goes to Action and any
 * higher index is rejected. The static initializer registers the class with PCRegistry, and
 * writeExternal and readExternal must keep the same field order.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class IgnoredMessageEater extends Action implements PersistenceCapable, Externalizable {
	/**
	 * Used only for debug tracing of the messages this action drops.
	 */
	private static final Logger logger = Logger.getLogger(IgnoredMessageEater.class);

	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.rules.actions.Action#doAction(com.elronor.collaboration.rules.MessageContext)
	 */
	@Override
	protected MessageContext[] doAction(MessageContext context) throws ActionException {
		MessageContext[] results = null;
		// The array length is the outcome: length 0 stops the message at this action, and length 1
		// passes the unchanged context on to later processing.
		if (shouldIgnoredMessage(context)) {
			// The level check skips building the message string when debug logging is off.
			if (logger.isDebugEnabled()) logger.debug("Eating 'Ignored Message' : Message Core ID = " + context.getMessage().getCoreId());
			results = new MessageContext[0];
		} else {
			results = new MessageContext[1];
			results[0] = context;
		}
		return results;
	}
	
	private boolean shouldIgnoredMessage(MessageContext context) {
		// The context must carry a message; a null message here ends in a NullPointerException.
		return context.getMessage().isIgnored();
	}
	
	@Override
	public Object copy() {
		// The class has no state of its own, so copyInto only delegates to Action.
		Object theCopy = new IgnoredMessageEater();
		copyInto(theCopy);
		return theCopy;
	}
	
	@Override
	public void copyInto(Object destination) {
		super.copyInto(destination);
	}
	public void pcCopyFields(Object other, int[] fieldIndexes) {
		IgnoredMessageEater source = (IgnoredMessageEater) other;
		// Both instances must share the same state manager, or IllegalArgumentException is thrown,
		// and that manager must be non-null, or IllegalStateException is thrown.
		if(source.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if(this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for(int i = 0; i < fieldIndexes.length; ++i) {
			pcCopyField(source, fieldIndexes[i]);
		}
	}
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	
/**
 * Turns the checked ClassNotFoundException into an Error so the static initializer can call it
 * without a try block.
 */
static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
protected void pcClearFields() {
		super.pcClearFields();
	}
	/**
	 * This variant also fills the key fields from the given object id after the state manager is
	 * attached.
	 */
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, Object oid, boolean clearFields) {
		IgnoredMessageEater eater = new IgnoredMessageEater();
		if(clearFields) {
			eater.pcClearFields();
		}
		eater.pcStateManager = stateManager;
		eater.pcCopyKeyFieldsFromObjectId(oid);
		return eater;
	}
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, boolean clearFields) {
		IgnoredMessageEater eater = new IgnoredMessageEater();
		if(clearFields) {
			eater.pcClearFields();
		}
		eater.pcStateManager = stateManager;
		return eater;
	}
	/**
	 * Adds 0 because this class declares no managed fields.
	 */
	protected static int pcGetManagedFieldCount() {
		return 0 + Action.pcGetManagedFieldCount();
	}
	public void pcReplaceField(int fieldIndex) {
		// For example, if Action reported 3 managed fields, index 2 gives -1 and goes to Action,
		// while index 3 gives 0 and throws.
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if(localIndex < 0) {
			super.pcReplaceField(fieldIndex);
		} else {
			throw new IllegalArgumentException();
		}
	}
	public void pcReplaceFields(int[] fieldIndexes) {
		for(int i = 0; i < fieldIndexes.length; ++i) {
			pcReplaceField(fieldIndexes[i]);
		}
	}
	public void pcProvideField(int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if(localIndex < 0) {
			super.pcProvideField(fieldIndex);
		} else {
			throw new IllegalArgumentException();
		}
	}
	public void pcProvideFields(int[] fieldIndexes) {
		for(int i = 0; i < fieldIndexes.length; ++i) {
			pcProvideField(fieldIndexes[i]);
		}
	}
	protected void pcCopyField(IgnoredMessageEater source, int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if(localIndex < 0) {
			super.pcCopyField(source, fieldIndex);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	
	protected transient boolean pcVersionInit;
	/**
	 * Captured once at class initialisation and used as the offset for every index check in this
	 * class.
	 */
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
	private static String[] pcFieldNames;

	private static Class[] pcFieldTypes;

	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	static Class actionClass;
	static Class ignoredMessageEaterClass;
	// Registers this class (which adds no persistent fields) with OpenJPA
	static {
		IgnoredMessageEater prototype = new IgnoredMessageEater();
		pcFieldNames = new String[0];
		pcFieldTypes = new Class[0];
		pcFieldFlags = new byte[0];
		// Each Class object is looked up once and cached in its static field for later use.
		pcPCSuperclass = actionClass != null?actionClass:(actionClass = classForName("com.elronor.collaboration.rules.actions.Action"));
		// Registers empty name, type and flag arrays together with a prototype instance used by
		// the registry.
		PCRegistry.register(ignoredMessageEaterClass != null?ignoredMessageEaterClass:(ignoredMessageEaterClass = classForName("com.elronor.collaboration.rules.actions.IgnoredMessageEater")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "IgnoredMessageEater", prototype);
	}

	/**
	 * Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
	 * manager, id, version, timestamp. Reordering either side breaks deserialization.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		this.pcReadUnmanaged(input);
		this.pcSetDetachedState(input.readObject());
		this.pcReplaceStateManager((StateManager) input.readObject());
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.updateTimestamp = input.readLong();
		
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(input);
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		this.pcWriteUnmanaged(output);
		// When writeDetached returns true, the state manager has written the object itself and the
		// remaining fields are skipped. Without a state manager, the detached state and a null
		// placeholder are written so they line up with readExternal's two readObject calls.
		if(this.pcStateManager != null) {
			if(this.pcStateManager.writeDetached(output)) {
				return;
			}
		} else {
			output.writeObject(this.pcGetDetachedState());
			output.writeObject((Object) null);
		}
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeLong(this.updateTimestamp);
	}

	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		super.pcWriteUnmanaged(output);
	}
}
