package com.elronor.webservices.protocols.as4;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;

import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Used for generating AS4 SOAP headers.
 * 
 */
public class AS4SOAPHeader
{
   /** The message context containing the SOAP message. */
   private MessageContext msgContext;
   /** The Message. */
   private Message message;
   /** General SOAP Fault? */
   private boolean isGeneralFault;

   /**
    * Constructor.
    * 
    * @param msgContext
    *           The SOAP MessageContext.
    * @param message
    *           The Message.
    */
   public AS4SOAPHeader(MessageContext msgContext, Message message)
   {
      this.msgContext = msgContext;
      this.message = message;
   }

   /**
    * Creates AS4 SOAP header elements for the specified message.
    * 
    * @throws AxisFault
    * @throws PartyManagerException
    * @throws CollaborationManagerException
    * @throws XMLStreamException
    * @throws AS4Exception
    */
   public void createMessage() throws AxisFault, PartyManagerException,
      CollaborationManagerException, XMLStreamException, AS4Exception
   {
      // A null result means nothing is generated, and the WS-Addressing headers are then left in
      // place as well.
      AS4Message as4Message = As4MessageFactory.getOutboundAS4Message(this);
      if (as4Message == null)
         return;

      // Any AS4Message that is not a UserMessage counts as synchronous. The flag only decides
      // whether createMessagingHeader drops the WS-Security header.
      boolean isSync = false;
      if (! (as4Message instanceof UserMessage))
         isSync = true;

      // preCreate must run before the Messaging header is built. For a failure Error it puts a new
      // fault envelope into the message context, and createMessagingHeader reads the envelope from
      // that context.
      as4Message.preCreate();

      SOAPHeaderBlock messagingHeaderBlock = null;
      // Only fragment 1 gets an eb:Messaging header. For later fragments the element returned by
      // create is not attached here, and postCreate receives null.
      if (AS4Util.isFragment(message))
      {
         String fragmentNum = message.getMetadata("ebXML.FragmentNum");
         if (fragmentNum == null)
            throw new AS4Exception(message, ErrorType.OTHER,
               "Invalid Fragment Number");

         // A non-numeric FragmentNum makes parseInt throw NumberFormatException, not AS4Exception.
         if (Integer.parseInt(fragmentNum) == 1)
            messagingHeaderBlock = createMessagingHeader(isSync);
         as4Message.create();
      }
      else
      {
         messagingHeaderBlock = createMessagingHeader(isSync);
         messagingHeaderBlock.addChild(as4Message.create());
      }

      // Remove unwanted SOAP headers
      removeWsaHeaders(msgContext.getEnvelope().getHeader());

      // headerBlock is null for every fragment except the first.
      as4Message.postCreate(messagingHeaderBlock);
   }

   /**
    * Creates the message header.
    * 
    * @param isSync
    *           Is the message synchronous?
    * @return the SOAPHeaderBlock
    * @throws PartyManagerException
    * @throws CollaborationManagerException
    */
   private SOAPHeaderBlock createMessagingHeader(boolean isSync)
      throws PartyManagerException, CollaborationManagerException
   {
      SOAPEnvelope envelope = msgContext.getEnvelope();
      SOAPHeader header = envelope.getHeader();
      OMFactory factory = envelope.getOMFactory();

      // Pull requests keep their WS-Security header even though they count as synchronous.
      if (isSync && !AS4Util.isPullRequest(message))
         removeSecurityHeaders(header);

      // Messaging Header
      SOAPHeaderBlock headerBlock = header.addHeaderBlock("Messaging",
         factory.createOMNamespace(
            "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
            "eb"));

      // mustUnderstand is only set when the body carries no fault
      if (!envelope.getBody().hasFault())
      {
         // The SOAP 1.2 envelope namespace, matching the SOAP 1.2 fault envelope that Error
         // builds.
         OMNamespace soapEnv = factory.createOMNamespace(
            "http://www.w3.org/2003/05/soap-envelope", "soapenv");
         headerBlock.addAttribute("mustUnderstand", "true", soapEnv);
      }

      // An id attribute is added when the message is not signed or is split
      boolean shouldSign = false;
      // For a general SOAP fault signing is never checked, so shouldSign stays false and an id is
      // always added.
      if (!isGeneralFault)
      {
         shouldSign = AS4Util.shouldSign(msgContext, message, false);
      }

      // The id looks like "_" plus a 36-character UUID. The underscore keeps it a valid XML ID
      // even when the UUID starts with a digit.
      if (!shouldSign || AS4Util.needSplitting(message))
         headerBlock.addAttribute("id", "_" + UUID.randomUUID().toString(),
            null);
      return headerBlock;
   }

   /**
    * Removes the OASIS WS-Security SOAP header element.
    * 
    * @param header
    *           The SOAPHeader.
    */
   protected void removeSecurityHeaders(SOAPHeader header)
   {
      OMElement security = header.getFirstChildWithName(new QName(
         "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
         "Security"));

      // Only the first Security element is removed.
      if (security != null)
         security.discard();
   }

   /**
    * Removes WS-Addressing SOAP headers.
    * 
    * @param header
    *           The SOAP header
    */
   protected void removeWsaHeaders(SOAPHeader header)
   {
      // Each lookup removes only the first matching header of that name.
      OMElement to = header.getFirstChildWithName(AS4Util
         .createAddressingQName("To"));
      if (to != null)
         to.discard();

      OMElement replyTo = header.getFirstChildWithName(AS4Util
         .createAddressingQName("ReplyTo"));
      if (replyTo != null)
         replyTo.discard();

      OMElement from = header.getFirstChildWithName(AS4Util
         .createAddressingQName("From"));
      if (from != null)
         from.discard();

      OMElement messageID = header.getFirstChildWithName(AS4Util
         .createAddressingQName("MessageID"));
      if (messageID != null)
         messageID.discard();

      OMElement action = header.getFirstChildWithName(AS4Util
         .createAddressingQName("Action"));
      if (action != null)
         action.discard();
   }

   /**
    * @return The message context
    */
   public MessageContext getMessageContext()
   {
      return this.msgContext;
   }

   /**
    * @return The message
    */
   public Message getMessage()
   {
      return this.message;
   }

   /**
    * @param isGeneralFault
    *           Is it a general SOAP fault?
    */
   public void setIsGeneralFault(boolean isGeneralFault)
   {
      this.isGeneralFault = isGeneralFault;
   }
}
