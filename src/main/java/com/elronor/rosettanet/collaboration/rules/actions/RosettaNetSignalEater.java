package com.elronor.rosettanet.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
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
 * This rules Action consumes RosettaNet signals that are delivered to a local party.
 */
@SuppressWarnings("serial")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class RosettaNetSignalEater extends Action implements Externalizable, PersistenceCapable {

    /**
     * Apache Log4J logger.
     */
    private static final Logger logger = Logger.getLogger("com.elronor.rosettanet.collaboration.rules.actions.RosettaNetSignalEater");


    /**
     * This method clones the object by creating an exact copy.
     * 
     * @return The new RosettaNetSignalEater.
     */
    public Object copy() {
        RosettaNetSignalEater rnse = new RosettaNetSignalEater();
        copyInto(rnse);
        return rnse;
    }

    /**
     * @see com.elronor.collaboration.rules.actions.Action#copyInto(java.lang.Object)
     */
    public void copyInto(Object object) {
        super.copyInto(object);
    }

    /**
     * Executes this action against a MessageContext.
     * 
     * @param context The MessageContext.
     * @return the given context, or an empty array if the signal was consumed.
     * @exception ActionException
     * @see com.elronor.collaboration.rules.actions.Action#doAction(com.elronor.collaboration.rules.MessageContext)
     */
    protected MessageContext[] doAction(MessageContext context) throws ActionException {
        boolean isSignal = isSignal(context);
        if (logger.isDebugEnabled()) {
            logger.debug("isSignal returned " + isSignal);
        }
        if (!isSignal) {
            // just return the Message
            return new MessageContext[] { context };
        }

        try {
            // check if it is being delivered to a local partner
            Party receivingParty = PartyManagerFactory.getPartyManager().getPartyById(context.getMessage().getReceiverPartyId());
            if (receivingParty != null && receivingParty.isLocal()) {
                // Message is being delivered to a local party
                // so eat the message and mark it as delivered
                if (logger.isDebugEnabled()) {
                    logger.debug("Eating RosettaNet Signal: Message Core ID = " + context.getMessage().getCoreId());
                }
                
                // Delivered the signal (response) so update state and return empty array
                if (!context.getMessage().isRejected()) {
                    Message.setDeliveredState(context.getMessage().getIdentity(), context.getMessage().getCoreId(), EventType.Messaging_Message_ResponseDelivered, false);
                }
                
                return new MessageContext[0];
            }
        } catch (PartyManagerException e) {
            logger.error("RosettaNetSignalEater doAction caught PartyManagerException: " + e.getMessage(), e);
        } catch (IllegalStateTransitionException exception) {
            logger.error("RosettaNetSignalEater doAction caught IllegalStateTransitionException: " + exception.getMessage());
        }
        return new MessageContext[] { context };
    }

    /**
     * @param context The MessageContext.
     * @return true if the message is a RosettaNet receipt.
     */
    private boolean isSignal(MessageContext context) {
        Message message = context.getMessage();
        String bizProto = message.getMetadata("BusinessProtocol");

        return message.isReceipt() && (bizProto != null) && ((bizProto.toUpperCase()).startsWith("ROSETTANET"));
    }

    
    //----------------------------------- JPA specific code -----------------------------------
    
    
	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	
	@Override
	protected void pcClearFields() {
		super.pcClearFields();
	}
    
    @Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        RosettaNetSignalEater result = new RosettaNetSignalEater();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        RosettaNetSignalEater result = new RosettaNetSignalEater();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

	static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    private static int pcInheritedFieldCount = com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount()
            ;

    /**
     * the class level name of each persistent field
     */
	private static String[] pcFieldNames = new String[0];

    /**
     * The class level Classes of each persistent field
     */
	private static Class[] pcFieldTypes = new Class[0];
	
	/**
	 * The class level flags of each persistent field
	 */
	private static byte[] pcFieldFlags = new byte[0];
	
	/**
	 * The declaring class of the nearest managed superclass
	 */
	private static Class pcPCSuperclass = RosettaNetSignalEater.class$Lcom$elronor$collaboration$rules$actions$Action != null ?
	            RosettaNetSignalEater.class$Lcom$elronor$collaboration$rules$actions$Action :
	            (class$Lcom$elronor$collaboration$rules$actions$Action = class$("com.elronor.collaboration.rules.actions.Action"));
	
	/**
	 * A flag indicating whether the JDO runtime has been initialized for
	 * this class
	 */
	protected transient boolean pcVersionInit;
	
	static {
        PCRegistry.register(RosettaNetSignalEater.class$Lcom$elronor$rosettanet$collaboration$rules$actions$RosettaNetSignalEater != null ?
                            RosettaNetSignalEater.class$Lcom$elronor$rosettanet$collaboration$rules$actions$RosettaNetSignalEater :
                            (class$Lcom$elronor$rosettanet$collaboration$rules$actions$RosettaNetSignalEater =
                            class$("com.elronor.rosettanet.collaboration.rules.actions.RosettaNetSignalEater")),
                            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                            "RosettaNetSignalEater", new RosettaNetSignalEater());
    }

    /**
     * Cached Class used in reflection, resolved through class$(String).
     */
    static Class class$Lcom$elronor$collaboration$rules$actions$Action;
    
    /**
     * Cached Class used in reflection, resolved through class$(String).
     */
    static Class class$Lcom$elronor$rosettanet$collaboration$rules$actions$RosettaNetSignalEater;
	
    
	/**
	 * get count for managed fields defined in self
	 */
	protected static int pcGetManagedFieldCount() {
		return 0 + com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount();
	}
	
	@Override
	public void pcReplaceField(int n) {
		if ((n-pcInheritedFieldCount)<0) {
			super.pcReplaceField(n);
			return;
		}
		switch (n) {
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcReplaceFields(int[] n) {
		for (int i = 0; i < n.length; i++) {
			pcReplaceField(n[i]);
		}
	}
	
	@Override
	public void pcProvideField(int n) {
		if ((n-pcInheritedFieldCount)<0) {
			super.pcProvideField(n);
			return;
		}		
		switch (n) {
			default:
				throw new IllegalArgumentException();
		}	
	}
	
	@Override
	public void pcProvideFields(int[] n) {
		for (int i = 0; i < n.length; i++) {
			pcProvideField(n[i]);
		}
	}
	
	/**
	 * Copy a field from another PersistenceCapable instance.
	 */
	protected void pcCopyField(RosettaNetSignalEater sourceObject, int field) {
		if ((field-pcInheritedFieldCount)<0) {
			super.pcCopyField(sourceObject,field);
			return;
		}		
		switch (field) {
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcCopyFields(Object sourceObject, int[] fields) {
		RosettaNetSignalEater source = (RosettaNetSignalEater) sourceObject;
		if (source.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(source, fields[i]);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		StateManager sm = (StateManager)in.readObject();
		pcReplaceStateManager(sm);
		
			this.jpaId = in.readLong();
		
			this.jpaVersion = in.readInt();
		
			this.updateTimestamp = in.readLong();
		
	}
		
	@Override
	protected void pcReadUnmanaged(ObjectInput in)
		throws IOException, ClassNotFoundException {
			super.pcReadUnmanaged(in);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		
			out.writeLong(this.jpaId);
		
			out.writeInt(this.jpaVersion);
		
			out.writeLong(this.updateTimestamp);
		
	}

		
	@Override
	protected void pcWriteUnmanaged(ObjectOutput out)
		throws IOException{
			super.pcWriteUnmanaged(out);
	}
	
//----------------------------------- end of JPA specific code -----------------------------------    
	
}
