/*
 * Decides whether a message carrying a "Child" state stops at this action. A message that stops is
 * set to the actioned state and dropped by returning an empty context array; any other message
 * passes through unchanged. Three private predicates read the message's state, its edisplitter
 * metadata and its current business protocol, and doAction combines them so that EDI splitter
 * children and messages with a non-RAW protocol are passed on. The rest of the class meets
 * OpenJPA's PersistenceCapable and Externalizable contracts with no persistent fields of its own,
 * delegating field access to Action and serializing the inherited id, version and timestamp.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;

import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * An Action that consumes a Message with a 'Child' MessageState, unless the
 * Message is an EDI splitter child or its business protocol marks it as inbound.
 */
@javax.persistence.Entity
@javax.persistence.Inheritance(strategy = javax.persistence.InheritanceType.SINGLE_TABLE)
public class ChildPayloadEater extends Action implements PersistenceCapable, Externalizable {
	private static final org.apache.log4j.Logger logger =
	    org.apache.log4j.Logger.getLogger( ChildPayloadEater.class.getName() );

	/**
	 * Eats "Child Payload Messages": marks them as actioned and returns no
	 * MessageContext, so they are not delivered further by this path.
	 */	
	protected MessageContext[] doAction(MessageContext mc) throws ActionException {

		if(logger.isDebugEnabled()){
			logger.debug("ChildPayloadEater doAction examining Message "
				+ mc.getMessage().getCoreId());
		}

		// Both of these predicates run for every message, while isInbound runs only when the
		// condition below gets past them.
		boolean isChildMsg = isChildPayload(mc);
		boolean isEDISplitChild = isEdiSplitterChild(mc);
		// Worked cases: a Child state with no edisplitter metadata and a null or RAW protocol is
		// eaten. The same message with edisplitter "child" is passed on, and with protocol "AS2"
		// it counts as inbound and is passed on. Without a Child state, a message is always passed
		// on.
		if (!isEDISplitChild && isChildMsg && !isInbound(mc))
		{
			// The child payload is consumed here instead of being routed further.
			mc.getMessage().setActionedState();
			
			if (logger.isDebugEnabled())
			{
				logger.debug("Eating \'Child Payload Message\' : Message Core ID = "
						+ mc.getMessage().getCoreId());
			}			
			
			/*
			 * Return an empty array, to signify that this Message will not get delivered further.
			 */
			return new MessageContext[0];
		}
				
		// Any message that is not eaten goes on as a one-element array holding the same context.
		return new MessageContext[] { mc };
	}
	


    /**
     * Checks whether the metadata "edisplitter" is set to "child".
     */
    private boolean isEdiSplitterChild(MessageContext mc) 
    {
    	// The literal comes first so that missing metadata (null) gives false instead of a
    	// NullPointerException; the match is case-sensitive, so "Child" does not count.
    	return "child".equals(mc.getMessage().getMetadata("edisplitter"));
    }


    private boolean isChildPayload(MessageContext mc) 
    {
        // Only presence matters: any non-null value stored under the state name "Child" makes the
        // message a child payload.
        return (mc.getMessage().getState("Child")) != null;
    }

    /**
     * Treats the message as inbound when its current business protocol
     * is set and is not RAW.
     */
    private boolean isInbound(MessageContext mc) 
    {
    	// A null, empty or whitespace-only protocol counts as not inbound, and the RAW test is an
    	// exact, case-sensitive equals, so "raw" counts as inbound.
    	String businessProtocol = mc.getMessage().getCurrentBusinessProtocol();
    	return (!StringUtil.isNullEmptyOrBlank(businessProtocol)) && 
    		!(mc.getMessage().getCurrentBusinessProtocol().equals("RAW")) ;
    }


    @Override
    public Object copy() {
        // The class holds no state of its own, so a copy is a fresh instance filled by Action's
        // copyInto.
        Object theCopy = new ChildPayloadEater();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination)
    {
        // There is no null check here: a null destination goes straight to Action.copyInto, which
        // decides what happens.
        super.copyInto(destination);
    }

    // --------------------------------------------------------------------------------
    // BEGIN PersistenceCapableEnhanceables 
    // --------------------------------------------------------------------------------

    private static int pcInheritedFieldCount = com.elronor.collaboration.rules.actions.Action.
            pcGetManagedFieldCount();
    /**
     * The metadata arrays are empty because this class declares no persistent fields, and that is
     * what the static block registers.
     */
    private static String[] pcFieldNames = new String[0];
    private static Class[] pcFieldTypes = new Class[0];
    private static byte[] pcFieldFlags = new byte[0];
    /**
     * Static fields initialize in textual order, so actionClass is still null here and is set to
     * Action's Class; lacking an initializer, it keeps that value.
     */
    private static Class pcPCSuperclass = ChildPayloadEater.actionClass != null?ChildPayloadEater.actionClass: (actionClass =
             (classForName("com.elronor.collaboration.rules.actions.Action")));
    protected transient boolean pcVersionInit;
    static Class actionClass;
    static Class childPayloadEaterClass;

    /**
     * The checked ClassNotFoundException becomes NoClassDefFoundError, so static initializers can
     * call this method without a try block.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        } 
    }

    /**
     * Zero is added to Action's count because this class manages no fields.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 0 + com.elronor.collaboration.rules.actions.Action
            .pcGetManagedFieldCount();
    }
	
    static {
        // On class load, the class is registered with PCRegistry, passing the empty metadata,
        // Action as the persistent superclass, the type alias and a prototype instance.
        org.apache.openjpa.enhance.PCRegistry.register(
            childPayloadEaterClass != null
            ? childPayloadEaterClass
            : (childPayloadEaterClass = (classForName("com.elronor.collaboration.rules.actions.ChildPayloadEater")))
            , pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
                "ChildPayloadEater",
            new ChildPayloadEater()
        );
    }
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    protected void pcClearFields() {
        super.pcClearFields();
    }
	
    /**
     * Fields are cleared, if asked, before the state manager is attached; key fields are then
     * copied from the object id.
     */
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
            org.apache.openjpa.enhance.StateManager sm, 
            Object oid, boolean clear)
    {
        ChildPayloadEater newInstance = new ChildPayloadEater();
        if (clear) {
            newInstance.pcClearFields();
        }
        
        newInstance.pcStateManager = sm;
        newInstance.pcCopyKeyFieldsFromObjectId(oid);

        return newInstance;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
            org.apache.openjpa.enhance.StateManager sm, boolean clear)
    {
        ChildPayloadEater newInstance = new ChildPayloadEater();
        if (clear) {
            newInstance.pcClearFields();
        }
        
        newInstance.pcStateManager = sm;

        return newInstance;
    }

    public void pcReplaceField(int mgdFieldNumber)
    {
        // Worked example: if Action manages 3 fields, field 1 gives superCount -2 and goes to
        // Action, while field 4 gives 1 and throws IllegalArgumentException.
        int superCount = mgdFieldNumber - this.pcInheritedFieldCount;
        
        if (superCount < 0) {
            super.pcReplaceField(mgdFieldNumber);
            return;
        }
        switch (superCount)
        {
        default:
            throw new IllegalArgumentException();
        }
        
    }

    /**
     * Fields are replaced in array order, so an out-of-range number throws after the earlier
     * entries were already replaced.
     */
    public void pcReplaceFields(int[] mgdFields)
    {
        for (int i = 0; i < mgdFields.length; i++) {
            this.pcReplaceField(mgdFields[i]);
        }
    }

    /**
     * Numbers below the inherited count go to Action, and any other number is rejected.
     */
    public void pcProvideField(int mgdFieldNumber)
    {
        int superCount = mgdFieldNumber - this.pcInheritedFieldCount;
        
        if (superCount < 0) {
            super.pcProvideField(mgdFieldNumber);
            return;
        }
        switch (superCount)
        {
        default:
            throw new IllegalArgumentException();
        }
        
    }

    public void pcProvideFields(int[] mgdFields)
    {
        for (int i = 0; i < mgdFields.length; i++) {
            this.pcProvideField(mgdFields[i]);
        }
    }
	
    protected void pcCopyField(ChildPayloadEater other, int mgdFieldNumber)
    {
        int superCount = mgdFieldNumber - this.pcInheritedFieldCount;
        if (superCount < 0) {
            super.pcCopyField(other, mgdFieldNumber);
            return;
        }
        
        switch (superCount)
        {
        default:
            throw new IllegalArgumentException();
        }
        
    }

    public void pcCopyFields(Object fromObj, int[] mgdFields) 
    {
        // The source must be a ChildPayloadEater sharing this instance's state manager, and that
        // manager must be non-null.
        ChildPayloadEater objRef = (ChildPayloadEater) fromObj;
        if (objRef.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        
        for (int i = 0; i < mgdFields.length; i++) {
            this.pcCopyField(objRef, mgdFields[i]);
        }
        
    }

    public void readExternal(java.io.ObjectInput oi) throws java.io.IOException, 
        java.lang.ClassNotFoundException 
    {
        // The read order mirrors writeExternal without a state manager: unmanaged data, detached
        // state, state manager, then a long id, an int version and a long timestamp.
        pcReadUnmanaged(oi);
        pcSetDetachedState(oi.readObject());
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) oi.readObject());
        jpaId = oi.readLong();
        jpaVersion = oi.readInt();
        updateTimestamp = oi.readLong();
    }
	
    protected void pcReadUnmanaged(java.io.ObjectInput oi) throws java.io.IOException,
        java.lang.ClassNotFoundException 
    {
        super.pcReadUnmanaged(oi);
    }

    public void writeExternal(java.io.ObjectOutput oo) throws java.io.IOException 
    {
        pcWriteUnmanaged(oo);
java.lang.Object detachedSnapshot = null;
        
        if (this.pcStateManager != null)
        {		
            // When writeDetached returns true nothing more is written; otherwise the inherited id,
            // version and timestamp follow.
            boolean fetchedOut = pcStateManager.writeDetached(oo);
            if (fetchedOut) {
                return;
            }
        } 
        else 
        {
            // The detached state and a null second object fill the two object slots that
            // readExternal expects.
            oo.writeObject(pcGetDetachedState());
            oo.writeObject(detachedSnapshot);
        }

        oo.writeLong(jpaId);
        oo.writeInt(jpaVersion);
        oo.writeLong(updateTimestamp);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput oo) throws java.io.IOException 
    {
        super.pcWriteUnmanaged(oo);
    }
	
    // --------------------------------------------------------------------------------
    // END PersistenceCapableEnhanceables 
    // --------------------------------------------------------------------------------

    
}
