/*
 * Prepares outbound X.400-family messages: send marks a message without content as ignored, and
 * otherwise casts the collaboration's business protocol to X400, has the subclass build the
 * packaged state, and stores it with the content chosen by getContent. getContent returns the
 * message's own content unless its MIME type is the generic-metadata type or xml/mmd-ebxml, in
 * which case the first child in the Parent state supplies both content and production filename.
 */
package com.elronor.businessprotocols.x400;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.X400;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.util.VirtualData;

import org.apache.log4j.Logger;

public abstract class X400ProtocolSender
  implements ProtocolSender
{
  private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.x400.X400ProtocolSender");

  abstract protected String getProtocolName();

  public abstract PackagedMessageState buildPackagedMessageState(Message messageToPackage, X400 x400);

  @Override
  public void send(Message messageToSend)
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Sending " + getProtocolName() + " message.");
    }

    // A message without content is ignored rather than failed, and gets no packaged state.
    if (!messageToSend.hasContent()) {
      String reason = "Message " + messageToSend.getCoreId() + " has no content, ignoring Message";
      logger.debug(reason);
      messageToSend.setIgnoredState(reason);
    }
    else {
      // The business protocol must be an X400; any other type throws ClassCastException here.
      X400 x400 = (X400)messageToSend.getBinaryCollaboration().getBusinessProtocol();
      PackagedMessageState packagedState = buildPackagedMessageState(messageToSend, x400);

      messageToSend.setPackagedState(packagedState, getContent(messageToSend));
    }
  }

  protected VirtualData getContent(Message message)
  {
    VirtualData content = new VirtualData();
    String contentMimeType = message.getContentMimeType();
    // A null MIME type falls through to the message's own content.
    if ((contentMimeType != null) && ((contentMimeType.equals(new GenericMetadataDocumentRecognizer().getMimeType())) || (contentMimeType.equals("xml/mmd-ebxml"))))
    {
      ParentMessageState parentState = (ParentMessageState)message.getState("Parent");

      // With no children, an empty VirtualData is returned.
      if (parentState.getChildren().size() > 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("Constructing document packagedContent for message, from Metadata");
        }
        // Only the first child is used, and its production filename is copied onto the parent
        // message.
        Message child = parentState.getChildren().get(0);
        message.setProductionFilename(child.getProductionFilename());
        content = child.getContent();
      }
    } else {
      content = message.getContent();
    }
    return content;
  }
}
