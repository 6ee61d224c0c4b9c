/*
 * Packages an outgoing message for the RAW protocol, or marks it ignored when it has no content.
 * Otherwise the aggregate state is set first, then a packaged state tagged "RAW" "1.0" is
 * attached. Ordinary content is packaged as it is. When the content mime type is the generic
 * metadata document type or "xml/mmd-ebxml", the first child's content is packaged instead, and
 * the child's production filename is copied onto the message.
 */
package com.elronor.businessprotocols.raw;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.genericdocument.GenericMetadataProtocolSender;

import org.apache.log4j.Logger;

public class RawSender extends GenericMetadataProtocolSender
{
   private static final Logger logger = Logger.getLogger(RawSender.class.getName());

   /**
    * This method is responsible for any processing done to a Message that is to be sent using
    * the RAW Messaging protocol.
    *
    * @param  message  The Message used by the RAW Protocol
    */
   public void send(Message message)
   {
      logger.debug("Sending RAW message.");

      // A message without content gets no packaged state at all; it is only marked ignored with
      // the reason, and send returns normally.
      if( ! message.hasContent() )
      {
         String reason = "Message " + message.getCoreId() + " has no content, ignoring Message";
         logger.debug( reason );
         message.setIgnoredState( reason );
      }
      else
      {
         //set aggregated state
         this.setAggregateState(message);

         // Both mime types must differ for the content to be packaged as is; a match on either one
         // sends the message to the metadata-document branch.
         if( !message.getContentMimeType().equals( new GenericMetadataDocumentRecognizer().getMimeType() ) && !message.getContentMimeType().equals( "xml/mmd-ebxml" ) )
         {
            PackagedMessageState pMState = PackagedMessageState.createInstance( message.isReceipt() );
            pMState.setMessagingProtocol( "RAW", "1.0" );
            // The current message id takes priority, and the core id is used only when it is null;
            // the child branch below repeats the same rule.
            if ( message.getCurrentMessageId() != null )
            {
               pMState.setMessageId( message.getCurrentMessageId() );
            }
            else
            {
               pMState.setMessageId( message.getCoreId() );
            }
            message.setPackagedState( pMState, message.getContent() );
         }
         else
         {
            //metadata document: package the content of the child message
            ParentMessageState parentMessageState = (ParentMessageState) message.getState("Parent");
            // With no children, no packaged state is set and nothing is logged; when there are
            // several children, only the child at index 0 is used.
            if (parentMessageState.getChildren().size() > 0)
            {
               //Only pick up the first child
               if( logger.isDebugEnabled() )
               {
                  logger.debug("Constructing document packagedContent for message, from Metadata");
               }
               Message child = parentMessageState.getChildren().get( 0 );

               PackagedMessageState pMState = PackagedMessageState.createInstance( message.isReceipt() );
               pMState.setMessagingProtocol( "RAW", "1.0" );

               //set productionfilename for parent message
               message.setProductionFilename( child.getProductionFilename());

               if ( message.getCurrentMessageId() != null )
               {
                  pMState.setMessageId( message.getCurrentMessageId() );
               }
               else
               {
                  pMState.setMessageId( message.getCoreId() );
               }
               // The packaged content is the child's content rather than the parent's metadata
               // document, so the parent's own content is not sent.
               message.setPackagedState( pMState, child.getContent() );
            }
         }
      }
   }
}
