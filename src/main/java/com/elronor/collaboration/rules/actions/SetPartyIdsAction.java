package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;

import org.apache.log4j.Logger;

/**
 * Action for setting the sender and receiver party ids in the message.
 */
@javax.persistence.Entity()
@javax.persistence.Inheritance(strategy = javax.persistence.InheritanceType.SINGLE_TABLE)
public class SetPartyIdsAction extends Action {

	private static final Logger logger = Logger.getLogger(SetPartyIdsAction.class);

	/**
	 * Called when an action should take place on the MessageContext object. 
	 * 
	 * @param  ctx  the context for this action.
	 * @return Array of MessageContexts to route and execute action.
	 * @throws ActionException
	 */
	protected MessageContext[] doAction(MessageContext ctx) throws ActionException {
		// The context is not null-checked, so a null context or message fails here.
		Message msg = ctx.getMessage();
		
		setSender(msg);
		setReceiver(msg);
		
		// return this context in the array to continue routing
		return new MessageContext[] { ctx };
	}
	
	/**
	 * Set the sender party id in the message.
	 * @param msg Message instance to update
	 */
	private void setSender(Message msg) {
		// A party already on the message is kept; a lookup happens only when none is set.
		Party msgSender = msg.getSenderParty();
		if (msgSender != null)
			return;
		
		try {
			// A missing party or a lookup error is only logged at debug, and routing continues
			// without the id.
			msgSender = PartyManagerFactory.getPartyManager().getPartyByRoutingId(msg.getSenderRoutingId());
			if (null != msgSender) {
				msg.setSenderPartyId(msgSender.getId());
				return;
			} 
		} catch (PartyManagerException e) {
			logger.debug("Unexpected exception while setting sender party id", e);
		}

		logger.debug("Unable to set sender party id for routing id \""+msg.getSenderRoutingId()+'"');
	}
	
	/**
	 * Set the receiver party id in the message.
	 * @param msg Message instance to update
	 */
	private void setReceiver(Message msg) {
		// Despite its name, this variable holds the receiver party.
		Party msgSender = msg.getReceiverParty();
		if (msgSender != null)
			return;
	
		try {
			msgSender = PartyManagerFactory.getPartyManager().getPartyByRoutingId(msg.getReceiverRoutingId());
			if (null != msgSender) {
				msg.setReceiverPartyId(msgSender.getId());
				return;
			} 
		} catch (PartyManagerException e) {
			logger.debug("Unexpected exception while setting receiver party id", e);
		}
		
		logger.debug("Unable to set receiver party id for routing id \""+msg.getReceiverRoutingId()+'"');
	}

	@Override
	public Object copy() {
		Object theCopy = new SetPartyIdsAction();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination) {
		super.copyInto(destination);
	}

}
