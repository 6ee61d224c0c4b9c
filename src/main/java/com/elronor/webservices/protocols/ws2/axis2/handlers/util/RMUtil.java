package com.elronor.webservices.protocols.ws2.axis2.handlers.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import org.apache.axiom.om.util.UUIDGenerator;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

/**
 * Contains several utility methods used by WSRM processing.
 * 
 */
public class RMUtil {
    
    private static Logger logger = Logger.getLogger(RMUtil.class);
    
    /**
     * Is a contract enabled for WSRM.
     * 
     * @param m
     * @return
     */
    public static boolean isRMEnabledForMessage(Message m) {
        // The casts assume the business protocol is Webservices with WebservicesMessageSecurity.
        // Any other type throws ClassCastException.
        Webservices webservices = (Webservices) m.getBinaryCollaboration().getBusinessProtocol();
        WebservicesMessageSecurity ms = (WebservicesMessageSecurity) webservices.getMessageSecurity();
        
        return ms.isEnableRM();
    }
    
    /**
     * Is anounmous addressing allowed.
     * 
     * @param m
     * @return
     */
    public static boolean isEnabledAnonymousAddressing(Message m) {
        Webservices webservices = (Webservices) m.getBinaryCollaboration().getBusinessProtocol();
        WebservicesMessageSecurity ms = (WebservicesMessageSecurity) webservices.getMessageSecurity();
        
        return ms.isEnableRMAnonymousAddressing();
    }

    /**
     * Factory to create a reply message which finalizes the reliable message.
     * 
     * @param message the original reliable message
     * @param sequenceId the sequence the reply belongs to
     * @param messageType the RM sequence message type of the reply
     * @param isSyncReply true if the response should be sent synchronously
     * @return a Message
     * @throws AxisFault
     */
    public static Message createReplyMessage(Message message, String sequenceId, int messageType, boolean isSyncReply) throws AxisFault {
        // The reply refers back to the original and swaps its sender and receiver routing and
        // party ids.
        Message cimessage = new Message(null);
        cimessage.setRefToMessage(message);
        cimessage.setSenderRoutingId(message.getReceiverRoutingId());
        cimessage.setSenderPartyId(message.getReceiverPartyId());
        cimessage.setReceiverRoutingId(message.getSenderRoutingId());
        cimessage.setReceiverPartyId(message.getSenderPartyId());
        cimessage.transitionState(new ProtocolMsgCreatedState());
        cimessage.setMetadata(ReliableMessagingMetadata.RM_SEQUENCE_ID, sequenceId);
        cimessage.setMetadata(ReliableMessagingMetadata.RM_SEQUENCE_MESSAGE_TYPE, Integer.toString(messageType));
        // The reply's core id is recorded on the original so it is known that a reply message was
        // generated for it.
        message.setMetadata(ReliableMessagingMetadata.RM_REPLY_GENERATED, cimessage.getCoreId());

        if(isSyncReply) {
            // A synchronous reply reuses the original's ConnectionId so it can go back over the
            // same connection. The original is also flagged as having a synchronous reply.
            cimessage.setMetadata("ws.IsSyncResponse", "true");
            cimessage.setMetadata("ConnectionId", message.getMetadata("ConnectionId"));
            message.setMetadata(ReliableMessagingMetadata.RM_SYNCHRONOUS_REPLY, "true");
        }

        return  cimessage;
    }

    /**
     * Helper method to fill in the addressing of an outbound MessageContext.
     * 
     * @param msgCtx the MessageContext to modify
     */
	public static void fillInAddressing(MessageContext msgCtx, String to, String from, String replyTo,
			String relatesTo, String action) {
		// to and from are always wrapped, even when null. replyTo, relatesTo and action are set
		// only when non-null.
		msgCtx.setTo(new EndpointReference(to));
		msgCtx.setFrom(new EndpointReference(from));
        if(replyTo != null)
		    msgCtx.setReplyTo(new EndpointReference(replyTo));
		if (relatesTo != null) {
			// Any existing relationships are replaced with a single RelatesTo.
			msgCtx.setRelationships(new RelatesTo[] { new RelatesTo(relatesTo) });
		}
		if (action != null) {
			msgCtx.setWSAAction(action);
		}
	}

    /**
     * Check if the connection is still active for this message.
     * 
     * @param message
     * @return boolean true if the connction is still open
     */
	public static boolean connectionExists(Message message) {
		String connId = message.getMetadata("ConnectionId");
		// A null, empty or blank id gives false without touching the cache. Otherwise the result
		// is true only if the cache still holds the id.
		return !StringUtil.isNullEmptyOrBlank(connId) && ConnectionCache.getInstance().find(connId) != null;
	}
    
    /**
     * Helper method to get a unique UUID.
     * 
     * @return String The UUID for outbound messaging.
     */
    public static String getUUID() {
        return UUIDGenerator.getUUID();
    }
    
    /**
     * Get the URL for the first exchange point for a party belonging to the WSBP.
     * 
     * @param party
     * @return String containing exchange point url or null
     */
    public static String getURLForFirstPublicWSBPExchangePoint(Party party) {
        String url = null;
        BusinessProtocol bp = null;
        // Local parties use their public webservices protocol, and other parties use their first
        // enabled one. The result is null when no such protocol exists.
        if(party instanceof LocalParty) { 
            bp = ((LocalParty)party).getPublicBusinessProtocol("webservices");
        } else {
            bp = party.getFirstEnabledBusinessProtocol("webservices");
        }
        if(bp != null)
            url = bp.getExchangePoint().getUrl();
        
        return url;
    }

    /**
     * Should this message be placed in a wait state during processing?
     * 
     * @param messageContext
     * @return boolean true if the WAIT state should be returned
     */
    public static boolean placeInWaitProcessing(MessageContext messageContext) {
    	Object wait = messageContext.getProperty(ReliableMessagingMetadata.RMInternal.PLACE_IN_WAIT_PROCESSING);
    	try {
	    	// Only a Boolean true returns true. A missing or false value returns false, and a
	    	// non-Boolean value also returns false after a warning.
	    	if (wait != null && (Boolean) wait) {
	    		return true;
	    	}
    	} catch (ClassCastException cce) {
    		logger.warn("RM context property " + 
						ReliableMessagingMetadata.RMInternal.PLACE_IN_WAIT_PROCESSING + 
						" should be a boolean; found set " + wait.getClass());
    	}
    	return false;
    }
}
