/*
 * Marks an email request whose content has been split off as delivered, and drops it from a rules
 * action chain. doAction reads the message, and it passes the context through unless the message
 * is not in a final state, its protocol is exactly "Email", it is not a receipt and it has no
 * content. For such a message it records PayloadDelivered and returns an empty array. If that
 * transition throws IllegalStateTransitionException, the error is logged and the context is
 * returned unchanged. The rest of the class registers it with OpenJPA's PCRegistry and implements
 * the field delegation and Externalizable contracts, with no managed fields added to Action's.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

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
 * This entity represents a rules action that marks a split email request as
 * delivered and consumes it.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class EmailRequestEater extends Action implements PersistenceCapable, Externalizable {

//  =========================================================================
//  ===  constants
//  =========================================================================


    private static final Logger logger =
        Logger.getLogger(EmailRequestEater.class.getName());


//  =========================================================================
//  ===  methods
//  =========================================================================


    @Override
    protected MessageContext[] doAction(MessageContext context) throws ActionException {

        // The message is read once and shared by the split check, the log line and the state
        // change.
        Message message = context.getMessage();

        // Any message failing the split test is returned in a one-element array holding the
        // original context.
        if (!wasEmailRequestSplit(message)) {
            return new MessageContext[] { context };
        }

        // The debug check keeps string building off the normal path.
        if (logger.isDebugEnabled()) {
            logger.debug("Setting Email Request to Delivered and Eating: Message Core ID = " + message.getCoreId());
        }

        try {

            // If this transition throws, the error is logged and the message is passed through,
            // as the MDN eaters do in that case.
            Message.setDeliveredState(message.getIdentity(), message.getCoreId(),
                    EventType.Messaging_Message_PayloadDelivered, false);

        } catch (IllegalStateTransitionException e) {
            logger.error("EmailRequestEater doAction caught IllegalStateTransitionException: " + e.getMessage());
            // Returning early here keeps the empty-array return for the success case only.
            return new MessageContext[] { context };
        }

        // drop the message; we've already marked it as delivered.
        return new MessageContext[0];

    }


    /**
     * This will return true if all the following conditions exist for the specified {@link Message}:
     * <ul>
     * <li>the message is not in a final state</li>
     * <li>the business protocol type is EMAIL</li>
     * <li>the message object used to create this context was an request</li>
     * <li>the message associated with the context no longer contains content</li>
     * </ul>
     */
    private boolean wasEmailRequestSplit(Message message) {

        // All three conditions must hold. For example, a non-final Email request with no content
        // gives true. A receipt short-circuits the inner OR, so hasContent is not called for it.
        final boolean retval = !message.getCurrentState().isFinal()     &&
                               isEmailBusinessProtocol(message)         &&
                               // if either of the following are true, the message cannot have
                               // been split -- don't waste time checking
                               !(message.isReceipt() || message.hasContent());

        return retval;
    }


    /**
     * Determines if the {@link Message}'s business protocol type is email.
     */
    private boolean isEmailBusinessProtocol(Message message) {

        final String bizProtocolType = message.getCurrentBusinessProtocol();
        // Calling equals on the literal gives false for a null protocol without a separate check,
        // and the match is case-sensitive.
        return "Email".equals(bizProtocolType);
    }


//  =========================================================================
//  ===  inherited methods
//  =========================================================================


    @Override
    public Object copy() {
        // A new instance receives the inherited Action state through copyInto.
        Object retval = new EmailRequestEater();
        copyInto(retval);
        return retval;
    }


    /**
     * Only Action's state exists to copy, so delegation covers it.
     */
    @Override
    public void copyInto(Object obj) {
        super.copyInto(obj);
    }

	/**
	 * This code is generated. Do not modify!!!
	 */
	private static int pcInheritedFieldCount = com.elronor.collaboration.rules.actions.Action
			.pcGetManagedFieldCount();
	/**
	 * With no persistent fields here, the metadata arrays registered with PCRegistry are empty.
	 */
	private static java.lang.String[] pcFieldNames = new java.lang.String[] {

	};
	private static java.lang.Class[] pcFieldTypes = new java.lang.Class[] {

	};
	private static byte[] pcFieldFlags = new byte[] {

	};

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class actionClass;

	static Class emailRequestEaterClass;

	/**
	 * Looks up Action's Class once and caches it in actionClass for use as the registered
	 * persistent superclass.
	 */
	private static Class pcPCSuperclass = (actionClass != null)
			? actionClass
			: (actionClass = class$("com.elronor.collaboration.rules.actions.Action"));

	static {
		// The static block registers this class once, when it is initialized. It passes the alias
		// "EmailRequestEater" and an instance built by the no-arg constructor.
		PCRegistry
				.register(
						(emailRequestEaterClass != null) ? emailRequestEaterClass
								: (emailRequestEaterClass = class$("com.elronor.collaboration.rules.actions.EmailRequestEater")),
						pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EmailRequestEater",
						(new EmailRequestEater()));
	}

	/**
	 * A missing class is turned into NoClassDefFoundError, which fails initialization.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected transient boolean pcVersionInit;

	protected void pcClearFields() {
		super.pcClearFields();
	}

	/**
	 * The state manager is attached before key fields are copied from objectId. Field clearing
	 * happens first, and only when clearFields is true.
	 */
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		EmailRequestEater result = new EmailRequestEater();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = stateManager;
		result.pcCopyKeyFieldsFromObjectId(objectId);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		EmailRequestEater result = new EmailRequestEater();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = stateManager;
		return result;
	}

	/**
	 * The count stays equal to Action's because zero local fields are added.
	 */
	protected static int pcGetManagedFieldCount() {
		return 0 + com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int fieldIndex) {
		// Only indices below the inherited count are valid, and all of them go to Action. For
		// example, with an inherited count of 5, index 5 throws IllegalArgumentException.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Fields are replaced in array order, and an out-of-range index stops the loop with an
	 * exception.
	 */
	public void pcReplaceFields(int[] fieldIndices) {
		int i = 0;
		for (; i < fieldIndices.length; i++)
			pcReplaceField(fieldIndices[i]);
	}

	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldIndices) {
		int i = 0;
		for (; i < fieldIndices.length; i++)
			pcProvideField(fieldIndices[i]);
	}

	protected void pcCopyField(EmailRequestEater other, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(other, fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The source must share this instance's non-null state manager. Otherwise
	 * IllegalArgumentException or IllegalStateException is thrown before any field is copied.
	 */
	public void pcCopyFields(Object source, int[] fieldIndices) {
		EmailRequestEater other = (EmailRequestEater) source;
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		int i = 0;
		for (; i < fieldIndices.length; i++)
			pcCopyField(other, fieldIndices[i]);
	}

	/**
	 * The stream is consumed in the same sequence writeExternal produces, ending with the
	 * inherited id, version and timestamp.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		updateTimestamp = in.readLong();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// If writeDetached reports that it handled the output, the method returns without writing
		// the id, version or timestamp.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			// Writes the detached state followed by null, which readExternal reads back as the
			// state manager.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeLong(updateTimestamp);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
	/**
	 * This code is generated. Do not modify!!!
	 */
}
