/*
 * Chooses which AS4Message subclass handles a Message, for both directions. Outbound,
 * getOutboundAS4Message looks at the fragment flag, the referenced original message, the document
 * type and the backend and pull-request flags, and returns a fragment, error, receipt, pull
 * request or user message; AS4SOAPHeader.createMessage then drives that object through preCreate,
 * create and postCreate. Inbound, createAS4Message reads the eb:Messaging and MessageFragment
 * headers, sets the Message's type and signal metadata, copies MessageId and RefToMessageId onto
 * it, and stores the parsed object under the "as4.message" context property.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Used for creating AS4Messages.
 * 
 */
public class As4MessageFactory
{

   /**
    * Used on the outbound side.
    * 
    * @param container
    *           The AS4SOAPHeader
    * @return the as4Message
    * @throws AxisFault
    */
   public static AS4Message getOutboundAS4Message(AS4SOAPHeader container)
      throws AxisFault
   {
      Message message = container.getMessage();
      // The fragment test comes first, so a fragment is never classed as a response or user
      // message even when it refers to an original message.
      if (AS4Util.isFragment(message))
         return new MessageFragment(container);

      // A non-null original message marks this as an answer to an earlier message; the branches
      // below try, in this order, general SOAP fault, error response, re-routed user message and
      // receipt.
      Message refToMessage = AS4Util.getOriginalMessage(message);
      if (refToMessage != null)
      {
         String documentType = message.getMetadata("DocumentType");
         // Only the exact document type "SOAP Fault" selects ERROR_SOAP_FAULT, and this test wins
         // over an error code on the original message.
         if (!StringUtil.isNullEmptyOrBlank(documentType)
            && documentType.equals("SOAP Fault"))
            return new Error(container, Error.ERROR_SOAP_FAULT); // general SOAP
                                                                 // fault in
                                                                 // response
                                                                 // of SOAP
                                                                 // fault
         else if (refToMessage.getMetadata("ebXML.Error.Code") != null)
            return new Error(container, Error.ERROR_RESPONSE);
         // Re-routed messages are treated as user messages
         else if (AS4Util.isReRoutedMessage(message))
            return new UserMessage(container);
         else
            return new Receipt(container);
      }

      // Reached only when no original message is found; a backend error wins over a backend
      // receipt, which wins over a pull request.
      if (AS4Util.isBackendGeneratedError(message))
         return new Error(container, Error.ERROR_BACKEND);
      else if (AS4Util.isBackendGeneratedReceipt(message))
         return new Receipt(container);
      else if (AS4Util.isPullRequest(message))
         return new PullRequest(container);

      // Anything unmatched goes out as a UserMessage, the only kind that
      // AS4SOAPHeader.createMessage treats as not synchronous.
      return new UserMessage(container);
   }

   /**
    * Inbound Messages.
    * 
    * @param msgContext
    * @param receivedMessage
    * @throws AxisFault
    */
   public static void createAS4Message(MessageContext msgContext,
      Message receivedMessage) throws AxisFault
   {
      // If getInboundAS4Message throws, this stays null and null is stored; if only a later id
      // setter throws, the parsed object is still stored.
      AS4Message as4Message = null;

      try
      {
         AS4SOAPHeader container = new AS4SOAPHeader(msgContext,
            receivedMessage);
         as4Message = getInboundAS4Message(container, msgContext.getEnvelope()
            .getHeader());

         setMessageId(receivedMessage, as4Message);
         // Fragments get a MessageId but skip the RefToMessageId copy.
         if (!AS4Util.isFragment(receivedMessage))
            setRefToMessageId(receivedMessage, as4Message);
      }
      catch (AS4Exception e)
      {
      }

      msgContext.setProperty("as4.message", as4Message);
   }

   private static AS4Message
      getInboundAS4Message(AS4SOAPHeader container, SOAPHeader header)
         throws AS4Exception
   {
      OMElement messageElement;
      Message message = container.getMessage();

      OMElement messaging = AS4Util.getAS4ChildElement(header, "Messaging");
      OMElement messageFragment = AS4Util.getMFElement(header,
         "MessageFragment");

      // A header with neither element is rejected as INVALID_HEADER, pointing at the SOAP header.
      if (messaging == null && messageFragment == null)
         throw new AS4Exception(message, ErrorType.INVALID_HEADER,
            "Missing element(Messaging or MessageFragment)",
            "//SOAPHeader/");

      // A MessageFragment header takes priority; the outbound side adds a Messaging header only to
      // fragment number 1, so the UserMessage copy may be absent. Type 4 is also used below for
      // pull requests.
      if (messageFragment != null)
      {
         message.setType(4);
         UserMessage userMessageCopy = null;
         if (messaging != null)
         {
            messageElement = AS4Util.getAS4ChildElement(messaging,
               "UserMessage");
            if (messageElement != null)
            {
               userMessageCopy = new UserMessage(container, messageElement);
               message.setMetadata("UserMessage", messageElement.toString());
            }
         }
         return new MessageFragment(container, messageFragment, userMessageCopy);
      }

      // Here messaging is non-null, since the fragment branch and the missing-element check have
      // already returned or thrown.
      messageElement = AS4Util.getAS4ChildElement(messaging, "UserMessage");
      if (messageElement != null)
      {
         message.setType(1);
         message.setMetadata("UserMessage", messageElement.toString());
         return new UserMessage(container, messageElement);
      }

      // Either User or Signal Message expected
      messageElement = AS4Util.getAS4ChildElement(messaging, "SignalMessage");
      if (messageElement == null)
         throw new AS4Exception(message, ErrorType.INVALID_HEADER,
            "Missing eb:UserMessage or eb:SignalMessage element",
            "//SOAPHeader/eb:Messaging");

      SignalMessage signalMessage = new SignalMessage(container,
         messageElement);

      // Type 1 and a null signal type remain when the signal has no error, receipt or pull
      // request; errors win over receipts, which win over pull requests. The finally block writes
      // type and signal type even if a check throws.
      int type = 1;
      String signalAction = null;
      try
      {
         if (signalMessage.hasErrors())
         {
            type = 2;
            signalAction = "ebXML.Error";
         }
         else if (signalMessage.hasReceipt())
         {
            type = 2;
            signalAction = "ebXML.Receipt";
         }
         else if (signalMessage.hasPullRequest())
         {
            type = 4;
            signalAction = "ebXML.PullRequest";
         }
      }
      finally
      {
         message.setType(type);
         message.setMetadata("ebXML.SignalType", signalAction);
      }

      return signalMessage;
   }

   /**
    * Sets the inbound Message Id.
    * 
    * @param receivedMessage
    *           The Message record
    * @param as4Message
    *           The AS4Message
    * @throws AS4Exception
    */
   private static void setMessageId(Message receivedMessage,
      AS4Message as4Message) throws AS4Exception
   {
      receivedMessage.setMetadata("MessageId", as4Message.getMessageId());
   }

   /**
    * Sets the inbound RefToMessageId.
    * 
    * @param message
    *           The Message record
    * @param as4Message
    *           The AS4Message
    * @throws AS4Exception
    */
   private static void setRefToMessageId(Message message, AS4Message as4Message)
      throws AS4Exception
   {
      String refToMessageId = as4Message.getRefToMessageId();
      // With no reference, any existing RefToMessageId metadata is left untouched.
      if (refToMessageId != null)
         message.setMetadata("RefToMessageId", refToMessageId);
   }
}
