/*
 * Turns an inbound PeSIT message into the receiver's result. It gives the message an unpackaged
 * state and a message id. An incoming acknowledgment is matched to its original outbound message,
 * which is then marked delivered. A new file received on a server or polling exchange point with
 * acks enabled gets an ack built and sent at once. receive sets the isIntegration field before
 * sendImmediateAck runs, and createAck reads that field to choose how the ack's parties are filled
 * in. Failed exchange point lookups record a rejected ack and throw ExchangePointManagerException,
 * which receive turns into a rejection of the inbound message.
 */
package com.elronor.businessprotocols.pesit;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointHelper;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;
import com.elronor.tradingengine.transport.system.production.producers.PesitProducer;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PesitProtocolReceiver extends AbstractProtocolReceiver {

  /**
   * Set by receive from the consumption exchange point of each non-receipt message and read later
   * by createAck; receipts leave it at whatever value the previous call set.
   */
  private boolean isIntegration = false;

  private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.pesit.PesitProtocolReceiver");
  
  /**
   * Returns an array holding only m. Caught failures are recorded on m through reject instead of
   * being thrown; a null m throws before anything else runs.
   */
  public Message[] receive(Message m) {
    logger.debug("Receiving PeSIT message.");
      try {
    	  if (m == null)
                   throw new IllegalArgumentException("Message parameter is not allowed to be null");
    	  
    	  // The state is filled with the receipt flag, protocol name and built id before
    	  // setUnpackagedState attaches it together with the message's own content.
    	  UnpackagedMessageState ums = UnpackagedMessageState.createInstance(m.isReceipt());
          ums.setMessagingProtocol("PeSIT", "1.0");
          String messageId = PesitMessageIdBuilder.buildMessageIdForInboundMessage(m);
          ums.setMessageId(messageId);
          
          m.setUnpackagedState(ums, m.getContent());
          // The payload count is always recorded as 1, whatever the content.
          m.setMetadata("PayloadCount", Integer.toString(1));
          
          
          
          // Receipts go to processAck; any other message may trigger an outbound ack, but only on
          // server or polling exchange points, and other exchange point types send none.
          if (m.isReceipt()) {
            processAck(m);
          } else {
            //  ack from the CYC to the sender
             ExchangePoint cep = m.getConsumptionExchangePoint();
             // Must be assigned before sendImmediateAck, because createAck reads this field rather
             // than the exchange point.
             isIntegration = cep.isIntegration();
            if (cep instanceof PesitServerExchangePoint) {
            	PesitServerExchangePoint pcep = (PesitServerExchangePoint)cep;
            	if (pcep.isEnableAcks()) {
            		// Server exchange points resolve the ack's route from the sender's ids
            		// (polling=false); polling ones reuse their attached remote exchange point
            		// (polling=true).
            		sendImmediateAck(m, cep, false);
            	}
            	
            } else if (cep instanceof PesitPollingExchangePoint) {
            	PesitPollingExchangePoint pcep = (PesitPollingExchangePoint)cep;
            	if (pcep.isEnableAcks()) {
            		sendImmediateAck(m, cep, true);
            	}	
            }
            
          }
      } catch (IOException e) {
          // Each caught failure rejects m and then falls through to the return, so the caller
          // always gets m back.
          logger.error("Error getting unpackaged content", e);
          m.reject("Error getting unpackaged content: " + e.getMessage());
      } catch (IllegalStateTransitionException e) {
          // Declared by processAck around the original message's state change; the inbound ack is
          // rejected as an unmatched response.
          logger.error("ACK received for message that is not in ProducedMessageState.");
          m.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse,
                   new ExtendedEventContent("Error", e.getMessage()));
      } catch (ExchangePointManagerException e) {
          // Reached after handleMissingExchangePointError has already recorded a rejected ack for
          // the sender; the inbound message itself is rejected here as well.
          logger.error("Error while processing exchange point", e);
          m.reject("Error while processing exchange point: " + e.getMessage());
      }
      return new Message[]{m};
  }
  
  // get pesit server exchange point related to the sender of the 
  // PeSIT request
  private ExchangePoint getProductionExchangePointForServer(PesitServerExchangePoint cep, 
		  Message requestMessage) throws ExchangePointManagerException, IOException {
	  
 	 ExchangePoint p;
 	 // A response to a fetch action swaps the roles, so the sender is looked up by server id
 	 // instead of caller id. Example: metadata "true" reads pesit.serverId.in; a missing or any
 	 // other value reads pesit.callerId.in, because Boolean.valueOf returns false for those.
 	 boolean fetchResponse = Boolean.valueOf(requestMessage.getMetadata("pesit.response.from.fetch.action"));
	 String retrieveFrom = (fetchResponse ? "pesit.serverId.in" : "pesit.callerId.in");
	 p = getProductionExchangePointForAckMessage(requestMessage, cep, requestMessage.getMetadata(retrieveFrom));
	 
	 // The lookup throws on its own failures, so this branch runs only if its final call yields
	 // null; handleMissingExchangePointError then throws, so this method never returns null.
	 if (p == null) {
		 String err = (fetchResponse ? requestMessage.getMetadata("pesit.serverId.in") : requestMessage.getMetadata("pesit.callerId.in"));
		 String retVal = "The inbound sender "+ err+" has no matching production "
              + "exchange point enabled";
		 handleMissingExchangePointError(requestMessage, retVal, false);
     }
 	 return p;
 		 
 	 
  }
  
 // for polling we send ack through the companion exchange point to which 
 // the client is attached  
 private ExchangePoint getProductionExchangePointForPolling(PesitPollingExchangePoint cep) {
	 ExchangePoint p;
	 // No party lookup here: the ack goes back through the companion exchange point held by the
	 // polling exchange point.
	 p = cep.getRemotePesitExchangePoint();
     return p;
 }
  
  
  /* Processes an ack received from the partner server; accesses the
   * original message in the runtime database and updates state in that
   * message to Delivered(Payload)
   */
  private void processAck(Message ack) throws IllegalStateTransitionException {
      // The original id is derived from the ack and is used both for the lookup and for stamping
      // onto the ack below.
      String originalMessageId = PesitMessageIdBuilder.buildOriginalMessageIdFromAck(ack);
      PackagedMessageState originalPms = findOriginalMessage(originalMessageId);
      if (originalPms == null) {
          // the above method returns null if not found
          handleUnmatchedAck(ack, originalMessageId);
          return; // handleUnmatchedAck ends with ack.reject()
      }
      
      // set ack parameters
      Message originalMessage = originalPms.getMessage();
      ack.setMetadata("pesit.ack.OriginalMessageId.out", originalMessageId);
      // These are stamped before any reject below, so even a rejected ack keeps the original's id
      // and core id.
      ack.setMetadata("pesit.ack.OriginalMessageCoreId.out", originalMessage.getCoreId());

      // associate message and ack
      ack.setRefToMessage(originalMessage);
      // The ack is linked to the original before this check, so an ack for a message that
      // requested no receipt still references it when rejected.
      if (!originalPms.isReceiptRequested()) {
          logger.warn("Rejecting ACK because message " + originalMessageId + " did not request a receipt");
          ack.reject(EventType.Messaging_Message_UnexpectedResponse,
                      new ExtendedEventContent("Error", "No acknowledgment was requested."));
          return;
      }
      // A second ack for an already delivered message is not rejected: it is flagged duplicate, a
      // duplicate event is published, and setDeliveredState still runs.
      if (originalMessage.getCurrentStateType().equals("Delivered")) {
          // flag the ack as a duplicate
          logger.warn("Duplicate ACK received for message: " + originalPms.getMessageId());
          ack.setDuplicate(true);
          Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, ack);
      }
      // Marks the original as payload-delivered and passes the ack along with whether it was
      // positive; a negative receipt goes through this same call.
      Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(),
    		                      EventType.Messaging_Message_PayloadDelivered,
                                  ack, checkPositiveReceipt(ack), true);
  }
  
    private boolean checkPositiveReceipt(Message ack) {
        // Positive unless the metadata reads "true" in any letter case; absent metadata counts as
        // positive, since Boolean.valueOf(null) is false.
        return !Boolean.valueOf(ack.getMetadata("pesit.ack.NegativeReceipt.in"));
    }
  
  /**
   * Prefers an undelivered match, so a message still waiting for its ack wins over a delivered one
   * with the same id. It falls back to any match and returns null only when both lookups find
   * nothing.
   */
  PackagedMessageState findOriginalMessage(String originalMessageId) {
        PackagedMessageState pms = PackagedMessageState.findOriginalUndeliveredMessage(originalMessageId);
        return (pms == null) ? PackagedMessageState.find(originalMessageId) : pms;
  }
  
  /**
   * Only logs and rejects; the caller has to return right after.
   */
  private void handleUnmatchedAck(Message ack, String originalMessageId) {
      logger.error("Rejecting ACK because message " + originalMessageId + " not found in runtime database");
      ack.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse,
                  new ExtendedEventContent(
                      "Error",
                      "No message found in runtime database corresponding to ACK; originalMessageId="
                              + originalMessageId));
  }
  
  /*
   * Builds an acknowledgment for the received message and sends it immediately.
   */
  private void sendImmediateAck(Message m, ExchangePoint ceP, boolean polling) throws IOException, ExchangePointManagerException {
      // resolve the exchange point the ack is sent through
	  ExchangePoint pep;
      // A server lookup that finds no exchange point throws ExchangePointManagerException out to
      // receive before any ack is built here.
      if (polling) {
    	  pep = getProductionExchangePointForPolling((PesitPollingExchangePoint) ceP);
      } else {
    	  pep = getProductionExchangePointForServer((PesitServerExchangePoint)ceP, m);
      }
      // createAck relies on isIntegration having been set by receive for this message.
      Message ack = createAck(m, pep, polling);
      // copy ack param from inbound to out to be use when sending a polling request
      if (polling)
    	  ack.setMetadata("pesit.receipt.from.polling", String.valueOf(polling));

      //Create a new packaged message state for the ack (to be used when calculating packaged content)
      PackagedMessageState pms = PackagedMessageState.createInstance(ack.isReceipt());
      pms.setMessagingProtocol("PeSIT", "1.0");
      // The outbound id is built from the ack itself, so the metadata createAck set must already
      // be in place.
      String messageId = PesitMessageIdBuilder.buildMessageIdForOutboundMessage(ack);
      pms.setMessageId(messageId);

      // The production exchange point is attached to this ack directly for the send.
      ack.setTransientProductionExchange(pep);
      // pass an empty virtual data object to the message
      ack.setPackagedState(pms, new VirtualData());
      try {
    	  PesitClientSettings cli;
    	  // TLS exchange points use the TLS settings overload. For non-integration traffic with no
    	  // PSE configured, the owning local party's transport PSE, client-auth PSE and default
    	  // SSL certificate are filled in. Integration traffic, or a non-local owning party, keeps
    	  // the settings as built.
    	  if (pep instanceof PesitTLSExchangePoint) {
  			 cli = TransportSettingsBuilder.getSettings((PesitTLSExchangePoint)pep);
  		     if (!ceP.isIntegration()) {
  			  if (cli.getPSE() == null) {
  			    Party lp = ceP.getOwningParty();
  			      if (lp.isLocal()) {
  			    	  cli.setPSE(((LocalParty)lp).getTransportsPse());
  			    	  cli.setClientAuthPSE(((LocalParty)lp).getPse());
  				      if (lp.getDefaultSslCert() != null) {
  				    	  cli.setCertificate(ManagedX509Certificate.getInstance(lp.getDefaultSslCert()));
  				      }
  			      }
  			   }
  		     }	
  		 } else {
  			 cli  = TransportSettingsBuilder.getSettings((PesitExchangePoint)pep);
  		 }	 
    	 // Producing, then the Produced state, then the ResponseDelivered state run in that order.
    	 // Any failure from the settings onward rejects only the ack, since nothing is rethrown to
    	 // receive.
    	 PesitProducer pc = new PesitProducer(cli);
         pc.produce(ack);
         ack.setProducedState();
         // The Produced state is fetched by name after setProducedState so its current exchange
         // point can be recorded.
         ack.getState("Produced").setCurrentExchangePoint(pep);
         Message.setDeliveredState(ack.getIdentity(), ack.getCoreId(),
                                   EventType.Messaging_Message_ResponseDelivered,
                                   false);
      } catch (Exception e) {
          String err = "Error creating PesitProducer for ASYNC ACK: " + pep;
          logger.error(err, e);
          ack.reject(err + ". " + e.getMessage());
      }
  }

  /**
   * Integration exchange points map the sender's routing id to an exchange point id through their
   * ack pairs. Otherwise the sender party's first enabled PeSIT business protocol supplies the
   * exchange point. Every failure path calls handleMissingExchangePointError, which throws.
   */
  private ExchangePoint getProductionExchangePointForAckMessage(
          Message m, PesitServerExchangePoint cep, String routingId) throws IOException, ExchangePointManagerException {
      String sender = routingId;
      if (cep.isIntegration()) {
    	  Map<String, Long> epMap = cep.getAckPairs();
    	  Long epId = epMap.get(sender);
    	  
          // The helper throws here, so the lookup below runs only with a mapped id.
          if (epId == null) {
              String retVal = "The Inbound sender : " + sender + " has no Acks pair defined for this " +
                       "exchange point" + cep.getIdAsString();
              handleMissingExchangePointError(m, retVal, false);
          }
          
          // Example: ack pairs {"SENDER1" -> 42} and routing id "SENDER1" look up exchange point
          // "42".
          return ExchangePointManager.getInstance().getExchangePoint(String.valueOf(epId));
      	  
      } else {    
	      PartyManager pm = PartyManagerFactory.getPartyManager();
	      try {
	          Party senderParty = pm.getPartyByRoutingId(sender);
	          if (senderParty != null) {
	              BusinessProtocol bp = senderParty.getFirstEnabledBusinessProtocol("PeSIT");
	              if (bp != null) {
	                  return bp.getExchangePoint();
	              } else {
	                  String retVal = "The Inbound sender :" + sender +
	                                           " has no matching protocol enabled";
	                  handleMissingExchangePointError(m, retVal, false);
	              }
	          } else {
	              String retVal = "The Inbound sender :" + sender +
	                      " has no corresponding partner in the database";
	              handleMissingExchangePointError(m, retVal, false);
	          }
	      } catch (PartyManagerException e) {
	          String retVal = "Error retrieving senderParty " + sender + " from the database. " +
	                                                                                e.getMessage();
	          handleMissingExchangePointError(m, retVal, false);
	      }
	      return null; // handleMissingExchangePointError will throw an exception
      }
  }
  
  /**
   * Records a rejected ack marked InvalidPartner for m and then always throws with errText; the
   * ack has no exchange point, and fromPolling only affects which ids createAck uses for its
   * parties.
   */
  private void handleMissingExchangePointError(Message m, String errText, boolean fromPolling)
  throws ExchangePointManagerException {

      logger.error(errText);
      Message ack = createAck(m, null, fromPolling);
      ack.setRejectedState(EventType.Messaging_Message_InvalidPartner,
                           new ExtendedEventContent("ERROR", "There is no matching PeSIT exchange point available for the inbound sender: " + m.getMetadata("pesit.callerId.in")));
      throw new ExchangePointManagerException(errText);
  }  

  /**
   * Builds an ack that refers to receivedMessage and mirrors its PeSIT metadata into .out keys,
   * swapping caller and server unless the exchange is polling or a fetch response. Party lookup
   * failures are only logged, so the ack can leave with sender or receiver unset.
   */
  private Message createAck(Message receivedMessage, ExchangePoint pep, boolean polling) {
	  
      Message ackMessage = new Message(null);
      ackMessage.setType(2);

      boolean fetchResponse = Boolean.valueOf(receivedMessage.getMetadata("pesit.response.from.fetch.action"));
  	  
      // In integration mode one local party, found by server id (caller id when polling, ignoring
      // fetch responses), becomes both sender and receiver, but only if it owns pep among its
      // PeSIT exchange points. A null pep, as from handleMissingExchangePointError, sets no
      // parties.
      if (isIntegration) {
    	  
    	  if (pep != null) {
    	  
	    	  String sendAckFromId = (polling ? receivedMessage.getMetadata("pesit.callerId.in") : 
	    		                  receivedMessage.getMetadata("pesit.serverId.in"));
	    	  
	          try {
				// A blank id, a blank routing id, a non-local party or an exchange point the party
				// doesn't own each log an error and leave the parties unset.
				if (!StringUtils.isBlank(sendAckFromId)) {
					RoutingId routingId = RoutingId.getRoutingId(sendAckFromId);
					if (!StringUtils.isBlank(routingId.getId())) {
						PartyId partyId = PartyManagerFactory.getPartyManager().getPartyId(routingId.getId());
						Party senderParty = PartyManagerFactory.getPartyManager().getPartyById(partyId);
						
						if (senderParty instanceof LocalParty) {
							
							Collection<PesitExchangePoint> cols = ExchangePointHelper.getPesitExchangePoints((LocalParty)senderParty, false, true);
							boolean ok = false;
							for (PesitExchangePoint e : cols) {
								if (e.equals(pep)) {
									ackMessage.setReceiverPartyId(partyId);
					                ackMessage.setReceiverRoutingId(routingId);
					                ackMessage.setSenderPartyId(partyId);
					                ackMessage.setSenderRoutingId(routingId);
						            ok = true;
						            break;
					            }
							}
							if (!ok) {
								 logger.error("The party " + sendAckFromId +
					                      " is not configured to use the specified PeSIT exchange point. Cannot set acknowledgement's sender party.");
							}
						} else {	
							logger.error(sendAckFromId + " is not a LocalParty. Cannot set acknowledgement's sender party.");
						}	
					} else {
						logger.error("The party " + sendAckFromId +
	                           " does not exist. Cannot set acknowledgement's sender party.");
					}	
				} else {
					logger.error("The party " + sendAckFromId +
	                           " does not exist. Cannot set acknowledgement's sender party.");
				}	
				
    		   } catch (PartyManagerException e) {
	              logger.error("The party " + sendAckFromId +
	                       " does not exist. Cannot set acknowledgement's sender party.");
             }
    	  
    	  }
    	  
      } else {	 
	      // Outside integration mode the receiver is looked up by caller id normally and by server
	      // id when polling or fetching, and the sender by the other id. Example: caller A, server
	      // B on a plain push gives an ack from B to A.
	      PartyManager pm = PartyManagerFactory.getPartyManager();
	      String partyError = "";
	      try {
	      // set receiver party of the ack
	          String sendAckToId = (polling || fetchResponse ?  receivedMessage.getMetadata("pesit.serverId.in") : 
	                                                                 receivedMessage.getMetadata("pesit.callerId.in"));
	          // partyError is updated before each lookup so the catch logs the id that was being
	          // looked up when it failed.
	          partyError = "The party " + sendAckToId + " does not exist. Cannot set acknowledgement's receiver party.";
	          Party receiverParty = pm.getPartyByRoutingId(sendAckToId);
	          if (receiverParty != null) {
	              ackMessage.setReceiverPartyId(receiverParty.getId());
	              ackMessage.setReceiverRoutingId(receiverParty.getDefaultRoutingId());
	          } else {
	              logger.error(partyError);
	          }
	      // set sender party of this ack
	          String serverId = (polling || fetchResponse ? receivedMessage.getMetadata("pesit.callerId.in") :    
	        	                                                receivedMessage.getMetadata("pesit.serverId.in"));
	          partyError = "The party " + serverId + " does not exist. Cannot set acknowledgement's sender party.";
	          Party senderParty = pm.getPartyByRoutingId(serverId);
	          if (senderParty != null) {
	              ackMessage.setSenderPartyId(senderParty.getId());
	              ackMessage.setSenderRoutingId(senderParty.getDefaultRoutingId());
	          } else {
	              logger.error(partyError);
	          }
	      } catch (PartyManagerException e) {
	          logger.error(partyError);
	      } 
      }
      
      // The reference, consumption file name and original ids tie the ack to the message it
      // answers.
      ackMessage.setRefToMessage(receivedMessage);
      ackMessage.setConsumptionFilename(receivedMessage.getConsumptionFilename());
      ackMessage.setMetadata("pesit.ack.OriginalMessageId.out", receivedMessage.getCurrentMessageId());
      ackMessage.setMetadata("pesit.ack.OriginalMessageCoreId.out", receivedMessage.getCoreId());

      ackMessage.setMetadata("pesit.creation.datetime.out", receivedMessage.getMetadata("pesit.creation.datetime.in"));
      ackMessage.setMetadata("pesit.transferId.out", receivedMessage.getMetadata("pesit.transferId.in"));
      
      // Same swap as for parties. With caller A and server B on a plain push, callerId.out is B
      // and serverId.out is A; on polling or fetch they stay A and B.
      ackMessage.setMetadata("pesit.callerId.out", (polling || fetchResponse ? receivedMessage.getMetadata("pesit.callerId.in") :          
      																	       receivedMessage.getMetadata("pesit.serverId.in")));
      ackMessage.setMetadata("pesit.serverId.out", (polling || fetchResponse ?  receivedMessage.getMetadata("pesit.serverId.in") : receivedMessage.getMetadata("pesit.callerId.in")));
      // keep the original encodings
      ackMessage.setMetadata("pesit.fileEncoding.out", receivedMessage.getMetadata("pesit.fileEncoding.in"));  
      ackMessage.setMetadata("pesit.filelabel.out", receivedMessage.getMetadata("pesit.filelabel.in"));
      ackMessage.setMetadata("pesit.filename.out", receivedMessage.getMetadata("pesit.filename.in"));
      ackMessage.setMetadata("pesit.fileType.out", receivedMessage.getMetadata("pesit.fileType.in"));  
      // note that original and final are reversed in the ack.
      ackMessage.setMetadata("pesit.originalSenderId.out", (receivedMessage.getMetadata("pesit.finalDestinationId.in") ));	  
      ackMessage.setMetadata("pesit.finalDestinationId.out", (receivedMessage.getMetadata("pesit.originalSenderId.in") ));	 
      
      return ackMessage;
   }

}
