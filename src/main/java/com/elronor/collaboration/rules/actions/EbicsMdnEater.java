/*
 * Filters messages in a rules action chain. doAction either returns the incoming context unchanged
 * or returns an empty array, which drops the message. A message is dropped only when its current
 * business protocol is exactly "EBICS" and it is a receipt. Before it is dropped, its delivered
 * state is set with the ResponseDelivered event, unless the message was rejected. If that step
 * throws IllegalStateTransitionException, the error is logged and the message passes through. The
 * rest of the class registers it with OpenJPA's PCRegistry and implements the persistence and
 * Externalizable contracts; it declares no managed fields, so every field index is handed to
 * Action.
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
 * This entity represents a rules action that consumes a message.
 *
 */


@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class EbicsMdnEater extends Action implements PersistenceCapable, Externalizable {


//  =========================================================================
//  ===  constants
//  =========================================================================


    private static final Logger logger =
        Logger.getLogger(EbicsMdnEater.class.getName());


//  =========================================================================
//  ===  methods
//  =========================================================================


    @Override
    protected MessageContext[] doAction(MessageContext mc) throws ActionException {

        // When the check fails, the same context object is returned in a one-element array, so
        // later actions see it unchanged.
        if (!shouldEatMdn(mc)) {
//          Nothing changed, return messages as-is.
            return new MessageContext[]{mc};
        }

        try {

            // The guard avoids building the log string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Eating MDN : Message Core ID = " + mc.getMessage().getCoreId());
            }

            // Rejected receipts are still dropped, but their delivered state is left as it is.
            if (!mc.getMessage().isRejected()) {
                // If this state change throws IllegalStateTransitionException, the empty-array
                // return below is skipped and the message is passed through.
                Message.setDeliveredState(mc.getMessage().getIdentity(), mc.getMessage().getCoreId(),
                        EventType.Messaging_Message_ResponseDelivered, false);
            }

//          Eat the message(s).
            return new MessageContext[0];

        } catch (IllegalStateTransitionException e) {
            // Only the exception message is logged, without the stack trace.
            logger.error("EbicsMdnEater doAction caught IllegalStateTransitionException: " + e.getMessage());
        }

//      Message was intact due to exception, return as is.
        return new MessageContext[]{mc};
    }


    /**
     * Determine whether this plugin should eat the MDN.
     *
     * @param  mc  the context for the message.
     *
     * @return  the result of whether to eat the message or not.
     */
    private boolean shouldEatMdn(MessageContext mc) {
        // Both conditions must hold. For example, an EBICS message that is not a receipt returns
        // false and is passed through.
        return isEbics(mc) && isMdn(mc);
    }


    /**
     * Determine if message being processed is Ebics
     * @param mc the message context
     *
     * @return True if protocol is Ebics
     */
    private boolean isEbics(MessageContext mc){
        final String bizProtocolType = mc.getMessage().getCurrentBusinessProtocol();
        // The comparison is exact and case-sensitive, so "ebics" does not match, and a null
        // protocol gives false.
        return bizProtocolType != null && "EBICS".equals(bizProtocolType);
    }


    /**
     * Determine if message being processed is a mdn (receipt)
     * @param mc the message context
     *
     * @return True if message is a mdn, false otherwise
     */
    private boolean isMdn(MessageContext mc){
        return mc.getMessage().isReceipt();

    }


//  =========================================================================
//  ===  inherited methods
//  =========================================================================


    @Override
    public Object copy() {
        // A fresh instance is filled by copyInto. This class has no fields of its own, so all
        // copied state comes from Action.
        Object retval = new EbicsMdnEater();
        copyInto(retval);
        return retval;
    }


    /**
     * copyInto only delegates to Action, so any field added to this class would also need copying
     * here.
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
	 * These three arrays are empty because this class declares no persistent fields of its own,
	 * and they are what gets registered with PCRegistry.
	 */
	private static java.lang.String[] pcFieldNames = new java.lang.String[] {

	};
	private static java.lang.Class[] pcFieldTypes = new java.lang.Class[] {

	};
	private static byte[] pcFieldFlags = new byte[] {

	};

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Caches the Action Class object; it is filled lazily by the conditional expression below.
	 */
	static Class actionClass;

	static Class ebicsMdnEaterClass;

	/**
	 * Resolves Action's Class once through class$ and passes it to PCRegistry as the persistent
	 * superclass.
	 */
	private static Class pcPCSuperclass = (actionClass != null) ? actionClass
			: (actionClass = class$("com.elronor.collaboration.rules.actions.Action"));

	static {
		// Runs once, when the class is initialized. It registers the field metadata, the
		// superclass and the alias "EbicsMdnEater", along with an instance built by the no-arg
		// constructor.
		PCRegistry
				.register(
						(ebicsMdnEaterClass != null) ? ebicsMdnEaterClass
								: (ebicsMdnEaterClass = class$("com.elronor.collaboration.rules.actions.EbicsMdnEater")),
						pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EbicsMdnEater",
						(new EbicsMdnEater()));
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so static initialization fails instead of
	 * continuing with a null Class.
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
	 * The new instance is bound to the given state manager. Its managed fields are reset first
	 * only when clearFields is true, and its key fields are then filled from objectId.
	 */
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		EbicsMdnEater result = new EbicsMdnEater();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = stateManager;
		result.pcCopyKeyFieldsFromObjectId(objectId);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		EbicsMdnEater result = new EbicsMdnEater();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = stateManager;
		return result;
	}

	/**
	 * Adds zero to Action's count because this class adds no managed fields.
	 */
	protected static int pcGetManagedFieldCount() {
		return 0 + com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int fieldIndex) {
		// Indices are absolute across the class hierarchy, and subtracting the inherited count
		// gives the local index. For example, if Action had 3 managed fields, index 2 gives -1 and
		// goes to Action, while index 3 gives 0 and throws because there is no local field.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Indices are processed in array order. An invalid index throws partway through, after the
	 * earlier fields have already been replaced.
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

	protected void pcCopyField(EbicsMdnEater other, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(other, fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object source, int[] fieldIndices) {
		EbicsMdnEater other = (EbicsMdnEater) source;
		// Both instances must share the same non-null state manager. A mismatch raises
		// IllegalArgumentException, and a shared null raises IllegalStateException.
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		int i = 0;
		for (; i < fieldIndices.length; i++)
			pcCopyField(other, fieldIndices[i]);
	}

	/**
	 * Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
	 * manager, then the inherited id, version and timestamp.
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
		// When the state manager's writeDetached returns true, it has written the object itself,
		// and the id, version and timestamp are not written here.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			// Without a state manager, the detached state is written and then null in the
			// state-manager slot, so the second readObject in readExternal yields null.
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
