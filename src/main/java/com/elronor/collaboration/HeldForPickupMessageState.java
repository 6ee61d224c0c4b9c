/*
 * Models the held-for-pickup step of a message's lifecycle as a JPA entity in the single-table
 * MessageState hierarchy, cached in the "messages" data cache. On entry it looks up the message's
 * production exchange point through the current EntityManager, records it as the state's current
 * exchange point, and then publishes a held-for-pickup event for the message. The remaining
 * methods implement OpenJPA's PersistenceCapable contract. This class declares no managed fields
 * of its own, so every field index is handed to MessageState. Externalizable support writes and
 * reads the inherited fields in one fixed order that both methods must keep.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * Represents the "Held for Pickup" state of a message.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DataCache(name = "messages")
public class HeldForPickupMessageState extends MessageState implements PersistenceCapable, Externalizable {
    /**
     * Name of this state, returned by getName.
     */
    public final static String TYPE = "HeldForPickup";


    public String getName() {
        return TYPE;
    }


    public boolean getDoBackup() {
        return false;
    }


    /**
     * Runs the superclass entry logic first, then copies the exchange point and publishes the
     * event, in that order.
     */
    public void enter() {
        super.enter();

        // copy the exchangePoint from the message to the state
        ExchangePoint ep = getMessage().getProductionExchangePoint();
        if ( ep != null ) {
            // The exchange point is looked up again by its object id instead of storing the
            // instance reached from the message, so the state refers to the instance managed by
            // the current EntityManager; if find returns null, the current exchange point becomes
            // null.
            EntityManager sess = PersistenceUtil.currentEntityManager();
            setCurrentExchangePoint( sess.find( ExchangePoint.class, ep.getObjectId() ) );
        }

        // Published only after the exchange point has been copied, so the state is complete before
        // listeners are told.
        Event.publish( EventType.Messaging_Message_HeldForPickup, getMessage() );
    }
    
    // begin PC enhancement code
    public HeldForPickupMessageState() {
    }

    /**
     * The number of fields managed by this class, and its superclasses.
     */
    private static int pcInheritedFieldCount = com.elronor.collaboration.MessageState
	.pcGetManagedFieldCount();

    /**
     * Array of managed field names in the same order as their flags.
     */
    private static String[] pcFieldNames = new String[] {
	
    };

    /**
     * Array of managed field types in the same order as their flags.
     */
    private static Class[] pcFieldTypes = new Class[] {
	
    };

    /**
     * Array of managed field flags in the same order as their names.
     */
    private static byte[] pcFieldFlags = new byte[] {
	
    };
    
    /**
     * Class caches filled lazily by the conditional expressions below, so classForName runs at
     * most once for each name.
     */
    static Class messageStateClass;
    
    static Class heldForPickupMessageStateClass;
    
    /**
     * The PCSuperclass that defines the persistent superclass of this class.
     */
    private static Class pcPCSuperclass = (messageStateClass != null) ? messageStateClass
	: (messageStateClass = classForName("com.elronor.collaboration.MessageState"));

    /**
     * Register the class with the OpenJPA PC registry.
     */
    static {
	// Static initializers run in textual order, so the empty field arrays and pcPCSuperclass are
	// already set when this block registers them with a prototype made by the no-argument
	// constructor.
	PCRegistry.register((heldForPickupMessageStateClass != null) ? heldForPickupMessageStateClass
		: (heldForPickupMessageStateClass = classForName("com.elronor.collaboration.HeldForPickupMessageState")),
		pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
		"HeldForPickupMessageState", new HeldForPickupMessageState());
    }

    protected transient boolean pcVersionInit;


	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing class fails
     * static initialization without a throws clause.
     */
    static Class classForName( String className ) {
	try {
	    return Class.forName( className );
	}
	catch ( ClassNotFoundException ex ) {
	    throw new NoClassDefFoundError( ex.getMessage() );
	}
    }

    /**
     * Clears all managed fields.
     */
    protected void pcClearFields() {
	// No fields of its own to reset, so only the superclass fields are cleared.
	super.pcClearFields();
    }

    /**
     * Creates a new instance of this persistent-capable class and associates it
     * with the given state manager and object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
	    boolean clear) {
	com.elronor.collaboration.HeldForPickupMessageState result = new com.elronor.collaboration.HeldForPickupMessageState();
	if (clear)
	    result.pcClearFields();

	result.pcStateManager = sm;
	// Copies the key fields from the given object id into the new instance, so it carries the
	// identity the state manager asked for.
	result.pcCopyKeyFieldsFromObjectId(oid);
	return result;
    }

    /**
     * Creates a new instance of this persistent-capable class and associates it
     * with the given state manager.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
	com.elronor.collaboration.HeldForPickupMessageState result = new com.elronor.collaboration.HeldForPickupMessageState();
	if (clear)
	    result.pcClearFields();

	result.pcStateManager = sm;
	return result;
    }

    /**
     * Returns the number of managed fields in this class and its superclasses.
     */
    protected static int pcGetManagedFieldCount() {
	// Adds 0 because this class declares no managed fields; if MessageState reported N, indices 0
	// to N-1 would all be inherited.
	return com.elronor.collaboration.MessageState
		.pcGetManagedFieldCount()
		+ 0;
    }

    public void pcReplaceField(int index) {
	// Any index below the inherited count belongs to MessageState; every other index is out of
	// range here and throws.
	if (index - pcInheritedFieldCount < 0) {
	    super.pcReplaceField(index);
	    return;
	}
	throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
	// Handles indices in the given order; an invalid index throws partway and leaves the earlier
	// fields already replaced.
	for (int i = 0; i < indices.length; i++)
	    pcReplaceField(indices[i]);
    }

    public void pcProvideField(int index) {
	// Same delegation rule as pcReplaceField: inherited indices go up, all others throw.
	if (index - pcInheritedFieldCount < 0) {
	    super.pcProvideField(index);
	    return;
	}
	throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
	for (int i = 0; i < indices.length; i++)
	    pcProvideField(indices[i]);
    }

    /**
     * Copies only inherited fields, because this class adds none.
     */
    protected void pcCopyField(HeldForPickupMessageState source, int index) {
	if (index - pcInheritedFieldCount < 0) {
	    super.pcCopyField(source, index);
	    return;
	}
	throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] indices) {
	com.elronor.collaboration.HeldForPickupMessageState other = (com.elronor.collaboration.HeldForPickupMessageState) obj;
	// Both objects must share one non-null state manager; when both are null the first check
	// passes and the second throws IllegalStateException.
	if (other.pcStateManager != pcStateManager)
	    throw new IllegalArgumentException();
	if (pcStateManager == null)
	    throw new IllegalStateException();
	for (int i = 0; i < indices.length; i++)
	    pcCopyField(other, indices[i]);
    }

    /**
     * Reads fields in exactly the order writeExternal writes them; any change to one method must
     * be mirrored in the other.
     */
    public void readExternal(java.io.ObjectInput objectInput)
	    throws java.io.IOException, ClassNotFoundException {
	pcReadUnmanaged(objectInput);
	pcSetDetachedState(objectInput.readObject());
	// Restores the state manager written by writeExternal, which is null when the object was
	// written without one.
	pcReplaceStateManager((StateManager) objectInput.readObject());
	backupFilename = (java.lang.String) objectInput.readObject();
	currentExchangePoint = (com.elronor.collaboration.transport.ExchangePoint) objectInput
		.readObject();
	data = (java.lang.String) objectInput.readObject();
	index = objectInput.readLong();
	jpaId = objectInput.readLong();
	jpaVersion = objectInput.readInt();
	message = (com.elronor.collaboration.Message) objectInput
		.readObject();
	messageContentSize = objectInput.readLong();
	previousState = (com.elronor.collaboration.MessageState) objectInput
		.readObject();
	transitionTime = objectInput.readLong();
	type = (java.lang.String) objectInput.readObject();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput objectInput)
	    throws java.io.IOException, ClassNotFoundException {
	super.pcReadUnmanaged(objectInput);
    }

    public void writeExternal(java.io.ObjectOutput objectOutput)
	    throws java.io.IOException {
	pcWriteUnmanaged(objectOutput);
	// Without a state manager, the detached state and a null state manager are written; with one,
	// writeDetached may write the whole object itself, and a true result ends the method before
	// the fields are written.
	if (pcStateManager == null) {
	    objectOutput.writeObject(pcGetDetachedState());
	    objectOutput.writeObject(null);
	} else if (pcStateManager.writeDetached(objectOutput))
	    return;
	// Field order here is the stream format that readExternal depends on.
	objectOutput.writeObject(backupFilename);
	objectOutput.writeObject(currentExchangePoint);
	objectOutput.writeObject(data);
	objectOutput.writeLong(index);
	objectOutput.writeLong(jpaId);
	objectOutput.writeInt(jpaVersion);
	objectOutput.writeObject(message);
	objectOutput.writeLong(messageContentSize);
	objectOutput.writeObject(previousState);
	objectOutput.writeLong(transitionTime);
	objectOutput.writeObject(type);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput objectOutput)
	    throws java.io.IOException {
	super.pcWriteUnmanaged(objectOutput);
    }
    // end PC enhancement code
}
