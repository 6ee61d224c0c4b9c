/*
 * Stores a persisted duplicate-check setting (a default on/off flag plus a set of party-id
 * exceptions) but no longer applies it: doAction only logs an error and passes the context through
 * unchanged. Copying goes through the boolean constructor for the flag, then copyInto gives the
 * copy its own exception set before the base class copies its share.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.rules.MessageContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.ElementDependent;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class DuplicateMessageCheckAction extends Action
{
	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.rules.actions.DuplicateMessageCheckAction");

	/**
	 * Default Duplicate Check on/off
	 */
	@Column(name="DefaultCheck")
	private boolean defaultCheck;
	
	/**
	 * PartyId exceptions to Default Duplicate Check
	 */
	@ElementCollection (targetClass = java.lang.String.class, fetch=FetchType.LAZY)
	@Column(name="PartyId")
	@CollectionTable(name="DuplicateActionPartyIds",
    		joinColumns=
    		@JoinColumn(name="DupeActionOID"))
    @ElementDependent(true)
	private Set exceptionParties;

	/**
	 * Leaves exceptionParties null; only the boolean constructor starts it as an empty set.
	 */
	public DuplicateMessageCheckAction()
	{
	}

	public DuplicateMessageCheckAction(
		boolean def)
	{
		this.exceptionParties = new HashSet();
		this.defaultCheck = def;
	}

	/**
	 * Neither defaultCheck nor the exceptions are consulted; the result is always a one-element
	 * array holding ctx itself.
	 */
	protected MessageContext[] doAction(MessageContext ctx)
		throws ActionException
	{
		logger.error("Old DuplicateMessageCheckAction is being called.  MessageDuplicateCheckAction should be used instead.");
		
		MessageContext[] allMsg = new MessageContext[1];
		allMsg[0] = ctx;

		return allMsg;
	}

	public boolean isDefaultCheck() { return this.defaultCheck; }
	/**
	 * Returns the live set, so callers that change it change this action.
	 */
	public Collection getExceptionPartyIdStrings()
		{ return this.exceptionParties; }


	/**
	 * Public method to allow for cloning an Action.
	 */
	public Object copy()
	{
		// The flag is passed here because copyInto does not copy defaultCheck.
		Object theCopy = new DuplicateMessageCheckAction( isDefaultCheck() );
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Helper method used by public copy() method to clone the object.
	 * Each class must override and call this method.
	 *
	 */
	public void copyInto(Object o)
	{
		if ( o == null ) { return; }
		// A fresh set keeps later edits to the copy's exceptions from reaching the original.
		Set copy = new HashSet( );
		copy.addAll( getExceptionPartyIdStrings() );
		( (DuplicateMessageCheckAction)o ).exceptionParties = copy;
		super.copyInto( o );		
	}
	
    
}
