/*
 * A terminal message lifecycle state that allows no further transitions and needs no backup.
 * Entering it runs the parent's entry, frees the message content, stores the message and then
 * publishes a resubmit event. It declares no persistent fields of its own. Its pc field methods
 * therefore pass every index below the inherited count to the parent and reject the rest, and its
 * Externalizable methods write and read only inherited state.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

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
import org.apache.openjpa.persistence.DataCache;

/**
 * Marks the original message as resubmitted.
 */

@Entity
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public final class OriginalResubmittedMessageState extends FinalMessageState
    implements PersistenceCapable, Externalizable {

    private static final Logger logger = Logger
        .getLogger(OriginalResubmittedMessageState.class.getName());

    /**
     * The value getName returns for this state.
     */
    public static final String TYPE = "OriginalResubmitted";

    protected transient boolean pcVersionInit;

	public OriginalResubmittedMessageState() {
        super();
    }

    /**
     * The string labeling this state.
     *
     * @return The string specifying the OriginalResubmittedMessageState name.
     */
    public String getName() {
        return TYPE;
    }

    /**
     * Indicates whether this state requires a backup.
     *
     * @return false; backups not needed
     */
    public boolean getDoBackup() {
        return false;
    }

    /**
     * Checks whether a transition to the given state is allowed.
     *
     * @param newState The lifecycle state for transition analysis
     * @return false; no exit from this state
     */
    public boolean canTransitionTo(MessageState newState) {
        // Returns false for every target, this state included, so a message that enters here stays
        // here.
        return false;
    }

    /**
     * Frees the message content, stores the message and publishes the
     * resubmit event.
     **/
    public void enter() {
        super.enter();
        // The guard skips building the log string when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug("OriginalResubmitted message " + getMessage());
        }
        // Content is freed and the message stored before the event goes out, so listeners only
        // hear of it after storeMessage returns.
        getMessage().freeContent();
        storeMessage();
        Event.publish(EventType.Messaging_Message_Resubmit_OriginalResubmitted,getMessage());
    }

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError during static initialization.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
    protected void pcClearFields() {
		super.pcClearFields();
	}
	


	/**
	 * Builds a fresh instance bound to the given StateManager and fills its key fields from the
	 * object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		OriginalResubmittedMessageState result = new OriginalResubmittedMessageState();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	
	/**
	 * Same as the overload above, but leaves the key fields untouched.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		OriginalResubmittedMessageState result = new OriginalResubmittedMessageState();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}
	
	static Class messageStateClass;
	static Class originalResubmittedMessageStateClass;

	/**
	 * The arrays are empty because this class adds no managed fields, so the registry records none
	 * for it.
	 */
	private static String[] pcFieldNames = {
	};
	private static Class[] pcFieldTypes = {
	};
	private static byte[] pcFieldFlags = {
	};
	private static Class pcPCSuperclass = (messageStateClass != null ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState")));
	/**
	 * The offset comes from MessageState's count, and pcGetManagedFieldCount adds 0 to that same
	 * count. Every valid index is therefore an inherited one.
	 */
	private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
	static {
		// Registers this class with OpenJPA's PCRegistry when it loads, using empty field metadata
		// and a prototype instance.
		PCRegistry.register((originalResubmittedMessageStateClass != null ? originalResubmittedMessageStateClass : (originalResubmittedMessageStateClass = classForName("com.elronor.collaboration.OriginalResubmittedMessageState"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OriginalResubmittedMessageState", new OriginalResubmittedMessageState());
	}
	
	protected static int pcGetManagedFieldCount() {
		return 0 + MessageState.pcGetManagedFieldCount();
	}
	
	/**
	 * Any index at or past the inherited count throws, since no field here could take it.
	 */
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcReplaceFields(int[] index) {
		for (int i = 0; i < index.length; i++) {
			this.pcReplaceField(index[i]);
		}
	}
	
	/**
	 * Same rule as pcReplaceField: only inherited indexes are accepted.
	 */
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcProvideFields(int[] index) {
		for (int i = 0; i < index.length; i++) {
			this.pcProvideField(index[i]);
		}
	}
	
	/**
	 * Only inherited indexes are copied; anything else throws.
	 */
	protected void pcCopyField(OriginalResubmittedMessageState o, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(o, index);
			return;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Both objects must share the same non-null StateManager. A mismatch is checked first and
	 * throws IllegalArgumentException.
	 */
	public void pcCopyFields(Object fromObject, int[] index) {
		OriginalResubmittedMessageState o= (OriginalResubmittedMessageState) fromObject;
		if (o.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
    }
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
    }
		for (int i = 0; i < index.length; i++) {
			this.pcCopyField(o, index[i]);
		}
	}
	
	/**
	 * Reads inherited fields in exactly the order writeExternal writes them, after the unmanaged
	 * data, detached state and state manager.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         pcReadUnmanaged(in);
         pcSetDetachedState(in.readObject());
         // Null when the writer had no StateManager.
         pcReplaceStateManager((StateManager)in.readObject());
         backupFilename = (String)in.readObject();
         currentExchangePoint = (ExchangePoint)in.readObject();
         data = (String)in.readObject();
         index = in.readLong();
         jpaId = in.readLong();
         jpaVersion = in.readInt();
         message = (Message)in.readObject();
         messageContentSize = in.readLong();
         previousState = (MessageState)in.readObject();
         transitionTime = in.readLong();
         type = (String)in.readObject();

    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
         super.pcReadUnmanaged(in);

    }

    /**
     * If an attached StateManager writes the detached form itself, the method returns before any
     * field is written.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
         pcWriteUnmanaged(out);
         if (pcStateManager!= null) {
            if (pcStateManager.writeDetached(out)) {
               return;
            }
         } else {
            // With no StateManager, the detached state is followed by a null placeholder that
            // readExternal reads back as the state manager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
         }
         out.writeObject(backupFilename);
         out.writeObject(currentExchangePoint);
         out.writeObject(data);
         out.writeLong(index);
         out.writeLong(jpaId);
         out.writeInt(jpaVersion);
         out.writeObject(message);
         out.writeLong(messageContentSize);
         out.writeObject(previousState);
         out.writeLong(transitionTime);
         out.writeObject(type);

    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
         super.pcWriteUnmanaged(out);

    }

}
