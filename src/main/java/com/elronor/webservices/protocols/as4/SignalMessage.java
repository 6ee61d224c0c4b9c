/*
 * Represents an ebMS eb:SignalMessage header block, both when it is built for sending and when a
 * received one is handled as a receipt, pull request or error. For received errors,
 * handleErrorMessage parses every eb:Error child into Error objects and groups them in
 * messageIdErrorsMap by the id of the message they refer to. It then checks all errors against the
 * signal's RefToMessageId, or handles each group on its own; both paths end in
 * processMessageInError, which publishes an event and moves the referenced message's state. For
 * outgoing signals, create builds the element with a MessageInfo that carries RefToMessageId.
 * postCreate then sets the response routing, document type and unpackaged state for
 * backend-generated signals before delegating to the superclass. messageIdErrorsMap is filled only
 * by initializeErrorList, so the error lookup helpers depend on handleErrorMessage having run
 * first.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class SignalMessage extends AS4Message
{
   /**
    * Maps each refToMessageInError value to the errors aimed at that message; a blank attribute is
    * replaced by the signal's RefToMessageId. HashMap allows a null key, which occurs when both
    * ids are absent. It stays null until initializeErrorList runs.
    */
   private Map<String, ErrorList> messageIdErrorsMap;

   /**
    * This class is for to organize a list of errors which belong to
    * a single message in error
    * 
    */
   private class ErrorList
   {
      /**
       * Holds the errors in the document order of their eb:Error elements; getErrorList hands out
       * this live list rather than a copy.
       */
      private ArrayList<Error> errorList;

      public ErrorList()
      {
         errorList = new ArrayList<Error>();
      }

      public void addError(Error error)
      {
         errorList.add(error);
      }

      public ArrayList<Error> getErrorList()
      {
         return errorList;
      }
   }

   protected SignalMessage(AS4SOAPHeader messageContainer)
   {
      super(messageContainer, false);
   }

   /**
    * Creates an instance of SignalMessage based on an existing OMElement.
    * The message is marked as an asynchronous response when it does not
    * refer to another message.
    * @param messageContainer
    *           the SOAP Header in which the ebXML Header will be contained
    * @param messageElement
    *           the existing element of the signal message
    */
   public SignalMessage(AS4SOAPHeader messageContainer, OMElement messageElement)
   {
      super(messageContainer, messageElement, false);
      // The check uses the container's collaboration Message, not the parsed element: a signal
      // with no linked original is flagged as an asynchronous response.
      if (messageContainer.getMessage().getRefToMessage() == null)
      {
         messageContainer.getMessage().setMetadata("IsAsynchronousResponse", "true");
      }
   }

   private Error getErrorMessage(OMElement errorElement) throws AS4Exception
   {
      com.elronor.webservices.protocols.as4.Error error = new com.elronor.webservices.protocols.as4.Error(
            messageContainer, errorElement);
      // parseErrorElements may throw AS4Exception for a malformed element, which aborts the
      // grouping of all errors in initializeErrorList.
      error.parseErrorElements(errorElement);
      return error;
   }

   private void initializeErrorList(String refToMessageId) throws AS4Exception
   {
      // Rebuilt on every call, so each call regroups the errors from scratch instead of adding to
      // an earlier result.
      messageIdErrorsMap = new HashMap<String, ErrorList>();
      Iterator errorElements = getErrorElements();
      while (errorElements.hasNext())
      {
         OMElement errorElement = (OMElement) errorElements.next();
         Error error = getErrorMessage(errorElement);

         String refToMessageInError = error.getRefToMessageInError();
         /*
          * There is an edge case that receiver uses original message's
          * messageId as the refToMessageInError of eb:Error element. To
          * defensively secure against this, set the messageId of the original
          * message to refToMessageInError if it is null.
          */
         if (StringUtil.isNullEmptyOrBlank(refToMessageInError))
         {
            // Example: with RefToMessageId "m1", an eb:Error without the attribute is filed under
            // "m1". If RefToMessageId is also blank, that blank value becomes the key, or null
            // when it is absent.
            refToMessageInError = refToMessageId;
         }

         // Get-or-create step: errors for the same id share one ErrorList in arrival order.
         ErrorList errorList = messageIdErrorsMap.get(refToMessageInError);
         if (errorList == null)
         {
            errorList = new ErrorList();
            messageIdErrorsMap.put(refToMessageInError, errorList);
         }

         errorList.addError(error);
      }
   }

   private ArrayList<Error> getAllErrors()
   {
      ArrayList<Error> allErrorList = new ArrayList<Error>();
      // Requires initializeErrorList to have run. Order across groups follows HashMap iteration,
      // while order within a group is kept.
      Iterator<Map.Entry<String, ErrorList>> it = messageIdErrorsMap.entrySet().iterator();
      while (it.hasNext())
      {
         Map.Entry<String, ErrorList> entry = it.next();
         ErrorList errorList = entry.getValue();
         allErrorList.addAll(errorList.getErrorList());
      }
      return allErrorList;
   }

   private Set<String> getRefToMessageInErrorList()
   {
      // Returns the map's live key set, or null before initializeErrorList.
      return (messageIdErrorsMap != null) ? messageIdErrorsMap.keySet() : null;
   }

   private ArrayList<Error> getErrorListByRefToMessageInError(String refToMessageId)
   {
      if (messageIdErrorsMap == null)
      {
         return null;
      }
      ErrorList errorList = messageIdErrorsMap.get(refToMessageId);
      return (errorList != null) ? errorList.getErrorList() : null;
   }

   /**
    * Used when the signal carries a RefToMessageId: every error must point at that id, and all
    * errors are then merged into one event and one state update.
    */
   private void processAllError(Message receivedMessage, String refToMessageId) throws AS4Exception
   {
      ArrayList<Error> errors = getAllErrors();
      for (Error error : errors)
      {
         String refToMessageInError = error.getRefToMessageInError();
         // Example: RefToMessageId "m1" and an error whose own attribute is "m2" raise
         // VALUE_INCONSISTENT before any event or state change; an error with no attribute passes.
         if (!StringUtil.isNullEmptyOrBlank(refToMessageInError) && !refToMessageInError.equals(refToMessageId))
         {
            throw new AS4Exception(
                  receivedMessage,
                  ErrorType.VALUE_INCONSISTENT,
                  "eb:Error element does not relate to the message referred by eb:SignalMessage/eb:MessageInfo/eb:RefToMessageId("
                        + refToMessageId + ")");
         }
      }

      String errorEventDetail = AS4Util.getErrorDetails(errors);
      boolean isFailureSeverity = AS4Util.isFailureSeverity(errors);

      /**
       * Find the message-in-error.
       */
      Message messageInError = null;

      // A synchronous signal or a backend-generated error already has its original linked on the
      // received message; otherwise the original is looked up by id.
      if (isSyncSignalMessage() || AS4Util.isBackendGeneratedError(receivedMessage))
      {
         messageInError = receivedMessage.getRefToMessage();
      }
      else
      {
         messageInError = AS4Util.findOriginalMessageByMessageId(receivedMessage, refToMessageId, true);
      }

      processMessageInError(messageInError, errorEventDetail, isFailureSeverity);
   }

   /**
    * Without a RefToMessageId, each referenced message gets its own event and state update, judged
    * only by the severity of its own group of errors.
    */
   private void processErrorByList(Message receivedMessage) throws AS4Exception
   {
      Set<String> refToMessageInErrorList = getRefToMessageInErrorList();
      Iterator i = refToMessageInErrorList.iterator();
      while (i.hasNext())
      {
         String refToMessageInError = (String) i.next();
         ArrayList<Error> errors = getErrorListByRefToMessageInError(refToMessageInError);

         boolean isFailureSeverity = AS4Util.isFailureSeverity(errors);
         String errorEventDetail = AS4Util.getErrorDetails(errors);

         // Groups keyed by a null or blank id are skipped here; the case where every error lacks
         // an id is handled earlier in handleErrorMessage.
         if (!StringUtil.isNullEmptyOrBlank(refToMessageInError))
         {
            Message messageInError = AS4Util.findOriginalMessageByMessageId(receivedMessage, refToMessageInError, true);

            processMessageInError(messageInError, errorEventDetail, isFailureSeverity);
         }
      }
   }

   /**
    * Process message-in-error : publish a
    * Messaging_Message_UnexpectedProcessingError event and update the state
    * of the message in error.
    * 
    * @param messageInError
    * @param errorEventDetail
    * @param isFailureSeverity
    */
   private void processMessageInError(Message messageInError, String errorEventDetail, boolean isFailureSeverity)
   {
      // Read once; it decides the event label and whether the received message is retyped as a
      // SOAP Fault with text/xml content.
      boolean hasFault = messageContainer.getMessageContext().getEnvelope().hasFault();

      Message receivedMessage = messageContainer.getMessage();
      /*
       * Publish an event when receiving a signal message containing failure
       * information
       */
      if (isFailureSeverity)
      {
         if (hasFault)
         {
            receivedMessage.setMetadata("DocumentType", "SOAP Fault");
            receivedMessage.setContentMimeType("text/xml");
         }

         // The event is published against the received signal, not the message in error, and
         // before the null check below, so an error whose original cannot be found still produces
         // an event.
         Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
               new ExtendedEventContent((hasFault ? "SOAP Fault" : "Error"), errorEventDetail));
      }
      else
      { // Warning case
         Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
               new ExtendedEventContent("Warning", errorEventDetail));
      }

      if (messageInError == null)
      {
         return;
      }

      // Fragments lock on their GroupId and a split source on its own MessageId, so a source and
      // its fragments share one token. refresh then reloads the message, so the state checks below
      // see current data.
      if (AS4Util.isFragment(messageInError) || AS4Util.isSplittingSourceMessage(messageInError))
      {
         String groupId = AS4Util.isFragment(messageInError) ? messageInError.getMetadata("GroupId") : messageInError
               .getMetadata("MessageId");
         TokenManager.getInstance().getToken(groupId,
               new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
         messageInError.refresh();
      }

      try
      {
         if (isFailureSeverity)
         {
            // A message that is already rejected is left as it is. A backend-generated error
            // rejects the original, while an error from the partner only marks it as not
            // delivered.
            if (!messageInError.isRejected())
            {
               if (AS4Util.isBackendGeneratedError(receivedMessage))
               {
                  AS4Util.rejectMessage(messageInError, errorEventDetail);
               }
               else
               {
                  /**
                   * In this case, only set the message in error to failed.
                   */
                  AS4Util.setDeliveredState(receivedMessage, messageInError, false);

                  /**
                   * For split message, message state regression is needed.
                   */
                  if (AS4Util.isFragment(messageInError) || AS4Util.isSplittingSourceMessage(messageInError))
                  {
                     AS4Util.scheduleFragmentProcessor(messageInError, receivedMessage, false);
                  }
               }
            }
         }
         else
         {
            // A signal with only warnings counts as successful delivery of the message in error.
            AS4Util.setDeliveredState(receivedMessage, messageInError, true);
         }
      }
      catch (IllegalStateTransitionException ilse)
      {
         // Do nothing and leave message messageInError in original
         // state.
      }
   }

   /**
    * Resolves the id from the original linked to the container's message. It prefers the MessageId
    * in the original UserMessage header, and for a fragment whose header gives no id it falls back
    * to GroupId. It returns null when no original is linked.
    */
   protected String getOriginalMessageId() throws XMLStreamException, AS4Exception
   {
      MessageContext msgContext = messageContainer.getMessageContext();
      Message originalMessage = AS4Util.getOriginalMessage(messageContainer.getMessage());
      if (originalMessage != null)
      {
         UserMessage msg = AS4Util.getOriginalUserMessage(msgContext, originalMessage);
         String originalMsgId = (msg != null) ? msg.getMessageId() : null;
         if (AS4Util.isFragment(originalMessage) && StringUtil.isNullEmptyOrBlank(originalMsgId))
         {
            originalMsgId = originalMessage.getMetadata("GroupId");
         }

         return originalMsgId;
      }
      return null;
   }

   protected OMElement create() throws PartyManagerException, CollaborationManagerException, XMLStreamException,
         AS4Exception
   {
      // The superclass builds MessageInfo, and the override below appends RefToMessageId to it.
      messageElement = fac.createOMElement("SignalMessage", eb);
      OMElement messageInfo = createMessageInfo();
      messageElement.addChild(messageInfo);
      return messageElement;
   }

   protected void postCreate(SOAPHeaderBlock headerBlock) throws AxisFault, CollaborationManagerException,
         XMLStreamException, AS4Exception
   {
      Message message = messageContainer.getMessage();
      {
         // reset protocol
         boolean isBackendGeneratedSignal = AS4Util.isBackendGeneratedError(message)
               || AS4Util.isBackendGeneratedReceipt(message);
         // A backend-generated error or receipt is linked to its original here. If that original
         // expects a synchronous response generated in the backend, the signal's routing is chosen
         // by whether the original's connection is still in the cache.
         if (isBackendGeneratedSignal)
         {
            String refMessageId = super.getRefToMessageId();
            if (!StringUtil.isNullEmptyOrBlank(refMessageId))
            {
               Message originalMessage = AS4Util.findOriginalMessageByMessageId(message, refMessageId, false);
               if (AS4Util.isSyncRespGenInBackend(originalMessage))
               {
                  String connectionId = originalMessage.getMetadata("ConnectionId");
                  // If the cached connection still exists, the signal reuses it through a
                  // synchronous exchange point; if it is gone, the signal is sent as an
                  // asynchronous response instead.
                  Connection connection = ConnectionCache.getInstance().find(connectionId);
                  if (connection != null)
                  {
                     message.setMetadata("ConnectionId", connectionId);

                     // set sync flag
                     message.setMetadata("ws.IsSyncResponse", "true");

                     HttpExchangePoint ep = new SynchronousExchangePoint();
                     ep.setEnabled(true);
                     ep.setDoBackup(true);
                     message.getBinaryCollaboration().getBusinessProtocol().setExchangePoint(ep);
                  }
                  else
                  {
                     message.setMetadata("IsAsynchronousResponse", "true");
                  }
               }
               // The link is set even when no synchronous route applies, so later steps such as
               // getOriginalMessageId can reach the original.
               message.setRefToMessage(originalMessage);
            }
         }

         if (AS4Util.isAS4AsyncResponse(message) || isBackendGeneratedSignal)
         {
            // set message to response
            message.setType(2);

            // set document type to receipt
            message.setMetadata("DocumentType", "Receipt");

            // The unpackaged state is rebuilt with protocol RAW 1.0 and the message's own
            // MessageId, and paired with the current content.
            UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
            state.setMessagingProtocol("RAW", "1.0");
            state.setMessageId(message.getMetadata("MessageId"));
            message.setUnpackagedState(state, message.getContent());
         }

         // handle ebms error signal
         if (AS4Util.isBackendGeneratedError(message))
         {
            // Runs before super.postCreate, so error grouping and state updates on the original
            // also happen while an outgoing backend error is built.
            handleErrorMessage();
         }

         super.postCreate(headerBlock);
      }

   }

   protected OMElement createMessageInfo() throws XMLStreamException, AS4Exception
   {
      OMElement messageInfoElement = super.createMessageInfo();
      // add reference to original message id
      Message message = messageContainer.getMessage();
      String documentType = message.getMetadata("DocumentType");
      try
      {
         // The id comes from the linked original first, then from RefToMessageId metadata; if both
         // are absent, no RefToMessageId element is written.
         String refToMessageId = getOriginalMessageId();
         if (refToMessageId == null)
         {
            refToMessageId = message.getMetadata("RefToMessageId");
         }
         if (refToMessageId != null)
         {
            OMElement refToMessageIdElement = fac.createOMElement("RefToMessageId", eb);
            refToMessageIdElement.setText(refToMessageId);
            messageInfoElement.addChild(refToMessageIdElement);
         }
      }
      catch (AS4Exception ase)
      {
         // A failed lookup is tolerated only for a message whose DocumentType is "SOAP Fault";
         // MessageInfo is then emitted without RefToMessageId. Any other document type rethrows.
         if (StringUtil.isNullEmptyOrBlank(documentType) || !documentType.equals("SOAP Fault"))
         {
            throw ase;
         }
      }
      return messageInfoElement;
   }

   /**
    * When the header has no RefToMessageId, this returns the first non-blank refToMessageInError
    * attribute in document order, then the linked original's MessageId. The handlers below call
    * super.getRefToMessageId so they see only the header value.
    */
   public String getRefToMessageId() throws AS4Exception
   {
      String refToMessageId = super.getRefToMessageId();
      if (StringUtil.isNullEmptyOrBlank(refToMessageId))
      {
         if (hasErrors())
         {
            Iterator errorElements = getErrorElements();
            while (errorElements.hasNext())
            {
               OMElement errorElement = (OMElement) errorElements.next();
               String refToMessageInError = errorElement.getAttributeValue(AS4Util
                     .createNoNamespaceQName("refToMessageInError"));
               if (!StringUtil.isNullEmptyOrBlank(refToMessageInError))
               {
                  return refToMessageInError;
               }
            }
         }

         Message originalMessage = AS4Util.getOriginalMessage(messageContainer.getMessage());
         if (originalMessage != null)
         {
            return originalMessage.getMetadata("MessageId");
         }
      }
      // May still be null or blank when no fallback produced an id.
      return refToMessageId;
   }

   public OMElement getReceiptElement()
   {
      return AS4Util.getAS4ChildElement(messageElement, "Receipt");
   }

   public OMElement getPullRequestElement()
   {
      return AS4Util.getAS4ChildElement(messageElement, "PullRequest");
   }

   public Iterator getErrorElements()
   {
      // Returns direct children named Error in the ebMS 3.0 namespace; each call builds a fresh
      // iterator, so hasErrors consumes nothing that other callers depend on.
      return messageElement.getChildrenWithName(AS4Util.createEBMS30QName("Error"));
   }

   public boolean hasErrors()
   {
      Iterator errorElement = getErrorElements();
      return (errorElement != null && errorElement.hasNext()) ? true : false;
   }

   /**
    * Zero eb:Receipt children give false and exactly one gives true; two or more raise
    * INVALID_HEADER with an XPath to this element.
    */
   public boolean hasReceipt() throws AS4Exception
   {
      // check for eb:Receipt elements.
      Iterator receiptElements = messageElement.getChildrenWithName(AS4Util.createEBMS30QName("Receipt"));
      if (receiptElements == null || !receiptElements.hasNext())
         return false;
      receiptElements.next();
      if (receiptElements.hasNext())
         throw new AS4Exception(messageContainer.getMessage(), ErrorType.INVALID_HEADER,
               "SignalMessage contain multiple eb:Receipt elements", "//SOAPHeader/" + prepareXPath(messageElement));

      return true;
   }

   public boolean hasPullRequest() throws AS4Exception
   {
      // check for eb:PullRequest elements.
      Iterator pullReqElements = messageElement.getChildrenWithName(AS4Util.createEBMS30QName("PullRequest"));
      if (pullReqElements == null || !pullReqElements.hasNext())
         return false;
      pullReqElements.next();
      // Same rule as hasReceipt; the signal type is tagged only when exactly one eb:PullRequest is
      // present.
      if (pullReqElements.hasNext())
         throw new AS4Exception(messageContainer.getMessage(), ErrorType.INVALID_HEADER,
               "SignalMessage contain multiple eb:PullRequest elements", "//SOAPHeader/" + prepareXPath(messageElement));
      messageContainer.getMessage().setMetadata("ebXML.SignalType", "ebXML.PullRequest");

      return true;

   }

   /**
    * Tags the signal as an error, groups the errors, handles the case where every error lacks an
    * id, and then takes the per-RefToMessageId path or the per-group path.
    */
   public void handleErrorMessage() throws AS4Exception
   {
      // Since error may not be based on a previous message --
      // initial ebxml message could contain errors, track error immediately.
      String refToMessageId = super.getRefToMessageId();
      Message receivedMessage = messageContainer.getMessage();
      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Error");

      initializeErrorList(refToMessageId);
      Set<String> refToMessageInErrorList = getRefToMessageInErrorList();

      /*
       * There is an edge case that RefToMessageId is missing and all eb:Error
       * elements do not contain refToMessageInError attribute.
       */
      if (StringUtil.isNullEmptyOrBlank(refToMessageId) && refToMessageInErrorList.contains(null)
            && refToMessageInErrorList.size() == 1)
      {
         Message originalMessage = messageContainer.getMessage().getRefToMessage();
         ArrayList<Error> errors = getAllErrors();
         String errorEventDetail = AS4Util.getErrorDetails(errors);

         boolean isFailureSeverity = AS4Util.isFailureSeverity(errors);
         processMessageInError(originalMessage, errorEventDetail, isFailureSeverity);
      }

      if (!StringUtil.isNullEmptyOrBlank(refToMessageId))
      {
         processAllError(receivedMessage, refToMessageId);
      }
      else
      {
         // Still runs after the branch above, but it skips the null key, so the linked message is
         // not processed twice.
         processErrorByList(receivedMessage);
      }
   }

   /**
    * The validator first finds the original and then checks the receipt against it. The finally
    * block runs on success and on failure: if the original was found but validation threw, the
    * original is marked not delivered, UnexpectedResponse is published, and the exception still
    * propagates.
    */
   public void handleReceiptMessage() throws AS4Exception, PartyManagerException, CollaborationManagerException,
         IllegalStateTransitionException
   {
      OMElement receiptElement = getReceiptElement();
      Message receivedMessage = messageContainer.getMessage();
      String refToMessageId = super.getRefToMessageId();
      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Receipt");
      ReceiptValidator validator = new ReceiptValidator(receivedMessage, refToMessageId, receiptElement);
      Message originalMessage = null;
      boolean validReceipt = false;

      try
      {
         originalMessage = validator.validateOriginalMessage();
         validator.validateReceipt(messageContainer.getMessageContext(), originalMessage);
         validReceipt = true;
      }
      finally
      {
         // When no original was found, no state, link or event is changed.
         if (originalMessage != null)
         {
            receivedMessage.setRefToMessage(originalMessage);

            AS4Util.setDeliveredState(receivedMessage, originalMessage, validReceipt);

            /**
             * For split message, message state regression is needed.
             */
            if (AS4Util.isFragment(originalMessage) || AS4Util.isSplittingSourceMessage(originalMessage))
            {
               AS4Util.scheduleFragmentProcessor(originalMessage, receivedMessage, validReceipt);
            }

            Event.publish(validReceipt ? EventType.Messaging_Message_ResponseReceived
                  : EventType.Messaging_Message_UnexpectedResponse, originalMessage);
         }
      }
   }

   /**
    * Expects exactly one eb:PullRequest child, as hasPullRequest verifies; the mpc attribute is
    * stored as found, or as null when it is absent.
    */
   public void handlePullRequest() throws AS4Exception, CollaborationManagerException, IllegalStateTransitionException
   {
      OMElement pullRequestElement = getPullRequestElement();
      Message receivedMessage = messageContainer.getMessage();
      String mpc = pullRequestElement.getAttributeValue(AS4Util.createNoNamespaceQName("mpc"));
      receivedMessage.setMetadata("ebXML.MessagePartitionChannel", mpc);
      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.PullRequest");
   }
}
