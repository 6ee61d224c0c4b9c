/*
 * Models the final "Ignored" state of a message, persisted in the MessageState single table with a
 * reason of at most 4000 characters stored in the RejectedReason column. Entering the state
 * notifies that the integrator sequence has completed, frees the message content, stores the
 * message and publishes a message-ignored event that carries the reason. canTransitionTo accepts
 * only a state whose type is "Resubmitting". The rest implements OpenJPA's PersistenceCapable
 * contract for the single field this class adds, reason, which has field index
 * pcInheritedFieldCount. Reads and writes of reason go through pcGetreason and pcSetreason so an
 * attached state manager can track them.
 */
package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * The "Ignored" state is valid for messages that have this "ignore/discard" action performed on them.
 * 
 * From this state a message may only go into the resubmitting state.
 */
@Entity
@Inheritance( strategy = InheritanceType.SINGLE_TABLE )
@DataCache(name = "messages")
public final class IgnoredMessageState extends FinalMessageState implements PersistenceCapable, Externalizable {
    /**
     * Used only for the debug message in enter.
     */
    private static final Logger logger = Logger.getLogger(IgnoredMessageState.class);

    /**
     * Column length matches the 4000-character truncation in the constructor, so a stored reason
     * always fits.
     */
    @Column( name = "RejectedReason", length = 4000 )
    private String reason;
 
    public final static String TYPE = "Ignored";
    
    /**
     * Instantiates a IgnoredMessageState with the "rejected reason".
     */
    public IgnoredMessageState(String reason) {
        // A null reason stays null; a 4500-character reason keeps its first 4000 characters;
        // shorter reasons are kept unchanged.
        this.reason = reason != null && reason.length() > 4000 ? reason.substring(0, 4000) : reason;
    }


    public String getName() {
        return TYPE;
    }


    public boolean getDoBackup() {
        return false;
    }
    
    /**
     * Compares the new state's type with the literal "Resubmitting"; any other type, including
     * another Ignored state, is refused, and a null newState or null type throws
     * NullPointerException.
     */
    public boolean canTransitionTo(MessageState newState) {
        if (newState.getType().equals("Resubmitting")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the reason the message was ignored.
     * @return the reason the message was ignored.
     */
    public String getReason() {
        // Reads through pcGetreason so an attached state manager is told of the access before the
        // value is returned.
        return pcGetreason(this);
    }

    /**
     * A null target is ignored. A target that is not an IgnoredMessageState throws
     * ClassCastException only after super.copyInto has already run.
     */
    public void copyInto( Object obj ) {
        if ( obj == null )
            return;
        
        super.copyInto( obj );
        IgnoredMessageState aCopy = (IgnoredMessageState)obj;
        // Sets the reason through pcSetreason, so the copy's own state manager, if any, records
        // the change.
        pcSetreason( aCopy, pcGetreason(this) );
    }

    /**
     * Order matters: superclass entry, sequence notification, freeing content, storing, then
     * publishing, so the event goes out only after the message has been stored.
     */
    public void enter() {
        super.enter();
        
        notifyIntegratorSequenceCompleted();
        
        if (logger.isDebugEnabled()) 
            logger.debug("Ignoring message " + getMessage());

        // Content is freed before storeMessage, so the stored message no longer holds it.
        getMessage().freeContent();        
        
        // Always store the message.
        storeMessage();

        // Publish the ignored event along with the reason.
        Event.publish( EventType.Messaging_Message_MessageIgnored, getMessage(), new ExtendedEventContent( "Reason", getReason() ) );
    }
    
    // begin PC enhancement code
    public IgnoredMessageState() {
    }

    /**
     * The number of fields managed by this class, and its superclasses.
     */
    private static int pcInheritedFieldCount = com.elronor.collaboration.MessageState
	.pcGetManagedFieldCount();

    /**
     * Array of managed field names in the same order as their flags.
     */
    private static String[] pcFieldNames = new String[] { "reason"

    };

    /**
     * Array of managed field types in the same order as their flags.
     */
    private static Class[] pcFieldTypes = new Class[] { (IgnoredMessageState.stringClass != null) ? IgnoredMessageState.stringClass
	    : (IgnoredMessageState.stringClass = classForName("java.lang.String"))

    };

    /**
     * Array of managed field flags in the same order as their names.
     */
    private static byte[] pcFieldFlags = new byte[] { 26

    };
    
    /**
     * Lazily filled class caches, read by the field-type array and the registration below.
     */
    static Class messageStateClass;
    
    static Class stringClass;
    
    static Class ignoredMessageStateClass;
    
    /**
     * The PCSuperclass that defines the persistent superclass of this class.
     */
    private static Class pcPCSuperclass = (messageStateClass != null) ? messageStateClass
	: (messageStateClass = classForName("com.elronor.collaboration.MessageState"));

    /**
     * Register the class with the OpenJPA PC registry.
     */
    static {
	// Registers one managed field, reason of type String, together with a prototype made by the
	// no-argument constructor; the arrays are set first because static initializers run in textual
	// order.
	PCRegistry.register((ignoredMessageStateClass != null) ? ignoredMessageStateClass
		: (ignoredMessageStateClass = classForName("com.elronor.collaboration.IgnoredMessageState")),
		pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
		"IgnoredMessageState", new IgnoredMessageState());
    }

    protected transient boolean pcVersionInit;
	
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

    /**
     * Failure to find a class surfaces as NoClassDefFoundError during static initialization.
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
	super.pcClearFields();
	// Clears the inherited fields first, then this class's only managed field.
	reason = null;
    }

    /**
     * Creates a new instance of this persistent-capable class and associates it
     * with the given state manager and object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
	    boolean clear) {
	com.elronor.collaboration.IgnoredMessageState result = new com.elronor.collaboration.IgnoredMessageState();
	if (clear)
	    result.pcClearFields();

	result.pcStateManager = sm;
	// Gives the new instance the identity carried by the given object id.
	result.pcCopyKeyFieldsFromObjectId(oid);
	return result;
    }

    /**
     * Creates a new instance of this persistent-capable class and associates it
     * with the given state manager.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
	com.elronor.collaboration.IgnoredMessageState result = new com.elronor.collaboration.IgnoredMessageState();
	if (clear)
	    result.pcClearFields();

	result.pcStateManager = sm;
	return result;
    }

    /**
     * Returns the number of managed fields in this class and its superclasses.
     */
    protected static int pcGetManagedFieldCount() {
	// Adds 1 for reason; if MessageState reported 10 fields, reason would be index 10 and the
	// total would be 11.
	return com.elronor.collaboration.MessageState
		.pcGetManagedFieldCount()
		+ 1;
    }

    public void pcReplaceField(int index) {
	// Converts an absolute index into this class's range; with 10 inherited fields, index 10 gives
	// 0, which is reason, and index 11 gives 1 and throws.
	int fieldIndex = index - pcInheritedFieldCount;
	if (fieldIndex < 0) {
	    super.pcReplaceField(index);
	    return;
	}
	switch (fieldIndex) {
	case 0:
	    // Takes the value from the state manager and assigns the field directly, without going
	    // through pcSetreason.
	    reason = pcStateManager.replaceStringField(this,
		    index);
	break;

	default:
	    throw new IllegalArgumentException();
	}
    }

    public void pcReplaceFields(int[] indices) {
	for (int i = 0; i < indices.length; i++)
	    pcReplaceField(indices[i]);
    }

    public void pcProvideField(int index) {
	int fieldIndex = index - pcInheritedFieldCount;
	if (fieldIndex < 0) {
	    super.pcProvideField(index);
	    return;
	}
	switch (fieldIndex) {
	case 0:
	    // Hands the current reason to the state manager under its absolute index.
	    pcStateManager
		    .providedStringField(this, index, reason);
	break;

	default:
	    throw new IllegalArgumentException();
	}
    }

    public void pcProvideFields(int[] indices) {
	for (int i = 0; i < indices.length; i++)
	    pcProvideField(indices[i]);
    }

    protected void pcCopyField(IgnoredMessageState source, int index) {
	int fieldIndex = index - pcInheritedFieldCount;
	if (fieldIndex < 0) {
	    super.pcCopyField(source, index);
	    return;
	}
	switch (fieldIndex) {
	case 0:
	    // Copies the source's raw field value, bypassing the accessors.
	    reason = source.reason;
	break;

	default:
	    throw new IllegalArgumentException();
	}
    }

    public void pcCopyFields(Object obj, int[] indices) {
	com.elronor.collaboration.IgnoredMessageState other = (com.elronor.collaboration.IgnoredMessageState) obj;
	// Both instances must share the same non-null state manager before any field is copied.
	if (other.pcStateManager != pcStateManager)
	    throw new IllegalArgumentException();
	if (pcStateManager == null)
	    throw new IllegalStateException();
	for (int i = 0; i < indices.length; i++)
	    pcCopyField(other, indices[i]);
    }

    private static final String pcGetreason( IgnoredMessageState instance ) {
	// With no state manager, the field is returned as is; otherwise accessingField is called first
	// so the manager can load the value.
	if ( instance.pcStateManager == null )
	    return instance.reason;

	int i = pcInheritedFieldCount + 0;
	instance.pcStateManager.accessingField( i );
	return instance.reason;
    }

    private static final void pcSetreason( IgnoredMessageState instance, String val ) {
	// Without a state manager the field is assigned directly; with one, the old and new values are
	// passed to settingStringField and this method does not assign the field itself.
	if ( instance.pcStateManager == null ) {
	    instance.reason = val;
	    return;
	}

	instance.pcStateManager
		.settingStringField( instance, pcInheritedFieldCount + 0, instance.reason,
			val, 0 );
    }

    /**
     * Reads the inherited fields in the same order as HeldForPickupMessageState, then reads reason
     * last, matching writeExternal.
     */
    public void readExternal(java.io.ObjectInput objectInput)
	    throws java.io.IOException, ClassNotFoundException {
	pcReadUnmanaged(objectInput);
	pcSetDetachedState(objectInput.readObject());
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
	reason = (java.lang.String) objectInput.readObject();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput objectInput)
	    throws java.io.IOException, ClassNotFoundException {
	super.pcReadUnmanaged(objectInput);
    }

    public void writeExternal(java.io.ObjectOutput objectOutput)
	    throws java.io.IOException {
	pcWriteUnmanaged(objectOutput);
	// Same detached handling as the inherited layout: a null state manager writes the detached
	// state and a null marker, and a true result from writeDetached skips the field writes.
	if (pcStateManager == null) {
	    objectOutput.writeObject(pcGetDetachedState());
	    objectOutput.writeObject(null);
	} else if (pcStateManager.writeDetached(objectOutput))
	    return;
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
	// Written after all inherited fields; readExternal expects reason to be the final object in
	// the stream.
	objectOutput.writeObject(reason);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput objectOutput)
	    throws java.io.IOException {
	super.pcWriteUnmanaged(objectOutput);
    }
    // end PC enhancement code
}
