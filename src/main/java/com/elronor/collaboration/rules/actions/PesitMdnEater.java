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
 * This factor is run for PeSIT message receipts. It eats the MDN so that
 * it is not routed any further.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PesitMdnEater extends Action implements PersistenceCapable, Externalizable {

    private static final Logger logger = Logger.getLogger(PesitMdnEater.class);

    /**
     * Default constructor
     */
    public PesitMdnEater() {
        super();
    }

    /**
     * Applies the action to the specified message context.
     * @param context - The message context.
     * @return Each message context result after action has been applied:
     * <ul><li>Receipt yes and it is a Pesit message - The receipt is eaten and there are no more queues to route to.</li>
     * <li>All other cases - The original message context is passed through to any subsequent factors in the processing queue of factors.</li></ul>
     * @throws ActionException - If the action cannot be fully completed.
     */
    protected MessageContext[] doAction(MessageContext context) throws ActionException {
        // Anything that is not a PeSIT receipt passes through untouched to later factors.
        if (!shouldEatMdn(context)) {
            return new MessageContext[]{context};
        }
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Eating MDN : Message Core ID = " + context.getMessage().getCoreId());
            }
            // A rejected receipt is still eaten, but its state is left as is rather than set to
            // delivered.
            if (!context.getMessage().isRejected()) {
                Message.setDeliveredState(
                    context.getMessage().getIdentity(),
                    context.getMessage().getCoreId(),
                    EventType.Messaging_Message_ResponseDelivered,
                    false);
            }
            // An empty array means no context goes on to later actions, so the receipt is routed
            // no further.
            return new MessageContext[0];
        } catch (IllegalStateTransitionException isteOld) {
            logger.error("PesitMdnEater doAction caught IllegalStateTransitionException: " + isteOld.getMessage());
            return new MessageContext[]{context};
        }
    }

    /**
     * Determines if this message context is part of a message receipt (MDN) and if it is a PeSIT message.
     * @param context The message context to be examined.
     * @return - True if this is a PeSIT message receipt which needs to be eaten.
     * @see com.elronor.collaboration.Message#isReceipt
     */
    private boolean shouldEatMdn(MessageContext context) {
        // The protocol test runs first, so isReceipt is consulted only for PeSIT messages.
        return isPesit(context) && isMdn(context);
    }

    /**
     * Examines the message context to determine if it is a PeSIT message.
     * @param context The message context to be examined.
     * @return - True if the protocol is PeSIT.
     */
    private boolean isPesit(MessageContext context) {
        String bizProtocolType = context.getMessage().getCurrentBusinessProtocol();
        // An exact, case-sensitive match. equals already returns false for null, so the null check
        // changes nothing.
        return ((bizProtocolType != null) && ("PeSIT".equals(bizProtocolType)));
    }

    /**
     * Determines whether the message context contains a message receipt.
     * @param context The message context to be examined.
     * @return - True if the message is a receipt.
     * @see com.elronor.collaboration.Message#isReceipt
     */
    private boolean isMdn(MessageContext context) {
        return (context.getMessage().isReceipt());
    }

    /**
     * Creates a copy of the current action.
     * @return Object - The copy.
     */
    public Object copy() {
        // This class declares no persistent fields, so the copy holds only what Action.copyInto
        // copies.
        Object theCopy = new PesitMdnEater();
        this.copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the business rules data into a pre-existing object.
     * @param destination The object to be copied into.
     */
    public void copyInto(Object destination) {
        super.copyInto(destination);
    }

    public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Lets static initializers look up classes without a checked exception; a missing class
	 * becomes NoClassDefFoundError.
	 */
	static Class class$(String className) {
	  	try
	    {
	        return Class.forName(className);
	    }
	    catch(ClassNotFoundException e)
	    {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}

	/**
	 * This class declares no managed fields of its own (the arrays below are empty), so every
	 * valid index belongs to Action.
	 */
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
	private static String pcFieldNames[] = new String[0];
	private static Class pcFieldTypes[] = new Class[0];
	private static byte pcFieldFlags[] = new byte[0];
	private static Class pcPCSuperclass = PesitMdnEater.actionClass != null ? PesitMdnEater.actionClass : (PesitMdnEater.actionClass = class$("com.elronor.collaboration.rules.actions.Action"));
	static Class pesitMdnEaterClass;
	static Class actionClass;
	protected transient boolean pcVersionInit;
	
	static 
	{
		// Keep this after the field initializers, which run in text order; otherwise null arrays
		// would be registered.
		PCRegistry.register(pesitMdnEaterClass != null ? pesitMdnEaterClass : (pesitMdnEaterClass = class$("com.elronor.collaboration.rules.actions.PesitMdnEater")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PesitMdnEater", new PesitMdnEater());
	}
	
	protected void pcClearFields()
	{
		super.pcClearFields();
	}

	
	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object objectId, boolean clearFields)
	{
	    com.elronor.collaboration.rules.actions.PesitMdnEater result = new com.elronor.collaboration.rules.actions.PesitMdnEater();
	    if(clearFields)
	        result.pcClearFields();
	    result.pcStateManager = sm;
	    result.pcCopyKeyFieldsFromObjectId(objectId);
	    return result;
	}

	
	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clearFields)
	{
	    com.elronor.collaboration.rules.actions.PesitMdnEater result = new com.elronor.collaboration.rules.actions.PesitMdnEater();
	    if(clearFields)
	        result.pcClearFields();
	    result.pcStateManager = sm;
	    return result;
	}
	
	protected static int pcGetManagedFieldCount()
	{
		return 0 + com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount();
	}

	
	public void pcReplaceField(int i)
	{
		// Example: if Action manages 5 fields, index 4 goes to Action and index 5 gives j = 0 and
		// is rejected.
		int j = i - pcInheritedFieldCount;
		if(j < 0)
		{
		    super.pcReplaceField(i);
		    return;
		}
		throw new IllegalArgumentException();
	}
	public void pcReplaceFields(int[] fieldIndices)
	{
		int i = 0;
		do {
	        if(i >= fieldIndices.length)
	            break;
	        pcReplaceField(fieldIndices[i]);
	        i++;
		} while(true);
	}
	
	public void pcProvideField(int i)
	{
		int j = i - pcInheritedFieldCount;
		if(j < 0)
		{
		    super.pcProvideField(i);
		    return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldIndices)
	{
		int i = 0;
		do {
	        if(i >= fieldIndices.length)
	            break;
	        pcProvideField(fieldIndices[i]);
	        i++;
		} while(true);
	}

	protected void pcCopyField(PesitMdnEater source, int i)
	{
		int j = i - pcInheritedFieldCount;
		if(j < 0)
		{
		    super.pcCopyField(source, i);
		    return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcCopyFields(java.lang.Object other, int[] fieldIndices)
	{
		PesitMdnEater source = (PesitMdnEater)other;
		// Both instances must share one non-null state manager before any field is copied.
		if(source.pcStateManager != pcStateManager)
		    throw new IllegalArgumentException();
		if(pcStateManager == null)
		    throw new IllegalStateException();
		int i = 0;
		do
		{
	        if(i >= fieldIndices.length)
	            break;
	        pcCopyField(source, fieldIndices[i]);
	        i++;
	    } while(true);
	}
	
	/**
	 * Reads in the order writeExternal writes when there is no state manager: unmanaged data,
	 * detached state, state manager, id, version, timestamp.
	 */
	public void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException {
	    pcReadUnmanaged(in);
	    pcSetDetachedState(in.readObject());
	    pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
	    jpaId = in.readLong();
	    jpaVersion = in.readInt();
	    updateTimestamp = in.readLong();
	}

	protected void pcReadUnmanaged(ObjectInput in)
	    throws IOException, ClassNotFoundException
	{
	    super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out)
	    throws IOException {
	    pcWriteUnmanaged(out);
	     if(pcStateManager != null) {
	        if(pcStateManager.writeDetached(out)) {
				 return;
			  }
		  }
	      else 
	      {
		    out.writeObject(pcGetDetachedState());
		    out.writeObject(null);
	      }

	    out.writeLong(jpaId);
	    out.writeInt(jpaVersion);
	    out.writeLong(updateTimestamp);
	}
	

	protected void pcWriteUnmanaged(ObjectOutput out)
	    throws IOException
	{
	    super.pcWriteUnmanaged(out);
	}
}
