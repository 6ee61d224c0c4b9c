package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MmdEmbeddedPayloadEater extends Action {

    private static final Logger logger = Logger.getLogger(MmdEmbeddedPayloadEater.class);
	
	public MmdEmbeddedPayloadEater() {}
	
	protected MessageContext[] doAction(MessageContext context) throws ActionException {
		if (logger.isDebugEnabled()) { logger.debug("MmdEmbeddedPayloadEater doAction examining Message "+context.getMessage().getCoreId()); }
		
		// All three tests must hold; a message failing any one passes through unchanged.
		if (isEmbeddedPayload(context) == true && isChildPayload(context) == true && isInbound(context) == true) {
			// an inbound child message carrying an embedded payload is dropped
			if (logger.isDebugEnabled()) { 
				logger.debug(
						"Eating 'MMD Embedded Payload Message' : Message Core ID = "
						+ context.getMessage().getCoreId());
			}
			// An empty array passes no context onward.
			return new MessageContext[0];
		}
		
		return new MessageContext[] { context };
	}
	
	private boolean isEmbeddedPayload(MessageContext context) {
		return StringUtil.isTrue(context.getMessage().getMetadata("MmdEmbedPayload"));
	}

	private boolean isChildPayload(MessageContext context) {
		// Any Child state value marks a child; only its absence does not.
		return (context.getMessage().getState("Child") != null);
	}

	/** @return boolean Whether the message's direction is Inbound */
	private boolean isInbound(MessageContext context) {
		String direction = context.getMessage().getDirection();
		// Case-sensitive and null-tolerant, so a missing direction counts as not inbound.
		return ("Inbound".equals(direction));
	}
	
	/**
	 * Make a copy of this object into another
	 * @return Object - The copy
	 */
	public Object copy()
	{
		Object dup = new MmdEmbeddedPayloadEater();
		copyInto(dup);
		return dup;
	}
	
	/**
	 * Make a copy of this object into another
	 * @param dest - An instance of the copy (assuming types match)
	 */
	public void copyInto(Object dest)
	{
		// No fields are declared here, so Action.copyInto does all the copying.
		super.copyInto(dest);
	}
	
}
