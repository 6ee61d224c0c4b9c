package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.rules.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains helper functions
 * that applied to multiple Actions. 
 */
public class ActionTreeHelper {
	
	/** SLF4J logger. */
	private static final Logger LOG = LoggerFactory
			.getLogger(ActionTreeHelper.class);
	
	/** Private constructor to prevent instantiation. */
	private ActionTreeHelper() {}
	
	/**
	 * Determines if the message should be processed by the B2BiConnector.
	 * @param ctx The message context to check.
	 * @return true if the message should be processed by the B2BiConnector.
	 */
	public static boolean isDestinedForB2BiConnector(MessageContext ctx) {
		// ctx and its message are dereferenced without checks. A null for either throws
		// NullPointerException.
		Message message = ctx.getMessage();
		Party sender = message.getSenderParty();
		Party receiver = message.getReceiverParty();
		
		// If running in B2Bi...
		if (MessageHelper.isB2Bi()) {
			// Determine if the message should be processed by
			// the B2BiConnector.
			boolean useNormalInterchangeProcessing = MessageHelper.useNormalInterchangeProcessing(message);
			
			// If the message will not have interchange
			// processing applied to it, then it should
			// be sent to the B2BiConnector and a debug
			// message logged indicating this
			if (!useNormalInterchangeProcessing) {
				// The parties only guard the log line. The result is true even when a party is
				// missing.
				if (null != sender && null != receiver) {
					LOG.debug("This message is destined for the B2BiConnector."
							+ "  Let this through from " + sender.getPartyName() + 
							" to " + receiver.getPartyName());
				}
				return true;
			}
		}
		
		// Else, the message goes through normal interchange processing
		LOG.debug("This message is destined for normal interchange processing");
		// Outside B2Bi this is always false.
		return false;
	}
	
	/**
	 * A utility function that checks the sender and receiver routing ids
	 * carried within the message and assigns them the default
	 * routing ids for the parties. If a routing id is already
	 * set it will be used and no modifications
	 * will be made.
	 * 
	 * @param message message object.
	 */
	public static void setGuaranteeRoutingIds(Message message) {
		// A null message is only logged. No routing id is set.
		if (message == null) {
			LOG.warn("Message is null. Routing Ids may not have been set properly.");
			return;
		}
		
		// An id that is present but blank counts as unset and is replaced by the party's default.
		if (message.getSenderRoutingId() == null || StringUtils.isBlank(message.getSenderRoutingId().getId())) {
			//Retrieve the sender party from the message.
			Party participant = message.getSenderParty();
			
			// Without a sender party the routing id stays as it was, possibly null.
			if (participant != null) {
				//set the sender's default routing id.
				message.setSenderRoutingId(participant.getDefaultRoutingId());
			}
		}
		
		if (message.getReceiverRoutingId() == null || StringUtils.isBlank(message.getReceiverRoutingId().getId())) {
			//Retrieve the receiver party from the message.
			Party participant = message.getReceiverParty();
			
			if (participant != null) {
				//set the receiver's default routing id.
				message.setReceiverRoutingId(participant.getDefaultRoutingId());
			}
		}
	}
}
