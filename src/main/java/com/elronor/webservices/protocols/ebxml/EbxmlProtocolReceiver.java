package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.ReceiverDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAUtil;
import com.elronor.webservices.protocols.AbstractWSProtocolReceiver;
import com.elronor.webservices.protocols.FaultProcessedException;
import com.elronor.webservices.protocols.ReceiveProcessingCompletedException;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlAckMsg;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlErrorMsg;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlPongMsg;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlStatusResponseMsg;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlUtil;
import com.elronor.webservices.protocols.ebxml.utils.SOAPFaultMsg;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidator;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidatorException;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidatorFactory;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidatorFactoryException;
import com.elronor.webservices.protocols.ebxml.validators.MsgSemanticsValidator;
import com.elronor.webservices.protocols.ebxml.validators.MsgSemanticsValidatorException;
import com.elronor.webservices.protocols.ebxml.validators.MsgSemanticsValidatorFactory;
import com.elronor.webservices.protocols.ebxml.validators.MsgSemanticsValidatorFactoryException;
import com.elronor.webservices.soap.security.EncryptionType;
import com.elronor.webservices.soap.security.SOAPMessageNotSignedException;
import com.elronor.webservices.soap.security.SOAPMessageSignatureException;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.apache.log4j.Logger;

/**
 *  Receives an ebXML Message and passes it to MessagingHandler for processing.  The MessageHandler
 *  expects a single payload per Message Object, therefore the payloads are parsed into separate Message
 *  Objects prior to passing into the MessagingEngine.
 */
public class EbxmlProtocolReceiver extends AbstractWSProtocolReceiver {

   /**
    * Log4j logger for this class
    */
   private static final Logger logger = Logger.getLogger(EbxmlProtocolReceiver.class);

   /**
    * Set by each receive and read by the helpers, so an instance serves one receive at a time.
    */
   protected Ebxml2Message ebxmlMessage;
   /**
    * True only while createAcknowledgement closes the synchronous connection with no content.
    */
   protected boolean shouldSynchronousConnectionBeClosed = false;

   /**
    * Constructor.
    */
   public EbxmlProtocolReceiver() {
      // Defaults to ebXML 2.0, the protocol and version this class stamps on the states it builds.
      super("ebXML", "2.0");
   }

   /**
    * Constructor for a given business protocol type and version.
    */
   public EbxmlProtocolReceiver(String businessProtocolType, String businessProtocolVersion) {
      super(businessProtocolType, businessProtocolVersion);
   }

   /**
    * Receives an ebXML Message and passes it to the MessageHandler for processing.
    * @param receivedMessage The ebXML Message to receive
    * @return Message[] containing the received Message, its payload Messages and signal Messages, as applicable
    */
   @Override
   public Message[] receive(Message receivedMessage) {
      if (logger.isInfoEnabled()) {
         logger.debug("EbxmlProtocolReceiver starting Message receive");
      }

      // The received Message is always the first entry; payload copies and signals follow it.
      ArrayList<Message> results = new ArrayList<Message>();
      results.add(receivedMessage);
      initializeReceivedMessage(receivedMessage);
      contentSource = new VirtualDataInputStream(receivedMessage.getContent());

      // The steps run in this order for a reason. The parse must come first because every later
      // step reads ebxmlMessage. Parties must be resolved before setPSE, which looks up the
      // receiver. setPSE and initializeCpa must precede decryption, signature checking and CPA
      // validation, which need the PSE and the Cpa. decryptPayloads and validateSignature must
      // precede handleMessage, because buildUnpackagedState reads wasEncrypted, wasSigned and the
      // signature results these steps leave behind.
      try {
         validateResponse();
         parseEbxmlMessage(receivedMessage);
         setHTTPResponseCode();
         handleSOAPFault();
         setParties();
         setMessageMetadata(receivedMessage, ebxmlMessage);
         setPSE(results);
         initializeCpa(results);
         validateMessageSemantics(results);
         decryptPayloads(results);
         validateSignature(results);
         validateAgainstCpa(results);
         closeConnectionIfRequestIsAsync();
         handleMessage(results);
      }
      catch (UnrecoverableReceiveException e) {
         logger.error("Error receiving ebXML Message", e);
         // A null event type falls back to UnexpectedProcessingError, and null extended content
         // falls back to the exception message.
         receivedMessage.reject((null == e.getEventType() ? EventType.Messaging_Message_UnexpectedProcessingError : e.getEventType()), (e.getExtendedEventContent() == null ? new ExtendedEventContent("Error", e.getMessage()) : e.getExtendedEventContent()));
      }
      catch (IllegalStateTransitionException iste) {
         logger.error("Acknowledgement received for message that is not in ProducedMessageState.");
         receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse, new ExtendedEventContent("Error", iste.getMessage()));
      }
      catch (FaultProcessedException fpe) {
         if (logger.isDebugEnabled()) {
            logger.debug("Received SOAP Fault message: " + fpe.getMessage());
         }
      }
      catch (ReceiveProcessingCompletedException rpce) {
         if (logger.isDebugEnabled()) {
            logger.debug(rpce.getMessage());
         }
      } finally {
         // The content stream is closed on every path, including unrecoverable failures.
         StreamUtil.ensureClosed(contentSource);
         // The connection is force-closed with 500 only when the received Message was rejected and
         // results still holds nothing but it. Once any payload or signal Message has been added,
         // answering the sender is left to that processing.
         if (isRejectedWithNoSignal(results)) {
            if (logger.isDebugEnabled()) {
               logger.debug("Received ebXML Message was rejected, closing connection: " + receivedMessage.getMetadata("ConnectionId"));
            }
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
         }
      }

      if (logger.isDebugEnabled()) {
         logger.debug("EbxmlProtocolReceiver finished Message receive");
      }

      return results.toArray(new Message[results.size()]);
   }

   private void initializeReceivedMessage(Message receivedMessage) {
      this.receivedMessage = receivedMessage;
   }

   /**
    * Tests if the received Message results is rejected and contains no signal messages.
    *
    * @param results - List of processed received messages.
    * @return True if the received Message is rejected and no signal messages are present.
    */
   private boolean isRejectedWithNoSignal(ArrayList results) {
      // Relies on receive() always putting the received Message at index 0 before anything else is
      // added.
      return ((Message) results.get(0)).isRejected() && results.size() == 1;
   }

   private void initializeCpa(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         boolean requireCpa = CpaMessageValidatorFactory.getInstance().isCPARequired();
         // A missing or blank CPAId fails even when the factory says a Cpa is not required. Only
         // an unknown CPAId is tolerated in that case.
         if (StringUtil.isNullEmptyOrBlank(ebxmlMessage.getCPAId())) {
            throw new CpaException("ebXML CPAId element is missing or empty");
         }
         Cpa cpa = Cpa.getCpa(ebxmlMessage.getCPAId());
         if (cpa != null) {
            CPPAUtil.validateCpa(cpa);
         } else if (requireCpa) {
            throw new CpaException("Could not retrieve Cpa for CPAId " + ebxmlMessage.getCPAId());
         }
         // May store null when no Cpa is required and none matches. In that case both XMLENC
         // decryption and CPA validation are skipped later.
         ebxmlMessage.setCpa(cpa);
      }
      catch (CpaException e) {
         Message error = handleUnrecoverableCpaException(e);
         // The error Message's ebXML.SignalType decides the route: a SOAP Fault or an ebXML MSH
         // error signal on the synchronous connection. The same choice recurs in every failure
         // handler below.
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else {
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("Could not retrieve Cpa for CPAId " + ebxmlMessage.getCPAId() + ", receive processing complete", e);
      }
   }

   /**
    * Checks if the ebXML Message is a SOAP Fault response.  If so, determines if the
    * SOAP Fault was sent synchronously or asynchronosly.  If the SOAP Fault was sent
    * synchronously, rejects the original request.  If the SOAPFault was sent
    * asynchronously, discards the SOAP Fault message.
    * @throws FaultProcessedException If the SOAP Fault message is discarded or processed
    * with the original request message.
    * @throws IllegalStateTransitionException
    */
   protected void handleSOAPFault() throws FaultProcessedException, IllegalStateTransitionException, UnrecoverableReceiveException, ReceiveProcessingCompletedException {
      if (!ebxmlMessage.isFault()) {
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Handling received SOAP Fault Message");
      }

      // The flag passed to createInstance matches what isReceiptMessage would give a signal;
      // buildUnpackagedState uses the same flag for acks, errors, status responses and pongs.
      UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
      state.setMessagingProtocol("ebXML", "2.0");
      receivedMessage.setUnpackagedState(state, receivedMessage.getContent());

      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Fault");
      // Type 2 is the value this class gives every signal Message (Ack, Pong, Error,
      // StatusResponse, outgoing signals).
      receivedMessage.setType(2);
      // A fault arriving on the synchronous connection answers an original request and fails it. A
      // fault arriving on its own is only ignored. Both paths always end by throwing
      // FaultProcessedException.
      if (isSynchronousResponse(receivedMessage)) {
         handleSyncSOAPFault();
      } else {
         String reason = "Ignoring message due to aynschronous SOAP fault: " + ebxmlMessage.getSOAPFault().getFaultString();
         receivedMessage.setIgnoredState(reason);
         throw new FaultProcessedException(reason);
      }
   }

   /**
    * Handles the SOAP Fault message if sent with a synchronous response.
    * The original request Message is rejected.
    * @throws FaultProcessedException
    * @throws IllegalStateTransitionException
    */
   protected void handleSyncSOAPFault() throws FaultProcessedException, IllegalStateTransitionException {
      Message originalMsg = receivedMessage.getRefToMessage();
      SOAPFault fault = ebxmlMessage.getSOAPFault();
      Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage, new ExtendedEventContent("SOAP Fault", fault.getFaultString()));
      if (originalMsg != null && !originalMsg.isRejected()) {
         // The original request is marked delivered against this fault. Its false flag differs
         // from the true used when acks, pongs and status responses arrive.
         Message.setDeliveredState(originalMsg.getIdentity(), originalMsg.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, true);

         // swap the original message's sender and receiver onto the received message
         receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
         receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
         receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
         receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

         String msgId = originalMsg.getMetadata("MessageId");
         throw new FaultProcessedException("Received SOAP Fault processed, original request Message coreId: " + originalMsg.getCoreId() + " and ebXML MessageId: " + msgId + " has been rejected");
      } else {
         String reason = "Received SOAP Fault processed, original request Message could not be found";
         receivedMessage.setIgnoredState(reason);
         throw new FaultProcessedException(reason);
      }
   }

   /**
    * Handles a Certificate Management Exception encountered when trying to retrieve a Party's
    * PSE.  The received Message is rejected and an ebXML Error Message is created.
    *
    * @param receivedMessage The Message the Exception is encountered against.
    * @param exception The Exception encountered.
    * @return Error or SOAPFault Message to send to Sender Party.
    * @throws UnrecoverableReceiveException
    */
   private Message handleCertificateManagementException(Message receivedMessage, CertificateManagementException exception) throws UnrecoverableReceiveException {
      logger.error(new StringBuilder().append("CertificateManagementException encountered retrieving PSE for LocalParty RoutingId").append(receivedMessage.getReceiverRoutingId().getId()).append(" PSE").append(" - ").append(exception.getMessage()).toString());
      receivedMessage.reject(EventType.Messaging_Message_ValidationFailure, new ExtendedEventContent("Error", exception.getMessage()));
      Message error = null;
      try {
         error = createErrorMessage(receivedMessage, "//SOAPHeader/eb:MessageHeader", ErrorCodeType.SECURITY_FAILURE, SeverityType.ERROR, "CertificateManagementException encountered: " + exception.getMessage());
      } catch (IOException | SOAPException e) {
         error = processUnrecoverableFailure(receivedMessage, e, "handleCertificateManagementException encountered and unrecoverable error creating a SOAP Fault");
      }
      return error;
   }

   /**
    * Handles an unrecoverable Cpa Exception encountered when trying to retrieve a Cpa document.
    * The received Message is rejected and an ebXML Error Message is created.
    *
    * @param exception The Cpa Exception encountered.
    * @return Error or SOAPFault Message to send to Sender Party.
    * @throws UnrecoverableReceiveException
    */
   private Message handleUnrecoverableCpaException(CpaException exception) throws UnrecoverableReceiveException {
      logger.error("CpaException encountered retrieving Cpa for LocalParty RoutingId " + receivedMessage.getReceiverRoutingId().getId() + " and CPAId: " + ebxmlMessage.getCPAId() + " - " + exception.getMessage());
      receivedMessage.reject(EventType.Messaging_Message_ValidationFailure, new ExtendedEventContent("Error", exception.getMessage()));
      Message error = null;
      try {
         error = createErrorMessage(receivedMessage, "//SOAPHeader/eb:MessageHeader/eb:CPAId", ErrorCodeType.NOT_RECOGNIZED, SeverityType.ERROR, "CpaException encountered: " + exception.getMessage());
      } catch (IOException | SOAPException e) {
         error = processUnrecoverableFailure(receivedMessage, e, "CpaException encountered retrieving Cpa for LocalParty RoutingId " + receivedMessage.getReceiverRoutingId().getId() + " and CPAId: " + ebxmlMessage.getCPAId());
      }
      return error;
   }

   /**
    * Handles an CpaMessageValidator Exception encountered when trying to validate the received
    * ebXML document against a Cpa document.
    *
    * @param exception CpaMessageValidator Exception encountered.
    * @return Error or SOAPFault Message to send to Sender Party.
    * @throws UnrecoverableReceiveException
    */
   private Message handleCpaMessageValidatorException(CpaMessageValidatorException exception) throws UnrecoverableReceiveException {
      logger.error("CpaMessageValidatorException encountered validating received ebXML Message against Cpa for LocalParty " + receivedMessage.getReceiverRoutingId().getId() + " and CPAId: " + ebxmlMessage.getCPAId() + " - " + exception.getMessage());
      receivedMessage.reject(EventType.Messaging_Message_ValidationFailure, new ExtendedEventContent("Error", exception.getMessage()));
      Message error = null;
      try {
         // Clears the Cpa before building the error, so EbxmlErrorMsg gets the message without it.
         // Any later getCpa() also returns null.
         ebxmlMessage.setCpa(null);
         error = createErrorMessage(receivedMessage, "//SOAPHeader/eb:MessageHeader/eb:CPAId", ErrorCodeType.NOT_RECOGNIZED, SeverityType.ERROR, "CpaMessageValidatorException encountered: " + exception.getMessage());
      } catch (IOException | SOAPException e) {
         error = processUnrecoverableFailure(receivedMessage, e, "handleCpaMessageValidatorException encountered and unrecoverable error creating a SOAP Fault");
      }
      return error;
   }

   @Override
   protected Message handlePartyManagerException(Message receivedMessage, PartyManagerException exception) throws UnrecoverableReceiveException {
      logger.error("Error determining sender and receiver parties - " + exception.getMessage());
      try {
         // Party failures are always answered with a SOAP Fault, never an ebXML Error Message.
         // This method does not reject the message; setReceiverPartyId and setSenderPartyId do
         // that before throwing.
         return createSOAPFault(receivedMessage, exception); 
      } catch (IOException | SOAPException e) {
         logger.fatal("handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault", e);
         closeConnection(HttpResponseCode.INTERNAL_ERROR);
         throw new UnrecoverableReceiveException("handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault", e);
      }
   }

   /**
    * Handles Xmldsig failures when attempting to validate the signature on a received
    * ebXML document.
    *
    * @param exception Xmldsig Exception encountered.
    * @return Error or SOAPFault Message to send to Sender Party.
    * @throws UnrecoverableReceiveException
    */
   private Message handleSignatureSecureSOAPMessageException(SecureSOAPMessageException exception) throws UnrecoverableReceiveException {
      logger.error("SecureSOAPMessageException encountered validating the XMLDSIG Signature for Message coreId: " + receivedMessage.getCoreId() + " From PartyId: " + receivedMessage.getReceiverRoutingId().getId() + " - " + exception.getMessage());
      receivedMessage.reject(EventType.Messaging_Message_InvalidSignature, new ExtendedEventContent("Error", exception.getMessage()));
      Message error = null;
      try {
         String location = "//soap:Envelope/soap:Header/ds:Signature";
         error = createSecurityErrorMessage(receivedMessage, exception, location);
      } catch (IOException | SOAPException e) {
         error = processUnrecoverableFailure(receivedMessage, e, "handleSecureSOAPMessageException encountered and unrecoverable error creating a SOAP Fault");
      }
      return error;
   }

   /**
    * Handles Xmlenc failures when attempting to decrypt a received ebXML document.
    *
    * @param exception Xmlenc Exception encountered.
    * @return Error or SOAPFault Message to send to Sender Party.
    * @throws UnrecoverableReceiveException
    */
   private Message handleEncryptionSecureSOAPMessageException(SecureSOAPMessageException exception) throws UnrecoverableReceiveException {
      logger.error("SecureSOAPMessageException encountered decrypting the received ebXML Message for Message coreId: " + receivedMessage.getCoreId() + " To PartyId: " + receivedMessage.getReceiverRoutingId().getId() + " - " + exception.getMessage());
      receivedMessage.reject(EventType.Messaging_Message_DecryptionFailure, new ExtendedEventContent("Error", exception.getMessage()));
      Message error = null;
      try {
         String location = "//soap:Envelope/soap:Header/";
         error = createSecurityErrorMessage(receivedMessage, exception, location);
      } catch (IOException | SOAPException e) {
         error = processUnrecoverableFailure(receivedMessage, e, "handleEncryptionSecureSOAPMessageException encountered and unrecoverable error creating a SOAP Fault");
      }
      return error;

   }


   private Message handleIOException(IOException exception) throws UnrecoverableReceiveException {
      logger.error("Unrecoverable IOException encountered processing received ebXML Message " + ebxmlMessage.getMessageId(), exception);
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", exception.getMessage()));
      Message error = null;
      try {
         error = createErrorMessage(receivedMessage, "//SOAPHeader/eb:MessageHeader", ErrorCodeType.UNKNOWN, SeverityType.ERROR, "IOException encountered: " + exception.getMessage());
      } catch (IOException | SOAPException e) {
         error = processUnrecoverableFailure(receivedMessage, e, "Unrecoverable IOException encountered processing received ebXML Message " + ebxmlMessage.getMessageId());
      }
      return error;
   }

   private Message handleSOAPException(SOAPException exception) throws UnrecoverableReceiveException {
      logger.error("Unrecoverable SOAPException encountered processing received ebXML Message " + ebxmlMessage.getMessageId(), exception);
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", exception.getMessage()));
      Message error = null;
      try {
         error = createErrorMessage(receivedMessage, "//SOAPHeader/eb:MessageHeader", ErrorCodeType.OTHER_XML, SeverityType.ERROR, "SOAPException encountered: " + exception.getMessage());
      } catch (IOException | SOAPException e) {
         error = processUnrecoverableFailure(receivedMessage, e, "Unrecoverable SOAPException encountered processing received ebXML Message " + ebxmlMessage.getMessageId());
      }
      return error;
   }

   /**
    * If a SOAPFault message cannot be created for the current exception, treat it as
    * an unrecoverable exception and close the TCP connection, generating a
    * {@link com.elronor.webservices.protocols.UnrecoverableReceiveException}.
    *
    * @param receivedMessage Received Message.
    * @param exception Exception encountered.
    * @param description Description of exception and why a SOAPFault could not be processed.
    * @return SOAPFault Message to send to Sender Party.
    * @throws UnrecoverableReceiveException
    */
   private Message processUnrecoverableFailure(Message receivedMessage, Exception exception, String description) throws UnrecoverableReceiveException {
      // Last resort. If even a SOAP Fault cannot be built, the connection is closed with 500 and
      // the receive aborts. The original exception is the one reported; the fault-building
      // exception is only logged.
      try {
         return createSOAPFault(receivedMessage, exception);
      } catch (IOException | SOAPException e) {
         logger.error("Exception encountered while creating a SOAP fault", e);
         logger.fatal(description, exception);
         closeConnection(HttpResponseCode.INTERNAL_ERROR);
         throw new UnrecoverableReceiveException(description, exception);
      }
   }

   /**
    *  Parse the received ebXML content into an Ebxml2Message object.  An error is created and
    * sent back to the sender if the parse is unsuccessful.
    * @param receivedMessage The received message
    * @throws ReceiveProcessingCompletedException if the message parse is not successful
    * @throws UnrecoverableReceiveException
    */
   protected void parseEbxmlMessage(Message receivedMessage) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         // The content type is set before parsing, so it is already in place when a parse failure
         // is answered.
         receivedMessage.setContentMimeType("text/xml");
         if (logger.isDebugEnabled()) {
            logger.debug("Parsing received ebXML message...");
         }
         ebxmlMessage = new Ebxml2Message(contentSource);
         if (logger.isDebugEnabled()) {
            logger.debug("ebXML message parsing complete");
         }
      }
      catch (SOAPException e) {
         handleParsingException(e);
      }
   }

   /**
    * Parsing of the ebXML Message succeeded, set the HTTP Response code metadata.
    */
   private void setHTTPResponseCode() {
      // Overwrites any response code recorded for the incoming content. This is why
      // handleParsingException, which reads this metadata, only ever sees the code from before a
      // successful parse.
      receivedMessage.setMetadata("TransportResponseCode", HttpResponseCode.OK_NO_CONTENT.toString());
   }

   /**
    * Handles an exception encountered when attempting to parse an {@link Ebxml2Message} from an
    * HTTP post response.  The HTTP response code is validated first.  A non-2XX HTTP response code with
    * parsing errors means the response is not a valid SOAP Fault.  A no-content response is rejected as well.
    *
    * Otherwise, create and send a SOAP Fault back to the sender.
    *
    * @param exception Exception encountered when parsing the ebXML Message from the incoming request.
    * @throws ReceiveProcessingCompletedException If the processing of the received Message is completed.
    * @throws UnrecoverableReceiveException If creating the SOAP Fault fails as it is treated as an
    * unrecoverable exception.
    */
   protected void handleParsingException(Exception exception) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      logger.error("Error getting unpackaged ebXML content", exception);
      try {
         String respCode = receivedMessage.getMetadata("TransportResponseCode");
         // A missing transport response code means the unparseable content did not come back as an
         // HTTP response, so a SOAP Fault is returned to the sender. A recorded code is handled by
         // handleInvalidSOAPFault.
         if (StringUtil.isNullEmptyOrBlank(respCode)) {
            Message soapFault = createSOAPFault(receivedMessage, exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure);
            sendSOAPFault(soapFault);
            throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
         }
         handleInvalidSOAPFault(exception, respCode);
      } catch (IOException | SOAPException e) {
         String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to ebXML Message parsing failure";
         logger.fatal(desc, e);
         closeConnection(HttpResponseCode.INTERNAL_ERROR);
         throw new UnrecoverableReceiveException(desc, e);
      }
   }

   protected void handleInvalidSOAPFault(Exception exception, String respCode) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         receivedMessage.setType(2);
         HttpResponseCode httpResponseCode = HttpResponseCode.build(respCode);
         // An HTTP error response whose body does not parse also fails the original request.
         // rejectOriginalMessage always throws FaultProcessedException, which ends processing
         // here.
         if (httpResponseCode.isHttpErrorResponse()) {
            // an HTTP error response must carry a valid SOAP Fault
            logger.error("Rejecting received error message, must be a properly formated SOAP Fault");
            receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure, new ExtendedEventContent("Error", "Invalid SOAP Fault"));
            rejectOriginalMessage(respCode);
            throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
         } else if (HttpResponseCode.OK_NO_CONTENT.equals(httpResponseCode)) {
            logger.error("Rejecting received message, must be a properly formatted SOAP message");
            receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure, new ExtendedEventContent("Error", "Invalid SOAP message"));
            throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
         } else {
            // Any other non-error response code with unparseable content is answered with a SOAP
            // Fault.
            Message soapFault = createSOAPFault(receivedMessage, exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure);
            sendSOAPFault(soapFault);
            throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
         }
      }  catch (ReceiveProcessingCompletedException ex) {
            throw ex;
      } catch (IOException | SOAPException e) {
         String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to ebXML Message parsing failure";
         logger.fatal(desc, e);
         closeConnection(HttpResponseCode.INTERNAL_ERROR);
         throw new UnrecoverableReceiveException(desc, e);
      }
   }

   protected void rejectOriginalMessage(String respCode) throws FaultProcessedException {
      Message originalMsg = receivedMessage.getRefToMessage();
      Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage, new ExtendedEventContent("Invalid SOAP Fault", "HTTP error response did not contain a valid SOAP Fault"));
      if (originalMsg != null) {
         originalMsg.reject(EventType.Messaging_Transport_SendFailure, new ExtendedEventContent("HTTP Error Response", respCode));

         // swap the original message's sender and receiver onto the received message
         receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
         receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
         receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
         receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

         String msgId = originalMsg.getMetadata("MessageId");
         // The original request may lack MessageId metadata; "n/a" keeps the exception text
         // readable.
         if (msgId == null) {
            msgId = "n/a";
         }
         throw new FaultProcessedException("Received error response processed, original request Message coreId: " + originalMsg.getCoreId() + " and ebXML MessageId: " + msgId + " has been rejected");
      } else {
         String reason = "Received HTTP error response, original request Message could not be found";
         receivedMessage.setIgnoredState(reason);
         throw new FaultProcessedException(reason);
      }
   }

   /**
    * Validate the received ebXML message semantics.  If an error occurs, send the error
    * or SOAPFault Message returned by the validation.
    * @throws ReceiveProcessingCompletedException If either the semantics check fails or an
    * unexpected exception is encountered during validation.
    */
   protected void validateMessageSemantics(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         MsgSemanticsValidator validator = MsgSemanticsValidatorFactory.getInstance().getMessageSemanticsValidator();
         Message error = validator.validate(receivedMessage, ebxmlMessage);

         // A non-null result is the error or fault to send back. Null means the message passed.
         if (error != null) {
            if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
               sendSOAPFault(error);
            } else {
               sendSyncMSHSignal(error, results, true);
            }
            throw new ReceiveProcessingCompletedException("Received ebXML message failed semantics validation, receive processing complete");
         }
      }
      catch (MsgSemanticsValidatorFactoryException | MsgSemanticsValidatorException e) {
         Message error = processUnrecoverableFailure(receivedMessage, e, "validateMessageSemantics caught Exception: " + e.getMessage());
         sendSOAPFault(error);
         throw new ReceiveProcessingCompletedException("Received ebXML message failed semantics validation, receive processing complete", e);
      }
   }

   /**
    * Validates the received ebXML message against the Cpa document, unless disabled by the
    * ebxml.cpa.validation system property.  If an error occurs, send an error or SOAPFault Message.
    * @throws ReceiveProcessingCompletedException If the message is not valid against the Cpa document or
    * an unexpected exception is encountered during validation.
    */
   protected void validateAgainstCpa(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      // Without a Cpa (none found and none required) there is nothing to validate against.
      if (ebxmlMessage.getCpa() == null) {
         return;
      }
      boolean cpaValidate = true;
      // Read on every call, so the setting can change at runtime. An unset or blank property means
      // validate; any other value goes through MessageUtil.parseBoolean.
      String validate = System.getProperty("ebxml.cpa.validation");
      if (!StringUtil.isNullEmptyOrBlank(validate)) {
          cpaValidate = MessageUtil.parseBoolean(validate);
      }
      if (!cpaValidate) {
          return;
      }

      try {
         doCpaValidation(results);
      } catch (CpaMessageValidatorException e) {
         logger.error("CpaMessageValidatorException Exception encountered", e);
         Message error = handleCpaMessageValidatorException(e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("Received ebXML message failed CPA validation, receive processing complete", e);
      }
      catch (CpaMessageValidatorFactoryException e) {
         logger.error("Unexpected Exception encountered", e);
         Message error = processUnrecoverableFailure(receivedMessage, e, "validateAgainstCpa caught Exception: " + e.getMessage());
         sendSOAPFault(error);
         throw new ReceiveProcessingCompletedException("Received ebXML message failed CPA validation, receive processing complete", e);
      }
   }

   protected void doCpaValidation(ArrayList<Message> results) throws ReceiveProcessingCompletedException, CpaMessageValidatorException, CpaMessageValidatorFactoryException, UnrecoverableReceiveException {
      CpaMessageValidator validator = CpaMessageValidatorFactory.getInstance().getCpaMessageValidator();
      if (logger.isDebugEnabled()) {
         logger.debug("Validating received ebXML message against CPA...");
      }
      Message error = validator.validate(receivedMessage, ebxmlMessage);
      if (logger.isDebugEnabled()) {
         logger.debug("CPA validation of received ebXML message complete");
      }
      if (error != null) {
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else {
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("Received ebXML message failed CPA validation, receive processing complete");
      }
   }

   /**
    * Check if the ebXML message is a signal Message, handle if so, else handle payloads and reliable
    * messaging.
    * @throws ReceiveProcessingCompletedException
    */
   protected void handleMessage(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException, IllegalStateTransitionException {
      // Nothing more is done once an earlier step has put the received Message in a final state.
      if (receivedMessage.getCurrentState().isFinal()) {
         return;
      }

      finishUnpackaging(results);
      // The first handler that recognises the message wins. ErrorList is checked before
      // Acknowledgment, Pong, StatusResponse, Ping and StatusRequest. A handler that returns true
      // has fully dealt with the message, even when it rejected it.
      if (!handleErrorMessage() && !handleAcknowledgement() && !handlePong() && !handleStatusResponse() &&
          !handlePing(results) && !handleStatusRequest(results)) {
         // Duplicate elimination, acknowledgments and receipt MIC propagation apply only to
         // messages that no signal handler claimed.
         handleReliableMessaging(results);

         updatePayloadsReceiptRequestInfo(results);
      }
   }

   /**
    * If a signed receipt is requested and a receipt mic algorithm is set on the received Message,
    * copies that algorithm into the packaging state of each payload message that refers to another Message.
    *
    * @param results - Processed list of received messages.
    */
   private void updatePayloadsReceiptRequestInfo(ArrayList results) {
      PackagingMessageState state = receivedMessage.getCurrentPackagingState();
      // Applies only when a signed receipt was requested and a MIC algorithm is set. Only Messages
      // flagged IsPayload that refer to another Message receive the algorithm.
      if (null != state && state.getReceiptRequested().equals(ReceiptType.SIGNED)) {
         String alg = state.getReceiptMicAlgorithm();
         if (!StringUtil.isNullEmptyOrBlank(alg)) {
            Iterator it = results.iterator();
             while(it.hasNext()) {
                 Message payload = (Message) it.next();
                 if (Boolean.valueOf(payload.getMetadata("IsPayload")).booleanValue() && payload.getRefToMessage() != null) {
                     payload.getCurrentPackagingState().setReceiptMicAlgorithm(alg);
                 }
             }
         }
      }
   }

   /**
    * Parses payload information and builds UnpackagedMessageState instance.
    * @throws ReceiveProcessingCompletedException
    */
   private void finishUnpackaging(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      if (logger.isDebugEnabled()) {
         logger.debug("Unpackaging ebXML message " + ebxmlMessage.getMessageId() + " with PSEId = " + (ebxmlMessage.getPSE() != null ? ebxmlMessage.getPSE().getId() : null));
      }
      // Set before payloads are copied, so payload copies inherit type 1. Signal handlers run
      // afterwards and overwrite it on the received Message.
      receivedMessage.setType(1);
      handlePayloads(results);
      // When populating payloads has left no packaging state, one is built from the ebXML header
      // alone, with no content.
      if (null == receivedMessage.getCurrentPackagingState()) {
         receivedMessage.setUnpackagedState(buildUnpackagedState(ebxmlMessage), null);
      }
   }

   /**
    * Process the incoming ebXML payloads, creating an ebXML Message for each payload.
    * @throws ReceiveProcessingCompletedException
    * @throws UnrecoverableReceiveException
    */
   private void handlePayloads(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      Iterator it = ebxmlMessage.getAttachments();
      int size = ebxmlMessage.countAttachments();
      if (logger.isDebugEnabled()) {
         logger.debug("Received ebXML Message has " + size + " attachments");
      }
      // Counts every attachment, including the one carried by the received Message itself.
      receivedMessage.setMetadata("PayloadCount", Integer.toString(size));
      Message error = null;
      try {
         processPayloads(it, results);
      } catch (IOException e) {
         error = handleIOException(e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("IOException encountered, receive processing complete: " + e.getMessage(), e);
      }
      catch (SOAPException e) {
         error = handleSOAPException(e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("SOAPException encountered, receive processing complete: " + e.getMessage(), e);
      }
   }

   /**
    * Process the incoming ebXML payloads, creating an ebXML Message for each payload.
    * @param payloads An <tt>Iterator</tt> over the ebXML AttachmentParts.
    * @throws SOAPException if there is an error processing ebXML AttachmentParts.
    * @throws IOException if there is an error reading ebXML AttachmentParts.
    */
   private void processPayloads(Iterator payloads, ArrayList<Message> results) throws SOAPException, IOException {
      // With no attachments nothing is populated here. The received Message then gets a
      // content-less unpackaged state from finishUnpackaging instead.
      if (payloads.hasNext()) {
         ArrayList<Message> children = new ArrayList<Message>();
         AttachmentPart payload;
         AttachmentPart firstPayload = (AttachmentPart) payloads.next();
         while (payloads.hasNext()) {
            payload = (AttachmentPart) payloads.next();
            if (logger.isDebugEnabled()) {
               logger.debug("Creating payload Message template for payload " + payload.getContentId());
            }
            // Each extra attachment gets a copy of the received Message taken before the first
            // attachment is put on the received Message at the bottom of the method. So the copies
            // never carry the first payload's content, filenames or descriptions.
            Message message = receivedMessage.copy(false);
            if (logger.isDebugEnabled()) {
               logger.debug("Created payload Message template for payload " + payload.getContentId());
            }
            populateMessage(message, payload, ebxmlMessage.getMessageId());
            children.add(message);
            if (logger.isDebugEnabled()) {
               logger.debug("Setting refToCoreId " + receivedMessage.getCoreId() + " in payload " + payload.getContentId() + " Message");
            }

            results.add(message);
         }
         // The first attachment always rides on the received Message itself; only the second and
         // later ones become separate Messages. Example: with 3 attachments, the received Message
         // carries the first, 2 copies go into children and results, and results ends with 3
         // entries.
         populateMessage(receivedMessage, firstPayload, ebxmlMessage.getMessageId());
         if (children.size() > 0) {
            receivedMessage.setParentMessageState(children);
         }
      }
   }

   /**
    * Handles encrypted content of the ebXML Message and, if the Cpa DeliveryChannel specifies
    * XMLENC, decrypts the ebXML Message.
    * @throws ReceiveProcessingCompletedException
    * @throws UnrecoverableReceiveException
    */
   protected void decryptPayloads(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         // Always runs. The XMLENC decryption below also needs a Cpa whose DeliveryChannel asks
         // for it.
         ebxmlMessage.handleEncryptedMessage();

         if (ebxmlMessage.getCpa() != null) {
            DeliveryChannel deliveryChannel = CPPAUtil.getDeliveryChannel(receivedMessage, ebxmlMessage);
            if (attemptXmlencDecryption(deliveryChannel)) {
               if (logger.isDebugEnabled()) {
                  logger.debug("XMLENC Decrypting received ebXML message...");
               }
               ebxmlMessage.decryptMessage();
               if (logger.isDebugEnabled()) {
                  logger.debug("XMLENC Decryption of received ebXML message complete");
               }
            }
         }
      } catch (CpaMessageValidatorException e) {
         logger.error("CpaMessageValidatorException Exception encountered", e);

         Message error = handleCpaMessageValidatorException(e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("No DeliveryChannel found for received ebXML message, receive processing complete", e);
      }
      catch (SecureSOAPMessageException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Received ebXML message decryption failed: " + e.getMessage());
         }

         Message error = handleEncryptionSecureSOAPMessageException(e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("Received ebXML message decryption failed: " + e.getMessage(), e);
      }
      catch (SOAPException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Received ebXML message decryption failed: " + e.getMessage());
         }

         Message error = handleSOAPException(e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("Received ebXML message decryption failed: " + e.getMessage(), e);
      }

   }

   /**
    * True only when DocExchange, ReceiverBinding and ReceiverDigitalEnvelope are all present and
    * the envelope protocol maps to XMLENC. Any missing element means no XMLENC decryption.
    */
   private boolean attemptXmlencDecryption(DeliveryChannel channel) {
      DocExchange docExchange = channel.getDocExchange();
      if (docExchange == null) {
         return false;
      }
      EbxmlReceiverBinding binding = docExchange.getReceiverBinding();
      if (binding == null) {
         return false;
      }
      ReceiverDigitalEnvelope rde = binding.getReceiverDigitalEnvelope();
      if (rde != null && (EncryptionType.getEncryptionType(rde.getProtocol())).equals(EncryptionType.XMLENC)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Validate the ebXML message signature if an XMLDSIG signature is present in the SOAP packaging.
    * @throws ReceiveProcessingCompletedException
    * @throws UnrecoverableReceiveException
    */
   private void validateSignature(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         if (logger.isDebugEnabled()) {
            logger.debug("Validating received ebXML message XMLDSIG signature...");
         }
         VerifiedSignatureResults vsr = ebxmlMessage.verifySignature();
         if (logger.isDebugEnabled()) {
            logger.debug("Received ebXML message signature validation complete.");
         }
         if (logger.isDebugEnabled()) {
            logger.debug("Received ebXML message " + ebxmlMessage.getMessageId() + " signature verification results: " + vsr.toString());
         }
      } catch (SOAPMessageNotSignedException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Received ebXML message " + ebxmlMessage.getMessageId() + " was not signed");
         }
      }
      catch (SecureSOAPMessageException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Received ebXML message signature verification failed: " + e.getMessage());
         }

         Message error = handleSignatureSecureSOAPMessageException(e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("Received ebXML message signature verification failed: " + e.getMessage(), e);
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Validation of received ebXML message XMLDSIG signature complete");
      }

   }

   /**
    * Create an ebXML Error Message for a security failure of the incoming ebXML message.
    *
    * @param receivedMessage Incoming Message.
    * @param exception Security failure Exception.
    * @param location The location of the fault.
    *
    * @throws IOException
    * @throws SOAPException
    */
   private Message createSecurityErrorMessage(Message receivedMessage, SecureSOAPMessageException exception, String location) throws SOAPException, IOException {
      // Reference details are added only when the cause is a SOAPMessageSignatureException.
      // Otherwise the description is the exception message alone.
      Throwable cause = exception.getCause();
      SOAPMessageSignatureException rootCause = null;
      if (cause instanceof SOAPMessageSignatureException) {
         rootCause = (SOAPMessageSignatureException) cause;
      }
      String desc = exception.getMessage();
      if (rootCause != null) {
         StringBuilder buf = new StringBuilder("Reference URI: ");
         buf.append(rootCause.getReferenceUri());
         buf.append("Reference message: ");
         buf.append(rootCause.getReferenceMessage());
         desc = desc + " " + buf.toString();
      }
      return createErrorMessage(receivedMessage, location, ErrorCodeType.SECURITY_FAILURE, SeverityType.ERROR, desc);
   }

   private Message createErrorMessage(Message receivedMessage, String location, ErrorCodeType errorCode, SeverityType severity, String description) throws SOAPException, IOException {
      EbxmlErrorMsg errorMsg = new EbxmlErrorMsg(receivedMessage, ebxmlMessage);
      Message error = errorMsg.getErrorMessage(location, errorCode, severity, description);
      // The error carries the received Message's ConnectionId so it can be sent back on the same
      // connection.
      error.setMetadata("ConnectionId", receivedMessage.getMetadata("ConnectionId"));
      return error;
   }

   /**
    * Populate the Message object from the ebXML payload.
    * @param payload The Message to populate
    * @param part The ebXML AttachmentPart holding the payload
    * @param messageId The ebXML MessageId
    * @throws SOAPException
    * @throws IOException
    */
   private void populateMessage(Message payload, AttachmentPart part, String messageId) throws SOAPException, IOException {

      payload.setType(1);
      payload.setContentMimeType(getContentMimeType(part));
      payload.setMetadata("PayloadMimeContentType", part.getContentType());
      payload.setMetadata("PayloadMimeContentId", part.getContentId());
      // Consumption and production filenames are the same name, derived with the CPAId metadata
      // set earlier by setMessageMetadata.
      String name = getConsumptionFilename(part, payload, "EbxmlProtocolReceiver", payload.getMetadata("CPAId"));
      payload.setConsumptionFilename(name);
      payload.setProductionFilename(name);

      populatePayloadDescription(payload, part);

      UnpackagedMessageState state = buildUnpackagedState(ebxmlMessage);
      // Every payload from one ebXML message gets the same MessageId.
      state.setMessageId(messageId);
      payload.setUnpackagedState(state, getPayloadContentAsVirtualData(part));
      // updatePayloadsReceiptRequestInfo relies on this flag to find payload Messages in results.
      payload.setMetadata("IsPayload", Boolean.toString(true));
   }

   private void populatePayloadDescription(Message payload, AttachmentPart part) throws SOAPException {
      Manifest manifest = ebxmlMessage.getManifest();
      // Descriptions and schemas come only from the Manifest. Without one, the payload gets none
      // of this metadata.
      if (manifest == null) {
         return;
      }

      Reference reference = getReference(manifest, part);
      LinkedList<Description> descriptions = reference.getDescriptions();
      // Numbering starts at 1 per list. Example: two Description elements give Description1,
      // DescriptionLang1, Description2 and DescriptionLang2.
      int i = 1;
      for (Description description : descriptions) {
         payload.setMetadata("ebXML.Payload.Description" + i, description.getDescription());
         payload.setMetadata("ebXML.Payload.DescriptionLang" + i, description.getLang());
         i++;
      }

      LinkedList<Schema> schemas = reference.getSchemas();
      i = 1;
      for (Schema schema : schemas) {
         payload.setMetadata("ebXML.Payload.SchemaLocation" + i, schema.getLocation());
         payload.setMetadata("ebXML.Payload.SchemaVersion" + i, schema.getVersion());
         i++;
      }
   }

   private Reference getReference(Manifest manifest, AttachmentPart part) throws SOAPException {
      if (manifest == null || part == null) {
         throw new IllegalArgumentException("Manifest or AttachmentPart cannot be null");
      }
      Iterator iterator = manifest.getReferences();
      while (iterator.hasNext()) {
         Reference reference = (Reference) iterator.next();
         // A Reference matches when the content id in its xlink:href resolves to this same
         // attachment.
         if (part.equals(ebxmlMessage.getAttachmentPart(MessageUtil.extractContentId(reference.getXLinkHref())))) {
            return reference;
         }
      }
      // An attachment with no matching Reference fails with a SOAPException. handlePayloads
      // answers it like any other SOAP failure.
      throw new SOAPException("No reference element found for AttachmentPart: " + part.getContentId());
   }

   private UnpackagedMessageState buildUnpackagedState(Ebxml2Message ebxmlMessage) {
      // Ack, ErrorList, StatusResponse and Pong messages get the receipt form of the state; Ping
      // and StatusRequest do not.
      UnpackagedMessageState state = UnpackagedMessageState.createInstance(isReceiptMessage(ebxmlMessage));

      state.setMessagingProtocol("ebXML", "2.0");

      state.setMessageId(ebxmlMessage.getMessageId());

      if (logger.isDebugEnabled()) {
         logger.debug("Received ebXML MessageId: " + ebxmlMessage.getMessageId() + (ebxmlMessage.wasEncrypted() ? " was encrypted" : " was not encrypted"));
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Received ebXML MessageId: " + ebxmlMessage.getMessageId() + (ebxmlMessage.wasSigned() ? " was signed" : " was not signed"));
      }
      if (ebxmlMessage.wasEncrypted()) {
         // Certificate id and algorithm may be absent; each is passed as null rather than
         // converted.
         state.setEncryptionInfo((ebxmlMessage.getEncryptionCertificateId() != null ? ebxmlMessage.getEncryptionCertificateId().toString() : null),
                 (ebxmlMessage.getEncryptionAlgorithm() != null ? ebxmlMessage.getEncryptionAlgorithm().toString() : null),
                 ebxmlMessage.getEncryptionKeyLength());
      }

      if (ebxmlMessage.wasSigned()) {
         VerifiedSignatureResults results = ebxmlMessage.getSignatureVerificationResults();
         ValidatedCertificate validCert = results.getValidatedCertificate();
         // Signature details are recorded only when verification produced a validated certificate.
         if (validCert != null) {
            setUnpackagedStateSignatureInfo(state);
         }
      }
      state.setCompressionType(ebxmlMessage.wasCompressed() ? CompressionType.MIME_GZIP : CompressionType.NONE);

      state.setReceiptRequested(getReceiptType(ebxmlMessage));

      return state;
   }

   private ReceiptType getReceiptType(Ebxml2Message ebxmlMessage) {
      // No AckRequested gives NONE; otherwise its signed attribute chooses between SIGNED and
      // UNSIGNED.
      return (null == ebxmlMessage.getAckRequested() ? ReceiptType.NONE :
              (ebxmlMessage.getAckRequested().getSigned() ? ReceiptType.SIGNED : ReceiptType.UNSIGNED));
   }

   private boolean isReceiptMessage(Ebxml2Message ebxmlMessage) {
      // Ping and StatusRequest messages are not receipts.
      return (ebxmlMessage.hasAcknowledgement() || ebxmlMessage.hasErrorList() || ebxmlMessage.getStatusResponse() != null || EbxmlUtil.isMSHPong(ebxmlMessage));
   }

   private void setUnpackagedStateSignatureInfo(UnpackagedMessageState state) {
      VerifiedSignatureResults results = ebxmlMessage.getSignatureVerificationResults();
      ValidatedCertificate validCert = results.getValidatedCertificate();
      if (validCert != null) {
         // The validated certificate is re-checked here, so this method does nothing without one.
         state.setSignatureInfo(ebxmlMessage.getSigningCertificateId().toString(), results.getDigestAlgorithm().getName());
         state.setContentMic(results.getDigestAlgorithm().getName(), results.getSOAPPartDigest());
      }
   }

   protected void setMessageMetadata(Message message, Ebxml2Message ebxmlMessage) {
      // Runs on the received Message before payloads are copied from it, so every payload copy
      // carries this metadata too.
      message.setMetadata("CPAId", ebxmlMessage.getCPAId());
      message.setMetadata("Service", ebxmlMessage.getService().getService());
      message.setMetadata("ServiceType", ebxmlMessage.getService().getServiceType());
      message.setMetadata("Action", ebxmlMessage.getAction());
      message.setMetadata("MessageId", ebxmlMessage.getMessageId());
      message.setMetadata("RefToMessageId", ebxmlMessage.getRefToMessageId());
      message.setMetadata("ConversationId", ebxmlMessage.getConversationId());
      setToAndFromRoles(message, ebxmlMessage);
      message.setMetadata("DuplicateElimination", Boolean.toString(ebxmlMessage.getDuplicateElimination()));
      AckRequested ackReq = ebxmlMessage.getAckRequested();
      // AckRequested is "false" when the header has no AckRequested element. AckSignatureRequested
      // is "true" only when the element exists and asks for a signature.
      message.setMetadata("AckRequested", Boolean.toString((ackReq != null)));
      message.setMetadata("AckSignatureRequested", Boolean.toString((ackReq != null && ackReq.getSigned())));
      message.setMetadata("SyncReply", Boolean.toString(ebxmlMessage.getSyncReply()));
   }
   
   private void setToAndFromRoles(Message msg, Ebxml2Message ebxmlMessage) {
      String fromRole = ebxmlMessage.getFrom().getRole();
      // A blank role in the header is filled from the received Message's metadata and written back
      // into the header, so later readers of getFrom().getRole() see it. If the metadata is also
      // absent, the role stays null.
      if (StringUtil.isNullEmptyOrBlank(fromRole)) {
         fromRole = receivedMessage.getMetadata("FromRole");
         ebxmlMessage.getFrom().setRole(fromRole);
      }
      String toRole = ebxmlMessage.getTo().getRole();
      if (StringUtil.isNullEmptyOrBlank(toRole)) {
         toRole = receivedMessage.getMetadata("ToRole");
         ebxmlMessage.getTo().setRole(toRole);
      }
      msg.setMetadata("FromRole", fromRole);
      msg.setMetadata("ToRole", toRole);
   }

   /**
    * Sends an ebXML Acknowledgment to the sender if the received non-signal Message requests one.
    * Otherwise, if a synchronous reply is expected and no synchronous business response is configured,
    * the synchronous connection is closed with no content.
    * @throws ReceiveProcessingCompletedException
    * @throws UnrecoverableReceiveException
    */
   private void createAcknowledgement(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      // MSH signals are never acknowledged.
      if (!isMshSignal() && ebxmlMessage.getAckRequested() != null) {
         EbxmlAckMsg ackMsg = new EbxmlAckMsg(receivedMessage, ebxmlMessage);
         sendSyncMSHSignal(ackMsg.createAcknowledgment(results), results);
      } else if (!isMshSignal() && isSynchronousResponseExpected() && !CPPAUtil.isSynchronousBusinessResponseConfigured(receivedMessage, ebxmlMessage)) {
         // The flag makes isSynchronousResponseExpected() report false while closeConnection runs.
         // It is reset right after.
         shouldSynchronousConnectionBeClosed = true;
         closeConnection(HttpResponseCode.OK_NO_CONTENT);
         shouldSynchronousConnectionBeClosed = false;
      }
   }

   /**
    * Check if message is an MSH Signal message. If service = "urn:oasis:names:tc:ebxml-msg:service"
    * it is a MSH Signal Message.
    * @return boolean
    */
   private boolean isMshSignal() {
      Service service = ebxmlMessage.getService();
      // Signal messages are recognised by this service URN alone.
      if ("urn:oasis:names:tc:ebxml-msg:service".equals(service.getService())) {
         return true;
      }
      return false;
   }

   /**
    * Retrieves the LocalParty object and the LocalParty's PSE.
    * @param results - List of processed Messages associated with this received Message.
    * @throws ReceiveProcessingCompletedException
    */
   private void setPSE(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         LocalParty receiver = (LocalParty) receivedMessage.getReceiverParty();
         if (receiver == null) {
            // Falls back to a lookup by the receiver party id when the Message holds no party
            // object.
            receiver = (LocalParty) PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getReceiverPartyId());
         }
         if (receiver == null) {
            throw new PartyManagerException("LocalParty " + receivedMessage.getReceiverRoutingId() + " does not exist");
         }
         // The PSE is stored on the receiver and on ebxmlMessage; decryption and signature checks
         // read it from there.
         pse = PSE.getInstance(receiver.getPseId());
         ebxmlMessage.setPSE(pse);
      } catch (PartyManagerException e) {
         Message error = handlePartyManagerException(receivedMessage, e);
         sendSOAPFault(error);
         throw new ReceiveProcessingCompletedException("Could not set PSE for received ebXML message Party information, receive processing complete", e);
      } catch (CertificateManagementException e) {
         Message error = handleCertificateManagementException(receivedMessage, e);
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException("Could not set PSE for received ebXML message Party information, receive processing complete", e);
      }
   }

   /**
    * Handles an ebXML Acknowledgment.  Locate the original Message the Acknowledgment is associated
    * with first in the undelivered Messages, failing that query all Messages for the originating Message.
    * @return boolean true if the Message is an Acknowledgment
    * @throws IllegalStateTransitionException
    */
   private boolean handleAcknowledgement() throws IllegalStateTransitionException {
      if (!ebxmlMessage.hasAcknowledgement()) {
         if (logger.isDebugEnabled()) {
            logger.debug("Acknowledgment not present in received ebXML Message");
         }
         return false;
      } else if (logger.isDebugEnabled()) {
         logger.debug("Handling received ebXML Acknowledgment Message");
      }
      receivedMessage.setType(2);
      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Ack");
      Acknowledgment ack = ebxmlMessage.getAcknowledgment();
      String refToMessageId = ack.getRefToMessageId();
      // The Acknowledgment element's own RefToMessageId takes precedence. The MessageHeader's
      // RefToMessageId is used only when it is blank.
      if (StringUtil.isNullEmptyOrBlank(refToMessageId)) {
         refToMessageId = ebxmlMessage.getRefToMessageId();
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Executing findOriginalUndeliveredMessage query...");
      }
      PackagedMessageState packagedState = findOriginalUndeliveredMessage(refToMessageId, "ebXML", "2.0");
      if (logger.isDebugEnabled()) {
         logger.debug("findOriginalUndeliveredMessage query complete");
      }
      // Looks among undelivered originals first, then among all Messages, so an ack for an already
      // delivered original can still be matched.
      if (packagedState == null) {
         // packaged message was not found, search for any Message
         if (logger.isDebugEnabled()) {
            logger.debug("Executing findOriginalMessage query...");
         }
         packagedState = findOriginalMessage(refToMessageId, "ebXML", "2.0");
         if (logger.isDebugEnabled()) {
            logger.debug("findOriginalMessage query complete");
         }
         if (packagedState == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse);
            // Returns true even when rejected, so no other signal handler or reliable messaging
            // runs on it.
            return true;
         }
      }

      Message originalMessage = packagedState.getMessage();
      // The link to the original is kept even when the original turns out to be rejected.
      receivedMessage.setRefToMessage(originalMessage);
      if (originalMessage.isRejected()) {
         receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_OriginalRejected,
                             new ExtendedEventContent("Error", "Original Message is already rejected."));
         return true;
      }

      // An ack for an original that requested no receipt is rejected as unexpected.
      if (!packagedState.isReceiptRequested()) {
         receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse);
         return true;
      }

      // A repeat ack is flagged as a duplicate and published, but the original is still marked
      // delivered again.
      if (originalMessage.getCurrentStateType().equals("Delivered")) {
         logger.warn("Duplicate Ack received for message: " + packagedState.getMessageId());
         receivedMessage.setDuplicate(true);
         Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, receivedMessage);
      }
      Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, true, true);

      return true;
   }

   /**
    * Handles an ebXML Pong Message.  Locate the original Message the Pong is associated
    * with first in the undelivered Messages, failing that query all Messages for the originating Message.
    * @return true if the received Message is a ebXML Pong Message.
    * @throws IllegalStateTransitionException
    */
   private boolean handlePong() throws IllegalStateTransitionException {
      if (!EbxmlUtil.isMSHPong(ebxmlMessage)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Pong not present in received ebXML Message");
         }
         return false;
      } else if (logger.isDebugEnabled()) {
         logger.debug("Handling received ebXML Pong Message");
      }
      receivedMessage.setType(2);
      receivedMessage.setMetadata("DocumentType", "Pong");
      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Pong");

      // Pong matching uses only the MessageHeader's RefToMessageId.
      PackagedMessageState packagedState = findOriginalUndeliveredMessage(ebxmlMessage.getRefToMessageId(), "ebXML", "2.0");
      if (packagedState == null) {
        packagedState = findOriginalMessage(ebxmlMessage.getRefToMessageId(), "ebXML", "2.0");
        if (packagedState == null) {
            logger.warn("Could not find original Ping Message in runtime database for received Pong Message");
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse);
            return true;
        }
      }

      Message originalMessage = packagedState.getMessage();
      // For a rejected original, the pong is neither rejected nor linked; processing simply stops.
      if (originalMessage.isRejected()) {
         return true;
      }
      receivedMessage.setRefToMessage(originalMessage);

      if (!packagedState.isReceiptRequested()) {
         receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse);
         return true;
      }

      if (originalMessage.getCurrentStateType().equals("Delivered")) {
         logger.warn("Duplicate Pong received for message: " + packagedState.getMessageId());
         receivedMessage.setDuplicate(true);
         Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, receivedMessage);
      }
      Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, true, true);

      return true;
   }

   /**
    * Handles an ebXML Ping Message.  If the Message is an ebXML Ping, a ebXML Pong Message
    * is returned either synchronously or asynchronously depending on the syncReply flag in
    * the received ebXML Ping Message.
    * @throws ReceiveProcessingCompletedException
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_IMPOSSIBLE_INSTANCEOF", justification = "not sure if findbugs is up to java7 snuff, but these exceptions are captured, thus 'e' has to be an instance of one of them.")
   private boolean handlePing(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      Message pong = null;
      try {
         if (!EbxmlUtil.isMSHPing(ebxmlMessage)) {
            if (logger.isDebugEnabled()) {
               logger.debug("Ping not present in received ebXML Message");
            }
            return false;
         } else if (logger.isDebugEnabled()) {
            logger.debug("Handling received ebXML Ping Message");
         }
         // A ping is given type 1 like a payload message, not the signal type 2.
         receivedMessage.setType(1);
         receivedMessage.setMetadata("DocumentType", "Ping");
         receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Ping");
         EbxmlPongMsg pongMsg = new EbxmlPongMsg(receivedMessage, ebxmlMessage);
         pong = pongMsg.getPongMessage();
         sendSyncMSHSignal(pong, results);
         return true;
      } catch (IOException | SOAPException e) {
         // A pong built before the failure is rejected so it is not left pending.
         if (pong != null) {
            pong.reject(e.getMessage());
         }
         Message error = null;
         if (e instanceof IOException) {
            error = handleIOException((IOException) e);
         } else {
            error = handleSOAPException((SOAPException) e);
         }
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException(e.getClass().getName() + " encountered, receive processing complete: " + e.getMessage(), e);
      }
   }

   /**
    * Handles an ebXML StatusResponse Message.  Locate the original Message the StatusResponse
    * is associated with first in the undelivered Messages, failing that query all Messages
    * for the originating Message.
    * @return true if the received Message is a ebXML StatusResponse Message.
    * @throws IllegalStateTransitionException
    */
   private boolean handleStatusResponse() throws IllegalStateTransitionException {
      if (ebxmlMessage.getStatusResponse() == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("StatusResponse not present in received ebXML Message");
         }
         return false;
      } else if (logger.isDebugEnabled()) {
         logger.debug("Handling received ebXML StatusResponse Message");
      }
      receivedMessage.setType(2);
      receivedMessage.getCurrentPackagingState();
      receivedMessage.setMetadata("DocumentType", "StatusResponse");
      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.StatusResponse");
      // Status and referenced MessageId come from the StatusResponse element. Matching the
      // original uses the MessageHeader's RefToMessageId.
      receivedMessage.setMetadata("ebXML.StatusResponse", ebxmlMessage.getStatusResponse().getMessageStatus().getValue());
      receivedMessage.setMetadata("ebXML.StatusResponse.RefToMsgId", ebxmlMessage.getStatusResponse().getRefToMessageId());

      PackagedMessageState state = findOriginalUndeliveredMessage(ebxmlMessage.getRefToMessageId(), "ebXML", "2.0");
      if (state == null) {
        state = findOriginalMessage(ebxmlMessage.getRefToMessageId(), "ebXML", "2.0");
        if (state == null) {
            logger.warn("Could not find original StatusRequest Message in runtime database for received StatusResponse Message");
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse);
            return true;
        }
      }

      Message originalMessage = state.getMessage();
      // As with pongs, a rejected original ends processing without rejecting or linking the
      // response.
      if (originalMessage.isRejected()) {
         return true;
      }
      receivedMessage.setRefToMessage(originalMessage);

      if (!state.isReceiptRequested()) {
         receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse);
         return true;
      }

      if (originalMessage.getCurrentStateType().equals("Delivered")) {
         logger.warn("Duplicate StatusResponse received for message: " + state.getMessageId());
         receivedMessage.setDuplicate(true);
         Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, receivedMessage);
      }

      Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, true, true);

      return true;
   }

   /**
    * Handles an ebXML StatusRequest Message.  If the Message is an ebXML StatusRequest, a ebXML
    * StatusResponse Message is returned either synchronously or asynchronously depending on the
    * syncReply flag in the received ebXML StatusRequest Message.
    * @throws ReceiveProcessingCompletedException
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_IMPOSSIBLE_INSTANCEOF", justification = "not sure if findbugs is up to java7 snuff, but these exceptions are captured, thus 'e' has to be an instance of one of them.")
   private boolean handleStatusRequest(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      Message statusResponse = null;
      try {
         // Unlike the other signals, a StatusRequest is answered, not matched against an original.
         if (ebxmlMessage.getStatusRequest() == null) {
            if (logger.isDebugEnabled()) {
               logger.debug("StatusRequest not present in received ebXML Message");
            }
            return false;
         }
         if (logger.isDebugEnabled()) {
            logger.debug("Handling received ebXML StatusRequest Message");
         }

         receivedMessage.setType(1);
         receivedMessage.setMetadata("DocumentType", "StatusRequest");
         receivedMessage.setMetadata("ebXML.SignalType", "ebXML.StatusRequest");

         EbxmlStatusResponseMsg srMsg = new EbxmlStatusResponseMsg(receivedMessage, ebxmlMessage);
         statusResponse = srMsg.getStatusResponseMessage();

         sendSyncMSHSignal(statusResponse, results);
         return true;
      } catch (IOException | SOAPException e) {
         if (statusResponse != null) {
            statusResponse.reject(e.getMessage());
         }
         Message error = null;
         if (e instanceof IOException) {
            error = handleIOException((IOException) e);
         } else {
            error = handleSOAPException((SOAPException) e);
         }
         if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
            sendSOAPFault(error);
         } else { 
            sendSyncMSHSignal(error, results, true);
         }
         throw new ReceiveProcessingCompletedException(e.getClass().getName() + " encountered, receive processing complete: " + e.getMessage(), e);
      }
   }

   /**
    * Handles an ebXML MessageError.  Locate the original Message the MessageError is associated
    * with first in the undelivered Messages, failing that query all Messages for the originating Message.
    * @return true if the received message is an ebXML MessageError Message
    * @throws IllegalStateTransitionException
    */
   private boolean handleErrorMessage() throws IllegalStateTransitionException {
      if (!ebxmlMessage.hasErrorList()) {
         if (logger.isDebugEnabled()) {
            logger.debug("ErrorList not present in received ebXML Message");
         }
         return false;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Handling received ebXML ErrorMessage Message");
      }

      receivedMessage.setType(2);
      receivedMessage.setMetadata("DocumentType", "MessageError");
      receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Error");


      ErrorList errors = ebxmlMessage.getErrorList();
      PackagedMessageState packagedState = findOriginalUndeliveredMessage(ebxmlMessage.getRefToMessageId(), "ebXML", "2.0");
      if (packagedState == null) {
        packagedState = findOriginalMessage(ebxmlMessage.getRefToMessageId(), "ebXML", "2.0");
        if (packagedState == null) {
            logger.warn("Could not find original request Message in runtime database for received Error Message");
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse);
            return true;
        }
      }

      Message originalMessage = packagedState.getMessage();
      if (originalMessage.isRejected()) {
         return true;
      }
      receivedMessage.setRefToMessage(originalMessage);

      // An ErrorList is treated as a duplicate only when the original is delivered and had
      // requested a receipt. Unlike acks, it is not rejected when no receipt was requested.
      if (originalMessage.getCurrentStateType().equals("Delivered") && packagedState.isReceiptRequested()) {
         logger.warn("Duplicate ErrorMessage received for message: " + packagedState.getMessageId());
         receivedMessage.setDuplicate(true);
         Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, receivedMessage);
      }

      Collection coll = errors.getErrors();
      EventType eventType = EventType.Messaging_Message_UnexpectedProcessingError;
      String description = "Unknown Error";
      // Only the first Error in the list sets the event type, the description and the original's
      // ReceiverRejectedReason. An empty list gives UnexpectedProcessingError with "Unknown
      // Error".
      if (coll.size() > 0) {
         Error error = (Error) coll.iterator().next();
         eventType = getEventType(error.getErrorCode());
         description = error.getDescription().getDescription();
         originalMessage.setMetadata("ReceiverRejectedReason", description);
      }

      Event.publish(eventType, receivedMessage, new ExtendedEventContent("ebXML ErrorMessage", description));

      // The original is marked delivered with false here, where acks, pongs and status responses
      // pass true.
      Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, true);

      return true;
   }

   /**
    * Returns the event type for the specific ErrorCodeType value
    * @param errorCode
    * @return EventType
    */
   private EventType getEventType(ErrorCodeType errorCode) {
      EventType eventType;
      // INCONSISTENT and TIME_TO_LIVE_EXPIRED both map to ValidationFailure. Codes not listed fall
      // back to UnexpectedProcessingError.
      if (errorCode.equals(ErrorCodeType.SECURITY_FAILURE)) {
         eventType = EventType.Messaging_Message_InvalidSignature;
      } else if (errorCode.equals(ErrorCodeType.INCONSISTENT)) {
         eventType = EventType.Messaging_Message_ValidationFailure;
      } else if (errorCode.equals(ErrorCodeType.MIME_PROBLEM)) {
         eventType = EventType.Messaging_Message_MessageUnpackaged_Error;
      } else if (errorCode.equals(ErrorCodeType.TIME_TO_LIVE_EXPIRED)) {
         eventType = EventType.Messaging_Message_ValidationFailure;
      } else if (errorCode.equals(ErrorCodeType.NOT_SUPPORTED)) {
         eventType = EventType.Messaging_Message_UnexpectedResponse_UnsupportedFormat;
      } else {
         eventType = EventType.Messaging_Message_UnexpectedProcessingError;
      }
      return eventType;
   }

   /**
    * Handles the duplicate elimination, and Acknowledgment service dynamics for the received
    * ebXML Message.  For a duplicate, a copy of the first response is sent again.
    * @param results - The list of Messages to add the Acknowledgment to, if applicable.
    * @throws ReceiveProcessingCompletedException If resending the first response fails.
    */
   private void handleReliableMessaging(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
      try {
         // Null means no duplicate, or duplicate elimination is off, and a new acknowledgment is
         // created. Otherwise the first response is sent again.
         Message firstResponse = handleDuplicateElimination(results);
         if (firstResponse == null) {
            createAcknowledgement(results);
         } else {
            try {
               // The stored first response is copied and rewound to Packaged so it can be sent
               // again. Its signal metadata is redone so the copy refers to this received Message
               // and its connection.
               Message ackCopy = firstResponse.copy(true);
               ackCopy.rewindStateTo("Packaged");
               setSignalMetadata(ackCopy);
               sendSyncMSHSignal(ackCopy, results);
            } catch (IOException e) {
               Message error = handleIOException(e);
               if ("ebXML.Fault".equals(error.getMetadata("ebXML.SignalType"))) {
                  sendSOAPFault(error);
               } else {
                  sendSyncMSHSignal(error, results, true);
               }
               throw new ReceiveProcessingCompletedException("IOException encountered, receive processing complete: " + e.getMessage(), e);
            }
         }
      }
      catch (OriginalResponseNotFoundException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Duplicate detected and original response Message not found, creating new Acknowledgment");
         }
         createAcknowledgement(results);
      }
   }

   /**
    *
    * Sets the metadata of a signal Message responding to the received ebXML Message.
    *
    * @param signal The signal Message to process (ACK, PONG, etc)
    */
   protected void setSignalMetadata(Message signal) {
      signal.setType(2);
      signal.setContentMimeType("text/xml");
      // Sender and receiver are the received Message's, reversed. The signal defaults to async;
      // setSyncReplyMetadata overrides that when SyncReply is set.
      signal.setReceiverPartyId(receivedMessage.getSenderPartyId());
      signal.setSenderPartyId(receivedMessage.getReceiverPartyId());
      signal.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
      signal.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
      signal.setRefToMessage(receivedMessage);
      signal.setMetadata("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
      setSyncReplyMetadata(signal);
   }

   /**
    *
    * Set syncReply metadata if the syncReply flag is set on the received message and set the
    * response code to 200.  The signal will be sent back on the synchronous connection.
    *
    * @param signal The signal Message to process (ACK, PONG, etc)
    */
   protected void setSyncReplyMetadata(Message signal) {
      if (ebxmlMessage.getSyncReply()) {
         if (logger.isDebugEnabled()) {
            logger.debug("Received ebXML Message SyncReply = true, setting Signal SyncReply Metadata");
         }
         signal.setMetadata("ConnectionId", receivedMessage.getMetadata("ConnectionId"));
         signal.setMetadata("ebXML.IsSyncResponse", Boolean.toString(true));
         signal.setMetadata("ebXML.MshSignalType", "ebXML.SyncMshSignal");
         signal.setMetadata("ebXML.ReceiveAction", ebxmlMessage.getAction());
         // A synchronous signal carries a body, so it answers 200 rather than the 204 set after
         // parsing.
         signal.setMetadata("TransportResponseCode", HttpResponseCode.OK.toString());
      }
   }

   /**
    * Marks all payloads associated with the received ebXML Message as duplicates.
    * @param results - List of processed Messages.
    */
   protected void markPayloadsAsDuplicate(ArrayList results) {
      if (results.size() >= 1) {
          Message payload;
          if (logger.isDebugEnabled()) {
              logger.debug("Marking " + results.size() + " payloads as duplicates");
          }

          // Covers every entry in results, including the received Message at index 0.
          for (Object result : results) {
              payload = (Message) result;
              payload.setDuplicate(true);
              payload.setIgnoredState("Duplicate Payload");
          }
      }
   }

   /**
    * If DuplicateElimination is set to true, looks for a duplicate of the received ebXML Message.
    * If a duplicate is found, retrieves the first response message to it.
    * @param results - List of the received Message and all payload Messages, if any payloads exist.
    * @return Message The first response Message to the original ebXML Message.
    * @throws OriginalResponseNotFoundException
    */
   private Message handleDuplicateElimination(ArrayList results) throws OriginalResponseNotFoundException {
      // Duplicate checking happens only when the received header sets DuplicateElimination.
      if (ebxmlMessage.getDuplicateElimination()) {
         Message firstResponse = null;
         long dupOID = findDuplicateMessage();
         if (logger.isDebugEnabled()) {
            logger.debug("DuplicateElimination check found " + ((dupOID > 0) ? "duplicate" : "no duplicate") + " ebXML Message with MessageId=" + receivedMessage.getMetadata("MessageId"));
         }
         // Only a positive OID counts as a duplicate.
         if (dupOID > 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("DuplicateElimination check found duplicate Message coreId: " + receivedMessage.getCoreId() + " ebXML MessageId=" + receivedMessage.getMetadata("MessageId") + ", RefToMessageId=" + receivedMessage.getMetadata("RefToMessageId") + ", Service=" + receivedMessage.getMetadata("Service") + ", Action=" + receivedMessage.getMetadata("Action") );
            }
            // Payloads are marked duplicate only when the received Message is already ignored at
            // this point.
            if (receivedMessage.isIgnored()) {
               markPayloadsAsDuplicate(results);
            }
            firstResponse = getFirstResponseForMessage(dupOID, "ebXML", "2.0");
            if (firstResponse == null) {
               throw new OriginalResponseNotFoundException("Could not find first response for duplicate ebXML MessageId: " + ebxmlMessage.getMessageId());
            } else {
               logDupElimFirstResponseMessage(dupOID, firstResponse);
            }
         }
         return firstResponse;
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("DuplicateElimination not enabled in received ebXML Message");
         }
      }
      return null;
   }

   private void logDupElimFirstResponseMessage(long dupOID, Message firstResponse) {
      if (logger.isDebugEnabled()) {
         logger.debug("Duplicate Message OID: " + dupOID + " first response Message: coreId=" + firstResponse.getCoreId() + " ebXML MessageId=" + firstResponse.getMetadata("MessageId") + ", RefToMessageId=" + firstResponse.getMetadata("RefToMessageId") + ", Service=" + firstResponse.getMetadata("Service")  + ", Action=" + firstResponse.getMetadata("Action"));
      }
   }

   /**
    * Set the ReceiverPartyId on the Message object.
    * @param receivedMessage Received Message
    * @throws PartyManagerException
    */
   @Override
   protected void setReceiverPartyId(Message receivedMessage) throws PartyManagerException {
      // Only the first PartyId in To is used. Missing, unknown or non-local receivers reject the
      // Message before throwing.
      PartyId partyid = (PartyId)ebxmlMessage.getTo().getPartyIds().next();
      String toId = partyid.getPartyId();
      if (StringUtil.isNullEmptyOrBlank(toId)) {
         receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound, new ExtendedEventContent("Error", "'To' header missing."));
         throw new PartyManagerException("'To' header missing.");
      }
      PartyManager partyManager = PartyManagerFactory.getPartyManager();
      com.elronor.collaboration.Party party = partyManager.getPartyByRoutingId(new RoutingId(partyid.getType(), toId));
      if (party == null) {
         receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error", "Receiver Party is unknown: " + toId));
         throw new PartyManagerException("Party " + toId + " is unknown");
      } else if (!party.isLocal()) {
         receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Party", "Party is not local: " + toId));
         throw new PartyManagerException("Party " + toId + " is not local");
      }
      // The routing id is rebuilt from the header's type and id, not taken from the party.
      receivedMessage.setReceiverPartyId(party.getId());
      receivedMessage.setReceiverRoutingId(new RoutingId(partyid.getType(), toId));
   }

   /**
    * Set the SenderPartyId on the Message object.
    * @param receivedMessage Received Message
    * @throws PartyManagerException
    */
   @Override
   protected void setSenderPartyId(Message receivedMessage) throws PartyManagerException {
      // Only the first PartyId in From is used. Unlike the receiver, the sender need not be local.
      PartyId partyid = (PartyId)ebxmlMessage.getFrom().getPartyIds().next();
      String fromId = partyid.getPartyId();
      if (StringUtil.isNullEmptyOrBlank(fromId)) {
         receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound, new ExtendedEventContent("Error", "'From' header missing."));
         throw new PartyManagerException("'From' header missing.");
      }
      PartyManager partyManager = PartyManagerFactory.getPartyManager();
      com.elronor.collaboration.Party party = partyManager.getPartyByRoutingId(new RoutingId(partyid.getType(), fromId));
      if (party == null) {
         receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error", "Sender Party is unknown: " + fromId));
         throw new PartyManagerException("Party " + fromId + " is unknown");
      }
      receivedMessage.setSenderPartyId(party.getId());
      receivedMessage.setSenderRoutingId(new RoutingId(partyid.getType(), fromId));
   }

   /**
    * Create a SOAPFault Message for sending a response for the received ebXML Message
    * @param receivedMessage Received Message the Exception was encountered for
    * @param e Exception encountered
    * @param eventType Event type of the fault
    * @return Message
    * @throws SOAPException
    * @throws IOException
    */
   @Override
   protected Message createSOAPFault(Message receivedMessage, Exception e, EventType eventType) throws SOAPException, IOException {
      SOAPFaultMsg fault = new SOAPFaultMsg(receivedMessage, ebxmlMessage);
      return fault.getSOAPFault(e, eventType);
   }

   protected void sendSyncMSHSignal(Message syncMessage, ArrayList<Message> results) throws UnrecoverableReceiveException {
      sendSyncMSHSignal(syncMessage, results, false);
   }

   @Override
   protected void buildSyncSignalBinaryCollaboration(Message syncSignal, boolean usingStagedHttp) {
        BinaryCollaboration binaryCollab = new BinaryCollaboration();
        binaryCollab.setSender(syncSignal.getSenderRoutingId());
        binaryCollab.setReceiver(syncSignal.getReceiverRoutingId());

        Ebxml ebxml = new Ebxml();
        // Staged HTTP replies use the staged exchange point; otherwise the synchronous one.
        ebxml.setExchangePoint(usingStagedHttp ? getStagedHttpExchangePoint() : getSynchronousExchangePoint());
        binaryCollab.setBusinessProtocol(ebxml);
        syncSignal.setBinaryCollaboration(binaryCollab);
    }

   @Override
   protected boolean isSynchronousResponseExpected() {
      // False before a message is parsed, and while createAcknowledgement is closing the
      // connection.
      return (ebxmlMessage != null && ebxmlMessage.getSyncReply() && !shouldSynchronousConnectionBeClosed);
   }

   @Override
   public String getStagedHttpSyncReplyURL() {
      // Needs a parsed message; ebxmlMessage is dereferenced directly.
      return ebxmlMessage.getStagedHttpSyncReplyURL();
   }

   @Override
   protected BusinessProtocol getBusinessProtocolForFault() {
      return new Ebxml();
   }

}
