package com.elronor.tradingengine.transport.jms;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

/**
 * Helper class to copy all possible JMS properties from any incoming
 * message of unknown type, and to create a rejected collaboration message
 * for it.  If copying the properties fails for any reason, an empty
 * transport message is built instead.
 */
public class UnknownMessageBuilder extends MessageBuilder {

   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(UnknownMessageBuilder.class.getName());

   /**
    * Creates an JmsMessage instance from a JMS message.
    * @param message - the unknown format JMS message received from the broker.
    * @return the decoded message if successful.
    * @exception JMSException
    * @exception IOException
    */
   public JmsMessage buildJmsMessage(Message message) throws JMSException, IOException {

      // do nothing but build an empty jmsMessage (with the JMS properties as metadata)
      JmsMessage jmsMessage = new JmsMessage();

      try {
         // Only JMS properties become metadata; an unknown message's body is never read.
         copyMetadata(jmsMessage, message);
         logger.debug("Building transport JmsMessage without payload, but possibly with jms properties as metadata");
      } catch (Exception e) {
         logger.info("Building empty transport JmsMessage; due to " + e.getClass().getSimpleName() + " " + e.getMessage());
         // Any failure discards the partly filled message, so the result never carries a partial
         // metadata set.
         jmsMessage = new JmsMessage();
      }

      return jmsMessage;
   }

   /**
    * Sets sender, receiver, failure reason and direction metadata on the
    * transport message, then creates and rejects a collaboration message for it.
    * @param transportMessage the transport message to reject
    * @param settings the JMS client settings
    * @param failureReason the reason for the rejection
    */
   public void buildRejectedCollaborationMessage(JmsMessage transportMessage, JmsClientSettings settings, String failureReason) {
  
      // May be null. Party metadata is then skipped, but the collaboration message is still
      // created and rejected.
      ExchangePoint ep = settings.getOwnerExchangePoint();

      // An exception anywhere in this block silently stops further party metadata. Fields already
      // set remain, so a receiver may be present without a sender.
      try { // try to set the Sender and Receiver properties
         if (ep != null) {
            Party owningParty = null;
            try { // try to get owningParty from either the EP directly, or from the BusinessProtocol's EP
               // Prefer the exchange point's own owning party and fall back to its business
               // protocol's. Any failure leaves owningParty null, so the consumption receiver is
               // used instead.
               owningParty = ep.getOwningParty() != null ? ep.getOwningParty() : BusinessProtocol.getInstance(ep).getOwningParty();
            } catch (Exception eIgnore) { /*do nothing*/ }
            ConsumptionProperties conProp = ep.getConsumptionProps();
   
            // The owning party, when found, takes precedence over the consumption properties'
            // receiver.
            if (owningParty != null) {
               transportMessage.setMetadata("ReceiverPartyId", owningParty.getId().toString());
               transportMessage.setMetadata("ReceiverRoutingId", owningParty.getDefaultRoutingId().getId());
            }
   
            if (conProp != null) {
   
               // set the Receiver IF they were not already set from the above owningParty call
               if (owningParty == null) {
                  transportMessage.setMetadata("ReceiverPartyId", conProp.getReceiver().toString());
                  String recRoutingId = PartyManagerFactory.getPartyManager().getPartyById(conProp.getReceiver()).getDefaultRoutingId().getId();
                  transportMessage.setMetadata("ReceiverRoutingId", recRoutingId);
               }
   
               // always set the Sender if there was a conProp
               transportMessage.setMetadata("SenderPartyId", conProp.getSender().toString());
               // The sender is taken only from the consumption properties, never from the owning
               // party.
               String sendRoutingId = PartyManagerFactory.getPartyManager().getPartyById(conProp.getSender()).getDefaultRoutingId().getId();
               transportMessage.setMetadata("SenderRoutingId", sendRoutingId);
            }
         }
      } catch(Exception eIgnore) { /*do nothing*/ }

      // set the FailureReason metadata
      transportMessage.setMetadata("FailureReason",
                                   failureReason);

      // set the Direction metadata (inbound/outbound)
      String direction = settings.isIntegration() ? "Outbound" : "Inbound";
      // Integration-side clients produce Outbound messages; all others produce Inbound.
      transportMessage.setMetadata("Direction", direction);

      // copy all of the JMS Message Metadata
      HashMap<String, String> attributes = new HashMap<String, String>();
      // Copied after FailureReason and Direction are set, so the snapshot includes them.
      for(Map.Entry<String, String> e : transportMessage.getMetadata().entrySet()) {
         attributes.put(e.getKey(), e.getValue());
      }

      // create collab
      TransportMessageManager.createCollaborationMessage(transportMessage, direction, ep, attributes);
      // reject collab
      TransportMessageManager.rejectCollaborationMessage(transportMessage, failureReason);
   }

   /**
    * Not supported; the body of an unknown JMS message cannot be read.
    * @param message the JMS message
    * @return never returns
    * @throws UnsupportedOperationException always
    */
   protected VirtualData getMessageBody(Message message) throws JMSException, IOException {
      throw new UnsupportedOperationException("Can't get message body from unknown/unsupported JMS message!");
   }

   /**
    * Not supported; this builder is only for unknown inbound JMS messages.
    * @param message the input transport message
    * @param queueSession the session used to create the message
    * @return never returns
    * @throws UnsupportedOperationException always
    */
   public Message buildMessage(JmsMessage message, QueueSession queueSession)
      throws JMSException, IOException {

      throw new UnsupportedOperationException("UnknownMessageBuilder only for unknown inbound JMS messages.");
   }
}
