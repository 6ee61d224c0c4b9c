/*
 * Base class for web-service protocol senders. It keeps message sending and waiting-node
 * delegation from AbstractProtocolSender unchanged, and adds checks a subclass can run before
 * sending. validateRoutingIds checks the collaboration's receiver and then its sender. Each must
 * be present and must be found by RoutingId.getRoutingId under its own id and type; otherwise a
 * WSProtocolSenderException names the one that failed. validatePartyIdType is a separate check: a
 * party id that is not a URI must come with a type.
 */
package com.elronor.webservices.protocols;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RoutingId;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolSender;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

public abstract class AbstractWSProtocolSender extends AbstractProtocolSender implements ProtocolSender {
   private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.AbstractWSProtocolSender");

   protected AbstractWSProtocolSender() {
      super();
   }

   /**
    * Adds no behaviour; the inherited send does all the work, including any
    * MessageDelegatedException it throws.
    */
   @Override
   public void send(Message message) throws MessageDelegatedException {
         super.send(message);
   }

   @Override
   protected boolean shouldDelegateToWaitingNode() throws ProtocolSenderException {
      return super.shouldDelegateToWaitingNode();
   }

   @Override
   protected void delegateToWaitingNode() throws ProtocolSenderException {
      super.delegateToWaitingNode();
   }

   /**
    * The receiver is checked first, so when both ids are bad the exception reports the receiver.
    */
   protected void validateRoutingIds(BinaryCollaboration collaboration) throws WSProtocolSenderException {
      this.validateReceiverRoutingId(collaboration);
      this.validateSenderRoutingId(collaboration);
   }

   protected void validateReceiverRoutingId(BinaryCollaboration collaboration) throws WSProtocolSenderException {
      RoutingId receiver = collaboration.getReceiver();
      if (receiver == null) {
         throw new WSProtocolSenderException("BinaryCollaboration does not contain Receiver RoutingId");
      } else if (!this.doesRoutingIdExist(receiver)) {
         throw new WSProtocolSenderException("Receiver RoutingId = " + receiver.getId() + " does not exist");
      }
   }

   protected void validateSenderRoutingId(BinaryCollaboration collaboration) throws WSProtocolSenderException {
      RoutingId sender = collaboration.getSender();
      if (sender == null) {
         throw new WSProtocolSenderException("BinaryCollaboration does not contain Sender RoutingId");
      } else if (!this.doesRoutingIdExist(sender)) {
         throw new WSProtocolSenderException("Sender RoutingId = " + sender.getId() + " does not exist");
      }
   }

   /**
    * A routing id exists only when a stored RoutingId matches both its id and its type; a null
    * lookup result gives false. The argument must be non-null, which the two validators ensure by
    * testing for null before calling this.
    */
   protected boolean doesRoutingIdExist(RoutingId routingId) {
      boolean exists = true;
      RoutingId routingIdFromDB = RoutingId.getRoutingId(routingId.getId(), routingId.getType());
      if (routingIdFromDB == null) {
         exists = false;
      }

      return exists;
   }

   /**
    * Throws only when partyId is not a URI and type is null, empty or blank. For example, partyId
    * "12345" with type "" fails, while a URI party id passes with no type at all.
    */
   protected void validatePartyIdType(String partyId, String type) throws WSProtocolSenderException {
      if (!MessageUtil.isURI(partyId) && StringUtil.isNullEmptyOrBlank(type)) {
         throw new WSProtocolSenderException("RoutingId " + partyId + " is not a URI so a RoutingId type MUST be specified ");
      }
   }
}
