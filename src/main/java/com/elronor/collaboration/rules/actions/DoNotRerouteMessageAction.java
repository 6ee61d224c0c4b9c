package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class DoNotRerouteMessageAction extends Action
{
	/**
	 * Public method to allow for cloning an Action.
	 */
	public Object copy()
	{
		Object theCopy = new DoNotRerouteMessageAction();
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
		super.copyInto( o );
	}

	/**
	 * Always returns a one-element array holding the same context, so the message is never split
	 * or dropped; it is only flagged "DoNotReroute" = "true".
	 */
	protected MessageContext[] doAction(MessageContext ctx)
		throws ActionException
	{
		MessageContext[] allMsg = new MessageContext[1];
		allMsg[0] = ctx;
		Message msg = ctx.getMessage();
		msg.setMetadata("DoNotReroute", "true");
		
		return allMsg;
	}
}
