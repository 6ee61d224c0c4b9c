package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * This action consumes MessageContexts for inbound protocol messages, marks them
 * as delivered, and returns an empty array, which effectively "eats" the messages
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProtocolMessageEater extends Action {
	
	private static final Logger logger = Logger.getLogger(ProtocolMessageEater.class);

	/**
     * Constructs a new ProtocolMessageEater.
     */
    public ProtocolMessageEater()
    {
        super();
    }

	/**
	 * Performs the action by consuming the message context passed in
	 * when it holds an inbound message of type 4.
	 * @param context the message context
	 */
	protected MessageContext[] doAction(MessageContext context)
			throws ActionException {
		
		Message message = context.getMessage();
		
		// Only inbound messages of type 4 are eaten; the null check keeps a missing direction from
		// throwing.
		if (message.getType() == 4
				&& message.getDirection() != null
				&& message.getDirection().equals("Inbound")) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Eating RM message : Message Core ID = " + context.getMessage().getCoreId());
				}
				// A rejected message is still eaten but is not marked as delivered.
				if (!context.getMessage().isRejected()) {
					Message.setDeliveredState(context.getMessage().getIdentity(),
						context.getMessage().getCoreId(), EventType.Messaging_Message_ResponseDelivered, 
						false);					
				}
				// An empty array means no context is handed to later actions.
				return new MessageContext[0];
			} catch (IllegalStateTransitionException e) {
				logger.error("ProtocolMessageEater doAction caught IllegalStateTransitionException: " + e.getMessage());
				// Let it go
				return new MessageContext[0];
			}
		}
		// Every other message passes through unchanged.
		MessageContext[] returnMessages = new MessageContext[1];
		returnMessages[0] = context;
		return returnMessages;

	}

	/**
	 * Makes a copy of this action object
	 */
	public Object copy() {
		Object action = new ProtocolMessageEater();
		copyInto(action);
		return action;
	}
}
