/*
 * Checks that a message's sender and receiver share a community and records a rejection on the
 * message when they do not. doAction first lets some messages through unchecked: those bound for
 * the B2Bi connector, those missing a party, and those where both parties have the same id. After
 * that, a local party's own authorization decides, or, when neither party is local, the two
 * parties' authorization party id lists are intersected. The remaining members meet OpenJPA's
 * PersistenceCapable and Externalizable contracts for a class with no persistent fields of its
 * own, so they hand field work to Action by field number and serialize the inherited id, version
 * and timestamp.
 */
package com.elronor.collaboration.rules.actions;

import java.io.Externalizable;

import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Rejects a message whose sender and receiver are not part of the same community.
 */

@javax.persistence.Entity
@javax.persistence.Inheritance(
	strategy = javax.persistence.InheritanceType.SINGLE_TABLE
)
public class BlockWatchAction extends Action implements PersistenceCapable, Externalizable
{
    private static final org.apache.log4j.Logger logger = 
            org.apache.log4j.Logger.getLogger(BlockWatchAction.class);
    
	/**
	 * Every path that does not throw returns a one-element array holding the unchanged context, so
	 * a failed check shows up only through message.reject. The only exception raised here is
	 * ActionException, when neither party is local and neither is sponsored.
	 */
	protected com.elronor.collaboration.rules.MessageContext[] doAction (
		final com.elronor.collaboration.rules.MessageContext context
	) throws com.elronor.collaboration.rules.actions.ActionException 
	{
	    // Messages bound for the B2Bi connector pass through unchecked
        if(ActionTreeHelper.isDestinedForB2BiConnector(context)) {
            return new com.elronor.collaboration.rules.MessageContext[]{ context };
        }

		final com.elronor.collaboration.Message message = context.getMessage();

		final com.elronor.collaboration.Party sender = message.getSenderParty();
		final com.elronor.collaboration.Party receiver = message.getReceiverParty();
		
		// Don't do anything if there is no sender or receiver specified
		if(sender == null || receiver == null)
        {
            // The guard keeps the debug string from being built when debug logging is off.
            if(logger.isDebugEnabled())
            {
                logger.debug("Not imposing community/partner relationship. " + 
                        "Sender or receiver is not set. " + message.getCoreId());
            }
	        return new com.elronor.collaboration.rules.MessageContext[]{ context };
        }


		// A message sent from a party to itself needs no community check
		if(sender.getId().equals(receiver.getId()))
		{

			if(logger.isDebugEnabled())
			{
				logger.debug("Not imposing community/partner relationship. " +
						"Sender is the same as the receiver. " + message.getCoreId());
			}
			return new com.elronor.collaboration.rules.MessageContext[]{ context };
		}

        // The sender is tested first, so when both parties are local only the sender's
        // authorization of the receiver is consulted.
        if (sender.isLocal()) 
		{
			// If a party reports isLocal() but is not a LocalParty, this cast throws
			// ClassCastException out of doAction.
			if (!((com.elronor.collaboration.LocalParty) sender).isAuthorized(receiver)) 
			{
				// The reason text names the receiver as the outsider, e.g. "B is not part of the A
				// community." for sender A and receiver B.
				message.reject(
						com.elronor.events2.event.EventType
								.Messaging_Message_InvalidPartner,
									new com.elronor.events2.event.ExtendedEventContent(
											"RejectedReason",
											receiver.getPartyName()
													+ " is not part of the "
													+ sender.getPartyName()
													+ " community."));
			}
		} 
        else if (receiver.isLocal()) 
		{
        	// Here the local receiver decides, and the reason text swaps roles so that the sender
        	// is named as the outsider.
        	if (!((com.elronor.collaboration.LocalParty) receiver).isAuthorized(sender)) 
			{
				message.reject(
						com.elronor.events2.event.EventType
								.Messaging_Message_InvalidPartner,
								new com.elronor.events2.event.ExtendedEventContent(
								"RejectedReason",
									sender.getPartyName() 
											+ " is not part of the " 
											+ receiver.getPartyName() 
											+ " community."));
			}
        } 
		else 
		{// neither party is local
			// at least one side has to be sponsored for this check to apply
			if (!sender.isSponsored() && !receiver.isSponsored()) {
				// This case throws instead of rejecting, so it reaches the caller of doAction
				// rather than being recorded on the message.
				throw new ActionException(
						"Either the sender or receiver must be a Community "
								+ message.getCoreId());
			}
			
			// get the authorized party ids from one side
			java.util.List<String> authParties = new java.util.ArrayList<String>();
			// The sender's ids go into a new local list so that retainAll below shrinks only that
			// list and never the collection the sender returned.
			authParties.addAll(sender.getAuthorizationPartyIds());
			
			// then retain only the matches 
			authParties.retainAll(receiver.getAuthorizationPartyIds()); 
			
			// if they are not part of the same community, this check fails
			if (authParties.size() == 0) 
			{
				// Worked example: sender ids [A, B] and receiver ids [B, C] leave [B], size 1, so
				// there is no rejection; receiver ids [C] leave an empty list, so the message is
				// rejected. Only emptiness matters, so duplicates kept from the sender's list
				// change nothing.
				message.reject(
						com.elronor.events2.event.EventType
								.Messaging_Message_InvalidPartner,
								new com.elronor.events2.event.ExtendedEventContent(
									"RejectedReason",
										receiver.getPartyName()
												+ " and " 
												+ sender.getPartyName()
												+ " are not part of the same community."));
			}
			
		}

        // This line is also reached after a rejection, so the context returned is the same one
        // whose message reject was called on.
        return new com.elronor.collaboration.rules.MessageContext[]{ context };
	}

	@Override
	public Object copy() {
		// The class holds no state of its own, so a copy is a fresh instance filled by Action's
		// copyInto.
		Object theCopy = new BlockWatchAction();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination)
	{
		// A null destination is ignored here instead of being passed on to Action.copyInto.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
	}

	/**
	 * This is the number of managed fields Action declares; the pc* field methods subtract it to
	 * tell Action's field numbers from this class's.
	 */
	private static int pcInheritedFieldCount = com.elronor.collaboration.rules.actions.Action.
			pcGetManagedFieldCount();
	/**
	 * The metadata arrays are empty because this class declares no persistent fields, and that is
	 * what the static block tells PCRegistry.
	 */
	private static String[] pcFieldNames = new String[0];
	private static Class[] pcFieldTypes = new Class[0];
	private static byte[] pcFieldFlags = new byte[0];
	/**
	 * Static fields initialize in textual order, so actionClass is still null here and receives
	 * Action's Class. Because actionClass has no initializer, this assignment is not undone when
	 * its declaration is reached.
	 */
	private static Class pcPCSuperclass = BlockWatchAction.actionClass != null?BlockWatchAction.actionClass: (actionClass =
			 (classForName("com.elronor.collaboration.rules.actions.Action")));
	protected transient boolean pcVersionInit;
	static Class actionClass;
	static Class blockWatchActionClass;
	
	/**
	 * The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError, which lets
	 * static initializers call this method.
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
		// On class load, the class is registered with OpenJPA's PCRegistry, passing the empty
		// field metadata, Action as the persistent superclass, the type alias and a prototype
		// instance.
		org.apache.openjpa.enhance.PCRegistry.register(
			blockWatchActionClass != null
			? blockWatchActionClass
			: (blockWatchActionClass = (classForName("com.elronor.collaboration.rules.actions.BlockWatchAction")))
			, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
				"BlockWatchAction",
			new BlockWatchAction()
		);
	}
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	protected void pcClearFields() {
		super.pcClearFields();
	}
	
	/**
	 * Fields are cleared, if asked, before the state manager is attached; the key fields are then
	 * filled from the object id.
	 */
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
		org.apache.openjpa.enhance.StateManager sm, 
		Object oid, boolean clear)
	{
		BlockWatchAction newInstance = new BlockWatchAction();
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
		BlockWatchAction newInstance = new BlockWatchAction();
		if (clear) {
			newInstance.pcClearFields();
		}
		
		newInstance.pcStateManager = sm;

		return newInstance;
	}

	public void pcReplaceField(int mgdFieldNumber)
	{
		// Worked example: if Action manages 5 fields, field 3 gives superCount -2 and is handled
		// by Action, while field 5 gives 0 and, with no cases here, throws
		// IllegalArgumentException.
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

	public void pcReplaceFields(int[] mgdFields)
	{
		// Fields are replaced in array order, so a number out of range throws after the earlier
		// fields have already been replaced.
		for (int i = 0; i < mgdFields.length; i++) {
			this.pcReplaceField(mgdFields[i]);
		}
	}

	public void pcProvideField(int mgdFieldNumber)
	{
		// The same split as pcReplaceField applies: numbers below the inherited count go to
		// Action, and any other number is rejected.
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
	
	protected void pcCopyField(BlockWatchAction other, int mgdFieldNumber)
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
		// The cast throws ClassCastException for a source that is not a BlockWatchAction, and
		// copying is allowed only between instances sharing the same non-null state manager.
		BlockWatchAction objRef = (BlockWatchAction) fromObj;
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
		// The read order must match what writeExternal writes when no state manager is attached:
		// unmanaged data, detached state, a second object cast to StateManager, then id (long),
		// version (int) and timestamp (long).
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
			// When writeDetached returns true the method stops here; otherwise the three inherited
			// values follow.
			boolean fetchedOut = pcStateManager.writeDetached(oo);
			if (fetchedOut) {
				return;
			}
		} 
		else 
		{
			// Without a state manager, the detached state and a null second object fill the two
			// object slots that readExternal reads before the numbers.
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
}
