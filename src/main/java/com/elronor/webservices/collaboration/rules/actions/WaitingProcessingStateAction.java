package com.elronor.webservices.collaboration.rules.actions;

import com.elronor.collaboration.ChildPullWaitProcessingState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PullWaitProcessingState;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class WaitingProcessingStateAction 
		extends Action {

	private static final Logger logger = Logger.getLogger(WaitingProcessingStateAction.class.getName());
	
	
	/**
	 * Receipts and signals come back unchanged as the single next context. Any other message moves
	 * to a pull-wait state, gets its restart node recorded, and yields no next contexts.
	 */
	@Override
	protected MessageContext[] doAction(MessageContext context) throws ActionException {
		// Stays empty on the transition path, so a moved message returns no next context.
		MessageContext[] nextContexts = new MessageContext[0];
		
		Message message = context.getMessage();
		
		if ( shouldIgnoreMessage(message) ) {
			
			// The guard skips building the log string when debug is off.
			if ( logger.isDebugEnabled() ) {
				logger.debug("Not transitioning message: " + message.getCoreId() + " to waiting for pull processing state even if the " +
									"message.WaitForPull attribute is set.");
			}
			
			// Return the same context which has been passed in.
			nextContexts = new MessageContext[] { context };
		} else {
			
			if ( logger.isDebugEnabled() ) {
				logger.debug("Transitioning message: " + message.getCoreId() + " to waiting for pull processing state");
			}
			
			//Transition the message to the waiting for pull processing state
	        message.transitionState(
	                message.isChild() ? new ChildPullWaitProcessingState() : new PullWaitProcessingState());
	        
	        // Record the node from which the action tree is restarted for this message.
	        message.setMetadata("ExecuteActionTreeRestartNode", "CheckWaitProcessing");
		}
		
		return nextContexts;
	}

	/**
	 * Creates a copy of this action.
	 * 
	 */
	@Override
	public Object copy() {		
		WaitingProcessingStateAction action = new WaitingProcessingStateAction();
		// This class adds no fields, so the inherited copy fills the new instance completely.
		copyInto(action);
		return action;
	}

	/**
	 * Copies this action into the supplied action.
	 * 
	 * @param action
	 *            The action to hold the values of this action
	 */
	@Override
	public void copyInto(Object action) {
		// A null target is ignored rather than passed on to the superclass.
		if (action == null) {
			return;
		}

		 super.copyInto(action);
	}
	
	/**
	 * Receipts and signals are never moved to the waiting for pull processing state.
	 */
	private boolean shouldIgnoreMessage(Message message) {
		
		// Ignore receipts
		if ( message.isReceipt() ) {
			return true;
		}
		
		// Ignore signals
		if ( message.getMetadata("ebXML.SignalType") != null ) {
			// Any non-null signal type counts, whatever its value.
			return true;
		}
		
		return false;
	}
}
