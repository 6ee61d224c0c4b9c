/*
 * Clears a message's content MIME type when the message's current business protocol appears in the
 * actionTree.clearContentTypeProtocolsList system property; for valid input it returns the same
 * context either way. doAction validates the context and passes through receipts, messages without
 * content and messages with neither MIME type nor protocol. For the rest, it reads the property
 * and hands it, with the protocol, to isListedProtocol for a token match. The other members meet
 * OpenJPA's PersistenceCapable and Externalizable contracts for a class with no persistent fields,
 * delegating field handling to Action.
 */
package com.elronor.collaboration.rules.actions;

import java.io.Externalizable;

import org.apache.openjpa.enhance.PersistenceCapable;

@javax.persistence.Entity
@javax.persistence.Inheritance(
  strategy = javax.persistence.InheritanceType.SINGLE_TABLE
)
public class ClearContentMimeTypeAction extends Action implements PersistenceCapable, Externalizable {

	/******************************* Logger ************************************/
	private static final org.apache.log4j.Logger logger =
		org.apache.log4j.Logger.getLogger( ClearContentMimeTypeAction.class.getName() );


	/**
	 * Given a message context, sets the content mime type of the message to null.
	 * 
	 * The property list actionTree.clearContentTypeProtocolsList 
	 * will be looked up and if it is null or empty, 
	 * nothing will be cleared.
	 * If it is not empty, then 
	 * this action will only get performed for business protocols listed in the property list.
	 * 
	 */
	protected com.elronor.collaboration.rules.MessageContext[] 
	doAction( com.elronor.collaboration.rules.MessageContext mc )
	throws com.elronor.collaboration.rules.actions.ActionException
	{
		/********* Validate the input **********************************/
		if ( mc == null )
			throw new IllegalArgumentException( "MessageContext cannot be null!" );

		// Both input checks throw IllegalArgumentException rather than the declared
		// ActionException.
		if ( mc.getMessage() == null )
			throw new IllegalArgumentException( "Message object within the MessageContext parameter cannot be null!" );

		com.elronor.collaboration.Message message = mc.getMessage();

		// When the MIME type and protocol are both null there is nothing to clear and no protocol
		// to match, so the context is returned as is.
		if ( message.isReceipt() ||
			!message.hasContent() ||
			(message.getContentMimeType() == null && 
				message.getCurrentBusinessProtocol() == null) )
			return new com.elronor.collaboration.rules.MessageContext[] { mc };

		// The property is looked up on every invocation rather than held in a field.
		String clearContentListValue = com.elronor.common.system.SystemProperties
		.getValueAsString("actionTree.clearContentTypeProtocolsList");
		
		if(clearContentListValue != null && !clearContentListValue.isEmpty())
		{
			// This is a case-insensitive match against each entry of the property text, entries
			// being separated by commas, semicolons or blanks. For example, list "as2,ebxml" with
			// protocol "AS2" matches the entry "as2", so the type is cleared.
			if(message.getCurrentBusinessProtocol() != null && isListedProtocol
			(clearContentListValue, message.getCurrentBusinessProtocol()))
			{
				if (logger.isDebugEnabled()){
					logger.debug("Content type cleared for message with CoreId " + message.getCoreId()
							+ " sent using business protocol " + message.getCurrentBusinessProtocol() +
							". The value of system property actionTree.clearContentTypeProtocolsList is: "
							+ clearContentListValue);
				}
				
				// The same context is returned below whether or not this line runs, so the caller
				// cannot tell from the result that the type was cleared.
				message.setContentMimeType( null );
			}
		}
		
		return new com.elronor.collaboration.rules.MessageContext[] { mc };
	}

	/**
	 * The list is split on runs of commas, semicolons and whitespace, and each token is compared,
	 * ignoring case, with the trimmed protocol. Example: "ebxml; as1  as2" gives ebxml, as1 and
	 * as2, so protocol " AS1 " matches. A list beginning with a separator yields an empty first
	 * token, which equals only a protocol that trims to empty.
	 */
	private static boolean isListedProtocol(String listValue, String protocol)
	{
		for (String entry : listValue.split("[,;\\s]+")) {
			if (entry.equalsIgnoreCase(protocol.trim())) {
				return true;
			}
		}
		// Returning false here leaves the MIME type untouched in doAction.
		return false;
	}

	@Override
	public Object copy() {
		// The class holds no state of its own, so a copy is a fresh instance filled by Action's
		// copyInto.
		Object theCopy = new ClearContentMimeTypeAction();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination)
	{
		// A null destination is ignored instead of being passed on to Action.copyInto.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
	}

	/**
	 * The pc* field methods subtract this inherited count to tell Action's field numbers from this
	 * class's.
	 */
	private static int pcInheritedFieldCount = com.elronor.collaboration.rules.actions.Action.
			pcGetManagedFieldCount();
	private static String[] pcFieldNames = new String[0];
	private static Class[] pcFieldTypes = new Class[0];
	private static byte[] pcFieldFlags = new byte[0];
	/**
	 * actionClass is still null during this initializer, so it is set to Action's Class, and with
	 * no initializer of its own it keeps that value.
	 */
	private static Class pcPCSuperclass = ClearContentMimeTypeAction.actionClass != null?ClearContentMimeTypeAction.actionClass: (actionClass =
			 (classForName("com.elronor.collaboration.rules.actions.Action")));
	protected transient boolean pcVersionInit;
	static Class actionClass;
	static Class clearContentMimeTypeActionClass;
	
	/**
	 * ClassNotFoundException is rethrown as NoClassDefFoundError so static initializers can call
	 * this method.
	 */
	static Class classForName(String name)
	{
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        } 
	}

	protected static int pcGetManagedFieldCount()
	{
		return 0 + com.elronor.collaboration.rules.actions.Action
			.pcGetManagedFieldCount();
	}
	
	static {
		// On class load, the class is registered with PCRegistry with no fields of its own, Action
		// as the persistent superclass and a prototype instance.
		org.apache.openjpa.enhance.PCRegistry.register(
			clearContentMimeTypeActionClass != null
			? clearContentMimeTypeActionClass
			: (clearContentMimeTypeActionClass = (classForName("com.elronor.collaboration.rules.actions.ClearContentMimeTypeAction")))
			, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
				"ClearContentMimeTypeAction",
			new ClearContentMimeTypeAction()
		);
	}
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	protected void pcClearFields() {
		super.pcClearFields();
	}
	
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
		org.apache.openjpa.enhance.StateManager sm, 
		Object oid, boolean clear)
	{
		ClearContentMimeTypeAction newInstance = new ClearContentMimeTypeAction();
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
		ClearContentMimeTypeAction newInstance = new ClearContentMimeTypeAction();
		if (clear) {
			newInstance.pcClearFields();
		}
		
		newInstance.pcStateManager = sm;

		return newInstance;
	}

	public void pcReplaceField(int mgdFieldNumber)
	{
		// Any number at or above the inherited count throws, because this class has no cases to
		// handle it.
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
		for (int i = 0; i < mgdFields.length; i++) {
			this.pcReplaceField(mgdFields[i]);
		}
	}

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
	
	protected void pcCopyField(ClearContentMimeTypeAction other, int mgdFieldNumber)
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
		ClearContentMimeTypeAction objRef = (ClearContentMimeTypeAction) fromObj;
		// Copying is allowed only between instances that share the same non-null state manager.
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
		// The read order must match writeExternal without a state manager: unmanaged data, two
		// objects, then a long, an int and a long.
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
			// A true result ends the write here; otherwise the inherited id, version and timestamp
			// follow.
			boolean fetchedOut = pcStateManager.writeDetached(oo);
			if (fetchedOut) {
				return;
			}
		} 
		else 
		{
			// The detached state and a null second object fill the two object slots read back in
			// readExternal.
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
