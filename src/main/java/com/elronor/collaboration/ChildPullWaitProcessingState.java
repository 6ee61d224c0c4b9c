/*
 * Final persistent message state that, on entry, moves a pending action-tree restart node in the
 * message metadata into place and then publishes a wait-processing messaging event for the
 * message. It always asks for backup and is stored in the shared single table and the messages
 * data cache. It declares no persistent fields, so its OpenJPA PersistenceCapable methods pass
 * each field index below the inherited count to the superclass and reject any other. Its
 * Externalizable methods write and read only the inherited fields, in one fixed order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@DataCache( name = "messages" )
@Inheritance( strategy = InheritanceType.SINGLE_TABLE )
public class ChildPullWaitProcessingState extends FinalMessageState implements PersistenceCapable, Externalizable {
	
	/*
	 * Logging framework.
	 */
	private static final Logger logger = Logger.getLogger(ChildPullWaitProcessingState.class);
	
	/**
	 * Same text that getName returns.
	 */
	public static final String TYPE = "ChildPullWaitProcessingState";
	
	public ChildPullWaitProcessingState() {
		super();
	}
    
    /***
     * @see MessageState#getName()
     */
	public String getName() {
		return "ChildPullWaitProcessingState";
	}
	
	/***
     * @see MessageState#getDoBackup()
     */
    public boolean getDoBackup() {
        return true;
    }
    
    /***
	 * @see FinalMessageState#doEnter()
     */
    protected void doEnter() {
        // Runs the superclass entry first, then moves the sync point, then publishes, so the
        // message sent with the event already carries the updated restart node.
        super.doEnter();
        resetActionTreeSyncPoints();
        Event.publish(EventType.Messaging_Message_MessageWaitProcessing, getMessage());
    }
    
    /**
     * Example: with TriggeredExecuteActionTreeRestartNode set to N, ExecuteActionTreeRestartNode
     * becomes N and the trigger key is removed, so a second entry finds no trigger and changes
     * nothing; without the trigger key the metadata is left as it is.
     */
    private void resetActionTreeSyncPoints() {
        String triggeredActionNode = getMessage().getMetadata("TriggeredExecuteActionTreeRestartNode");
        if (triggeredActionNode != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Resetting the action tree sync points.");
            }
            getMessage().setMetadata("ExecuteActionTreeRestartNode", triggeredActionNode);
            getMessage().removeMetadata("TriggeredExecuteActionTreeRestartNode");
        }
    }

public int pcGetEnhancementContractVersion() { return 2;}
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
}
public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
	ChildPullWaitProcessingState result = new ChildPullWaitProcessingState();
	if (clear) {
		result.pcClearFields();
	}
	result.pcStateManager = sm;
	return result;
}
public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
	ChildPullWaitProcessingState result = new ChildPullWaitProcessingState();
	if (clear) {
		result.pcClearFields();
	}
	result.pcStateManager = sm;
	result.pcCopyKeyFieldsFromObjectId(oid);
	return result;
}
protected static int pcGetManagedFieldCount() {
	// Adds nothing to the count from MessageState, since this class declares no persistent field.
	return 0 + MessageState.pcGetManagedFieldCount();
}
public void pcReplaceField(int fieldIndex) {
	// Any index at or above the inherited count has no field here and is rejected with
	// IllegalArgumentException.
	int i = fieldIndex - pcInheritedFieldCount;
	if (i < 0) {
		super.pcReplaceField(fieldIndex);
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
	throw new IllegalArgumentException();
}
public void pcProvideFields(int[] fieldIndex) {
	for (int i = 0; i < fieldIndex.length; i++) {
		pcProvideField(fieldIndex[i]);
	}
}
protected void pcCopyField(ChildPullWaitProcessingState fromObject, int fieldIndex) {
	int i = fieldIndex - pcInheritedFieldCount;
	if (i < 0) {
		super.pcCopyField(fromObject, fieldIndex);
		return;
	}
	throw new IllegalArgumentException();
}
public void pcCopyFields(Object fromObject, int[] fieldIndex) {
	ChildPullWaitProcessingState other = (ChildPullWaitProcessingState) fromObject;
	// Copying is refused unless both objects share the same non-null state manager.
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
/**
 * Mirrors writeExternal: detached state, state manager, then the inherited fields in the same
 * order; the two methods must change together.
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
}
protected transient boolean pcVersionInit;
/**
 * Index where this class's own fields would start; equal to the whole managed count because it
 * adds none.
 */
private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
private static String[] pcFieldNames = { };
private static Class[] pcFieldTypes = { };
private static byte[] pcFieldFlags = { };
static Class messageStateClass;
private static Class pcPCSuperclass = (messageStateClass != null ? messageStateClass : (messageStateClass = loadClassByName("com.elronor.collaboration.MessageState"))) ;
static Class childPullWaitProcessingStateClass;
static {
	// Registers the class with PCRegistry at load time, with empty field tables, the persistent
	// superclass, the alias ChildPullWaitProcessingState and a template instance.
	PCRegistry.register(childPullWaitProcessingStateClass != null ? childPullWaitProcessingStateClass : (childPullWaitProcessingStateClass = loadClassByName("com.elronor.collaboration.ChildPullWaitProcessingState")), 
		pcFieldNames, 
		pcFieldTypes, 
		pcFieldFlags,
		pcPCSuperclass,
		"ChildPullWaitProcessingState",
		new ChildPullWaitProcessingState());
}
protected void pcReadUnmanaged(java.io.ObjectInput ois) throws java.io.IOException, ClassNotFoundException {
	super.pcReadUnmanaged(ois);
}
public void writeExternal(java.io.ObjectOutput oos) throws java.io.IOException {
	pcWriteUnmanaged(oos);
	if (this.pcStateManager != null) {
		// A true result means the state manager has written the object itself, so the field values
		// are skipped.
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
}
protected void pcWriteUnmanaged(java.io.ObjectOutput oos) throws java.io.IOException {
	super.pcWriteUnmanaged(oos);
}}
