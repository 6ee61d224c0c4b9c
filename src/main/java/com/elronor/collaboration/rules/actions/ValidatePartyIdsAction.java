/*
 * Acts as an action-tree step that makes sure a message has both a sender and a receiver party
 * before it moves on. For each side it keeps a party that is already set; otherwise it looks the
 * party up by routing id through the party manager and stores its id, or rejects the message with
 * an unknown-sender or unknown-receiver event. Messages bound for the B2Bi connector skip both
 * checks. In every path that returns normally, the incoming context goes on unchanged in a
 * one-element array. The rest is OpenJPA persistence and externalization support for a subclass
 * that adds no managed fields, so each field index is handed to Action.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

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

/**
 *  ActionTree Action that makes sure both the sender and the receiver
 *  party of a message are known. A missing party is looked up by its
 *  routing id; if none is found, the message is rejected.
 */

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ValidatePartyIdsAction
        extends Action implements PersistenceCapable, Externalizable {
    /** Class logger. */
    private static final Logger logger = Logger.getLogger(
            "com.elronor.collaboration.rules.actions." +
            "ValidatePartyIdsAction");

    // OpenJPA enhancement state
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
    /**
     * These stay empty after the static block, because this subclass declares no persistent fields
     * of its own.
     */
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass = Action.class;
    protected transient boolean pcVersionInit;

    static {
        // This class adds no managed fields of its own
        pcFieldNames = new String[0];
        pcFieldTypes = new Class[0];
        pcFieldFlags = new byte[0];
        // Registers the class with its empty field metadata, Action as persistent superclass, its
        // alias and a prototype instance.
        PCRegistry.register(ValidatePartyIdsAction.class, pcFieldNames,
                pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "ValidatePartyIdsAction", new ValidatePartyIdsAction());
    }


	@Override
    protected MessageContext[] doAction(MessageContext context)
            throws ActionException {

        MessageContext [] outContexts;
        Message msg;
        
        
        // Messages destined for the B2Bi connector skip party validation

        if(ActionTreeHelper.isDestinedForB2BiConnector(context)) {
            // Returned as is: no party is looked up or set, and the message is never rejected on
            // this path.
            return new MessageContext[] { context };
        }

        msg = context.getMessage();
    	// The sender check comes first, but the receiver check runs whatever its outcome, so one
    	// message can get both rejection events.
    	validateSender(msg);
        validateReceiver(msg);
        
        // The context is returned even when a check rejected the message; the rejection is
        // recorded on the message itself, not shown by an empty result.
        outContexts = new MessageContext[] { context };
        
        return outContexts;
    }
    
    private void validateSender(Message m) {
        
        // A sender party that is already resolved is trusted as is, with no routing-id lookup.
        Party sender = m.getSenderParty();
        
        if(sender != null)
            return;
        
        // A null lookup result and a PartyManagerException both fall through to the rejection
        // below.
        try {
	        sender = PartyManagerFactory.getPartyManager()
	        .getPartyByRoutingId(m.getSenderRoutingId());
	        if (sender != null) {
	            // Only the party id is stored on the message; returning here skips the rejection.
	            m.setSenderPartyId(sender.getId());
	            return;
	            
	        } 
        } catch (PartyManagerException e) {
            // A lookup failure is logged as an error and then handled like "not found".
            logger.error("Party lookup failed for sender routing id "
                    + m.getSenderRoutingId(), e);
        }
        
        // Reject this message
        m.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent(
        		"RejectedReason", 
        		StringUtil.lookupMessageResource("PartyIdValidation.noSender")));
    }
    
    private void validateReceiver(Message m) {
        
        // Same flow as validateSender, but it uses the receiver routing id and the
        // unknown-receiver event.
        Party receiver= m.getReceiverParty();
        
        if(receiver != null)
            return;
        
        try {
	        receiver = PartyManagerFactory.getPartyManager()
	        .getPartyByRoutingId(m.getReceiverRoutingId());
	        if (receiver != null) {
	            m.setReceiverPartyId(receiver.getId());
	            return;
	            
	        }
        } catch (PartyManagerException e) {
            // Logged, then handled as an unknown receiver.
            logger.error("Party lookup failed for receiver routing id "
                    + m.getReceiverRoutingId(), e);
        }

        // Reject this message
        m.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent(
        		"RejectedReason", 
        		StringUtil.lookupMessageResource("PartyIdValidation.noReceiver")));
    }

    @Override
    public Object copy() {
        Object theCopy = new ValidatePartyIdsAction();
        // copyInto copies only Action state, since this class has no fields of its own.
        this.copyInto(theCopy);
        return theCopy;
    }
    
    @Override
    public void copyInto(Object anObject) {
        // A null target is ignored instead of being passed on to Action.copyInto.
        if (anObject == null) {
            return;
        }
        
        super.copyInto(anObject);
    }

    // OpenJPA PersistenceCapable support

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
            Object objectId, boolean clearFields) {
        // Builds a fresh instance bound to the given state manager; when clearFields is true,
        // inherited persistent fields are reset first.
        ValidatePartyIdsAction action = new ValidatePartyIdsAction();
        if (clearFields) {
            action.pcClearFields();
        }
        action.pcStateManager = stateManager;
        // Only this overload fills the key fields from the object id.
        action.pcCopyKeyFieldsFromObjectId(objectId);
        return action;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
            boolean clearFields) {
        ValidatePartyIdsAction action = new ValidatePartyIdsAction();
        if (clearFields) {
            action.pcClearFields();
        }
        action.pcStateManager = stateManager;
        return action;
    }

    protected static int pcGetManagedFieldCount() {
        // Adds zero to the inherited count because this class declares no managed fields.
        return 0 + Action.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex) {
        // Indices below the inherited count belong to Action, and any other index is invalid. For
        // example, with 5 inherited fields, index 4 is delegated and index 5 throws.
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        // Same split as pcReplaceField: inherited indices go to Action, all others throw.
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(ValidatePartyIdsAction source, int fieldIndex) {
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcCopyField(source, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object other, int[] fieldIndices) {
        ValidatePartyIdsAction source = (ValidatePartyIdsAction) other;
        // Both objects must share one state manager, and that manager must exist, before any field
        // is copied.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(source, fieldIndices[i]);
        }
    }

    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        // Reads follow writeExternal's order: unmanaged state, detached state, state manager, then
        // id, version and timestamp.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        updateTimestamp = input.readLong();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        // When the state manager writes the detached form itself it returns true, and id, version
        // and timestamp are not written here.
        if (pcStateManager != null) {
            // The state manager may write the detached state itself
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // A null takes the state-manager slot, so readExternal can still read it and then the
            // id, version and timestamp.
            output.writeObject(null);
        }
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeLong(updateTimestamp);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }
}
