package com.elronor.businessprotocols.raw;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;

import org.apache.log4j.Logger;

/**
 * Receiver for the RAW protocol: the received content becomes the unpackaged content unchanged,
 * with no decoding or envelope to strip.
 */
public class RawReceiver extends AbstractProtocolReceiver
{
   private static final Logger logger = Logger.getLogger(RawReceiver.class.getName());

   /**
    * The receive(Message) method is responsible for taking the message for the RAW Messaging protocol just received
    * over the wire and storing the unpackaged state and metadata for the Trading Engine to manage message processing.
    *
    * @param   message  The Message to be received and processed by the RAW Protocol.
    *
    * @return Array of Message objects that result from processing this Message.
    */
   public Message[] receive(Message message)
   {
      logger.debug("Receiving RAW message.");
      // Rejects null before any connection handling or state change, so a null message leaves
      // nothing half-processed.
      if (message == null)
      {
         throw new IllegalArgumentException("Message parameter is not allowed to be null");
      }

      // close the connection if requested
      if ( shouldCloseConnection(message) ) {
         // Runs before the message state is built, so the connection is closed even though
         // processing continues below.
         ConnectionUtil.closeConnection(message);
      }

      message.setType( 1 );

      UnpackagedMessageState uMState =
             UnpackagedMessageState.createInstance( false );
      uMState.setMessagingProtocol( "RAW", "1.0" );
      // The message's own content is reused as the unpackaged content, so the unpackaged and wire
      // bytes are the same.
      message.setUnpackagedState( uMState, message.getContent() );

      // a RAW message always carries a single payload
      message.setMetadata( "PayloadCount",
                           Integer.toString( 1 ) );

      // Always a one-element array holding the same message instance that was passed in.
      return new Message[] { message };
   }

   /**
    * Protected overrideable method deciding whether the connection of the received message is closed.
    *
    * @param message
    * @return boolean
    */
   protected boolean shouldCloseConnection(Message message){
     // Both conditions must hold; because of the short-circuit, the exchange point is only looked
     // up when the message carries a ConnectionId.
     return ! StringUtil.isNullEmptyOrBlank( message.getMetadata( "ConnectionId" ) )
      && ! message.getConsumptionExchangePoint().isIntegration();
   }
}
