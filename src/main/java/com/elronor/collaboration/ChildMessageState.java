/*
 * Persistent message state named Child that links a message state to a parent message through a
 * lazily fetched one-to-one join on ParentMessageOID, stored in the single table shared with other
 * MessageState subclasses and cached in the messages data cache. It implements the OpenJPA
 * PersistenceCapable contract: its one added field, parent, sits right after the fields managed by
 * MessageState, and each field-index method subtracts the inherited count to decide whether to
 * handle the index here or pass it to the superclass. Externalizable writes the inherited fields
 * and then parent in a fixed order that readExternal replays.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@DataCache(name="messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ChildMessageState extends MessageState implements PersistenceCapable, Externalizable {
	
	public static final String TYPE = "Child";
	
	@OneToOne( cascade = CascadeType.PERSIST, fetch = FetchType.LAZY )
	@JoinColumn(name="ParentMessageOID")
	private Message parent;

	/**
	 * Rejects a null parent with IllegalArgumentException, so states built this way always have a
	 * parent; the no-argument constructor leaves it null.
	 */
	public ChildMessageState(Message parentMessage) {
	
		super();
		
		if(null == parentMessage) {
			throw new IllegalArgumentException("parentMessage cannot be null");
		}
	
		this.parent = parentMessage;
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.MessageState#getName()
	 */
	@Override
	public String getName() {
	
		return TYPE;
	}

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.MessageState#getDoBackup()
	 */
	@Override
	public boolean getDoBackup() {
	
		return getDoBackupInMessageHandler();
	}
	
	/**
	 * Goes through pcGetparent rather than the field, so an attached state manager hears of the
	 * access and can load the lazily fetched parent first.
	 */
	public com.elronor.collaboration.Message getParent() { return pcGetparent(this); }

public int pcGetEnhancementContractVersion() { return 2;}
public ChildMessageState() {
	super();
}
static Class messageClass;
static Class childMessageStateClass;
/**
 * Turns a missing class into the unchecked NoClassDefFoundError, so it can be called from static
 * field initializers.
 */
static Class loadClassByName(String classname) {
	try {
		return Class.forName(classname);
	}
	catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}
protected void pcClearFields() {
	super.pcClearFields();
	this.parent = null;
}
/**
 * Builds a blank instance bound to the given state manager; with clear true, pcClearFields also
 * nulls parent and the inherited fields.
 */
public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
	ChildMessageState result = new ChildMessageState();
	if (clear) {
		result.pcClearFields();
	}
	result.pcStateManager = sm;
	return result;
}
public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
	ChildMessageState result = new ChildMessageState();
	if (clear) {
		result.pcClearFields();
	}
	result.pcStateManager = sm;
	result.pcCopyKeyFieldsFromObjectId(oid);
	return result;
}
protected static int pcGetManagedFieldCount() {
	return 1 + MessageState.pcGetManagedFieldCount();
}
public void pcReplaceField(int fieldIndex) {
	// Example: if MessageState manages 12 fields, index 12 gives i = 0 and replaces parent from
	// the state manager, index 5 goes to the superclass, and index 13 throws
	// IllegalArgumentException.
	int i = fieldIndex - pcInheritedFieldCount;
	if (i < 0) {
		super.pcReplaceField(fieldIndex);
		return;
	}
	switch (i) {
		case 0:
			this.parent = (com.elronor.collaboration.Message) this.pcStateManager.replaceObjectField(this, fieldIndex);
			return;
	}
	throw new IllegalArgumentException();
}
public void pcReplaceFields(int[] fieldIndex) {
	for (int i = 0; i < fieldIndex.length; i++) {
		pcReplaceField(fieldIndex[i]);
	}
}
public void pcProvideField(int fieldIndex) {
	int i = fieldIndex - pcInheritedFieldCount;
	if (i < 0) {
		super.pcProvideField(fieldIndex);
		return;
	}
	switch (i) {
		case 0:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.parent);
			return;
	}
	throw new IllegalArgumentException();
}
public void pcProvideFields(int[] fieldIndex) {
	for (int i = 0; i < fieldIndex.length; i++) {
		pcProvideField(fieldIndex[i]);
	}
}
protected void pcCopyField(ChildMessageState fromObject, int fieldIndex) {
	int i = fieldIndex - pcInheritedFieldCount;
	if (i < 0) {
		super.pcCopyField(fromObject, fieldIndex);
		return;
	}
	switch (i) {
		case 0:
			this.parent = fromObject.parent;
			return;
	}
	throw new IllegalArgumentException();
}
public void pcCopyFields(Object fromObject, int[] fieldIndex) {
	ChildMessageState other = (ChildMessageState) fromObject;
	// Both objects must share the same non-null state manager, or the copy is refused before any
	// field is touched.
	if (other.pcStateManager != this.pcStateManager) {
		throw new IllegalArgumentException();
	}
	if (this.pcStateManager == null) {
		throw new IllegalStateException();
	}
	for (int i = 0; i < fieldIndex.length; i++) {
		pcCopyField(other, fieldIndex[i]);
	}
}
private static final com.elronor.collaboration.Message pcGetparent(ChildMessageState inst) {
	if (inst.pcStateManager == null) {
		return inst.parent;
	}
	inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
	return inst.parent;
}
private static final void pcSetparent(ChildMessageState inst, com.elronor.collaboration.Message val) {
	if (inst.pcStateManager == null) {
		inst.parent = val;
		return;
	}
	// With a state manager attached, it receives the old and new values and performs the
	// assignment, which lets it record the change.
	inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 0, inst.parent, val, 0);
}
/**
 * Reads in exactly the order writeExternal writes: detached state, state manager, inherited
 * fields, then parent; changing one side without the other corrupts the stream.
 */
public void readExternal(java.io.ObjectInput ois) throws java.io.IOException, ClassNotFoundException {
	pcReadUnmanaged(ois);
	pcSetDetachedState(ois.readObject());
	pcReplaceStateManager((StateManager) ois.readObject());
	this.backupFilename = (String) ois.readObject();
	this.currentExchangePoint = (ExchangePoint) ois.readObject();
	this.data = (String) ois.readObject();
	this.index = ois.readLong();
	this.jpaId = ois.readLong();
	this.jpaVersion = ois.readInt();
	this.message = (com.elronor.collaboration.Message) ois.readObject();
	this.messageContentSize = ois.readLong();
	this.previousState = (MessageState) ois.readObject();
	this.transitionTime = ois.readLong();
	this.type = (String) ois.readObject();
	this.parent = (Message) ois.readObject();
}
protected transient boolean pcVersionInit;
/**
 * Index of parent's slot, taken from MessageState when the class initializes, before the static
 * block below registers the class.
 */
private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
private static String[] pcFieldNames = { "parent" };
private static Class[] pcFieldTypes = { messageClass != null ? messageClass : (messageClass = loadClassByName("com.elronor.collaboration.Message")), };
private static byte[] pcFieldFlags = { 21, };
static Class messageStateClass;
private static Class pcPCSuperclass = (messageStateClass != null ? messageStateClass : (messageStateClass = loadClassByName("com.elronor.collaboration.MessageState"))) ;
static {
	// Registers the field names, types and flags, the persistent superclass, the alias
	// ChildMessageState and a template instance with PCRegistry when the class loads.
	PCRegistry.register(childMessageStateClass != null ? childMessageStateClass : (childMessageStateClass = loadClassByName("com.elronor.collaboration.ChildMessageState")), 
		pcFieldNames, 
		pcFieldTypes, 
		pcFieldFlags,
		pcPCSuperclass,
		"ChildMessageState",
		new ChildMessageState());
}
protected void pcReadUnmanaged(java.io.ObjectInput ois) throws java.io.IOException, ClassNotFoundException {
	super.pcReadUnmanaged(ois);
}
public void writeExternal(java.io.ObjectOutput oos) throws java.io.IOException {
	pcWriteUnmanaged(oos);
	if (this.pcStateManager != null) {
		// A true result means the state manager has written the object, so the field values are
		// not written again.
		if (this.pcStateManager.writeDetached(oos)) {
			return;
		}
	} else {
		// Without a state manager, the detached state and a null placeholder fill the two slots
		// that readExternal reads first.
		oos.writeObject(pcGetDetachedState());
		oos.writeObject(null);
	}
	oos.writeObject(this.backupFilename);
	oos.writeObject(this.currentExchangePoint);
	oos.writeObject(this.data);
	oos.writeLong(this.index);
	oos.writeLong(this.jpaId);
	oos.writeInt(this.jpaVersion);
	oos.writeObject(this.message);
	oos.writeLong(this.messageContentSize);
	oos.writeObject(this.previousState);
	oos.writeLong(this.transitionTime);
	oos.writeObject(this.type);
	oos.writeObject(this.parent);
}
protected void pcWriteUnmanaged(java.io.ObjectOutput oos) throws java.io.IOException {
	super.pcWriteUnmanaged(oos);
}}
