package com.elronor.webservices.protocols.ws2relay;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.sunburned.ContentDisposition;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.protocols.AbstractWSProtocolReceiver;
import com.elronor.webservices.protocols.FaultProcessedException;
import com.elronor.webservices.protocols.ReceiveProcessingCompletedException;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ws2.axis2.soap.MessageParser;
import com.elronor.webservices.protocols.ws2.axis2.soap.SOAPFaultBuilderFactory;
import com.elronor.webservices.protocols.ws2.util.EncryptionAlgorithmHolder;
import com.elronor.webservices.protocols.ws2.util.EncryptionCertificateHolder;
import com.elronor.webservices.protocols.ws2.util.Util;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;

import java.io.IOException;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.ParseException;
import javax.xml.soap.SOAPException;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.engine.AxisEngine;
import org.apache.log4j.Logger;

public class WSRelayProtocolReceiver extends AbstractWSProtocolReceiver {

  private static final Logger logger = Logger.getLogger(WSRelayProtocolReceiver.class);
  private MessageContext msgContext;
  private InternetHeaders headers;
  private boolean soapVersion11 = true;
  private int numPayloads = 0;

  public WSRelayProtocolReceiver() {
    // These values match the messaging protocol set on the states this receiver builds.
    super("webservices", "1.0");
  }

  public WSRelayProtocolReceiver(final String businessProtocolType, final String businessProtocolVersion) {
    super(businessProtocolType, businessProtocolVersion);
    
  }

  public Message[] receive(Message message) {

    if (logger.isDebugEnabled()) 
      logger.debug("WSRelayProtocolReceiver starting Message receive");

    receivedMessage = message;
    ArrayList<Message> results = new ArrayList<Message>();
    // receivedMessage must stay at index 0; isRejectedWithNoResponse reads it from there. Later
    // steps append attachment copies, then the reroute Message, then any Axis response, in that
    // order.
    results.add(receivedMessage);
    try {
      validateResponse();
      parseMessage();
      handleSOAPFault();
      setParties();
      setPSE();
      invokeAxis(results);

    } catch (UnrecoverableReceiveException e) {
      logger.error("Error receiving SOAP Message", e);
      // Uses the event and content carried by the exception when present, otherwise a generic
      // processing error with its message.
      receivedMessage.reject(
          e.getEventType() != null ? e.getEventType() : EventType.Messaging_Message_UnexpectedProcessingError,
          e.getExtendedEventContent() != null ? e.getExtendedEventContent() : new ExtendedEventContent("Error", e
              .getMessage()));
    } catch (FaultProcessedException e) {
      // nothing left to do, just return result
      if (logger.isDebugEnabled())
        logger.debug("Received SOAP Fault message: " + e.getMessage());
    } catch (ReceiveProcessingCompletedException e) {
      // nothing left to do, just return result
      if (logger.isDebugEnabled())
        logger.debug(e.getMessage());

    } finally {
      // The content stream is closed on every exit path, including the checked exceptions caught
      // above.
      StreamUtil.ensureClosed(contentSource);
      // A rejected message with nothing to send back still holds the connection open, so it is
      // answered with HTTP 500 here.
      if (isRejectedWithNoResponse(results)) {
        if (logger.isDebugEnabled())
          logger.debug("Received SOAP Message was rejected, closing connection: " 
              + receivedMessage.getMetadata("ConnectionId"));
        closeConnection(HttpResponseCode.INTERNAL_ERROR);
      }
    }

    if (logger.isDebugEnabled())
      logger.debug("WSProtocolReceiver finished Message receive");

    return results.toArray(new Message[results.size()]);
  }

  /**
   * Parses the raw SOAP Message into an XML object model (SOAPEnvelope). This
   * is an expensive operation and shouldn't be performed multiple times.
   * 
   * @throws ReceiveProcessingCompletedException if parsing the message fails and
   *         an action was taken to handle the failure so no further action is
   *         required.
   * @throws UnrecoverableReceiveException if parsing the message fails and an
   *         attempt to create a response message fails.
   */
  private void parseMessage() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

    try {
      // The receiver id comes from the owner of the consumption exchange point, and is set before
      // parsing. A parse failure can therefore still fault with a known receiver.
      receivedMessage.setReceiverPartyId(receivedMessage.getConsumptionExchangePoint().getOwningParty().getId());

      MessageParser messageParser = new MessageParser(receivedMessage);
      msgContext = messageParser.parseInboundMessage();
      headers = messageParser.getHeaders();
      // Stays true, meaning SOAP 1.1, if parsing fails before this line; createSOAPFault then
      // picks the SOAP 1.1 fault builder.
      soapVersion11 = messageParser.isSoap11();

      receivedMessage.setMetadata("AxisMessageType", getWsMessageType());
    } catch (Exception e) {
      handleParsingException(e);
    }
  }

  /**
   * Retrieves the Processing Security Environment (PSE) for the local party
   * defined as the receiving party of this Message.
   * 
   * @throws ReceiveProcessingCompletedException if retrieving the PSE fails and
   *         an action was taken to handle the failure so no further action is
   *         required.
   * @throws UnrecoverableReceiveException if retrieving the PSE fails and an
   *         attempt to create a response message fails.
   */
  private void setPSE() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

    try {
      // The receiver is expected to be local. When the Message holds no Party object, it is looked
      // up by the id set in parseMessage.
      LocalParty receiver = (LocalParty) receivedMessage.getReceiverParty();
      if (receiver == null) {
        receiver = (LocalParty) PartyManagerFactory.getPartyManager().getPartyById(
            receivedMessage.getReceiverPartyId());
      }
      // A missing receiver is raised as PartyManagerException so it goes down the same SOAP Fault
      // path as a lookup failure.
      if (receiver == null) {
        throw new PartyManagerException("LocalParty " + receivedMessage.getReceiverRoutingId() + " does not exist");
      }
      pse = PSE.getInstance(receiver.getPseId());

    } catch (PartyManagerException e) {
      sendSOAPFault(handlePartyManagerException(receivedMessage, e));
      throw new ReceiveProcessingCompletedException(
          "Could not set PSE for received SOAP message Party information, receive processing complete", e);

    } catch (CertificateManagementException e) {
      sendSOAPFault(handleCertificateManagementException(receivedMessage, e));
      throw new ReceiveProcessingCompletedException(
          "Could not set PSE for received SOAP message Party information, receive processing complete", e);
    }
  }

  /**
   * Invokes Axis to perform a series of operations against the inbound message.
   * 
   * @param results the list of Messages returned from receive.
   * @throws ReceiveProcessingCompletedException if axis invocation is partially
   *         successful.
   * @throws UnrecoverableReceiveException if axis invocation fails and an
   *         attempt to create a response message fails.
   */
  private void invokeAxis(ArrayList<Message> results) throws ReceiveProcessingCompletedException,
      UnrecoverableReceiveException {

    try {
      // The encryption certificate and algorithm are held per thread and only overwritten when
      // Axis sees encryption. Clearing them first stops a previous message on this thread from
      // leaking its values into buildUnpackagedState and getEncryptionStrength.
      resetThreadLocalStorage();
      MessageContext.setCurrentMessageContext(msgContext);
      AxisEngine.receive(msgContext);
    } catch (AxisFault axisFault) {
      handleException(axisFault, EventType.Messaging_Message_UnexpectedProcessingError,
          "Error occurred invoking the SOAPHandlerChain");
    }

    // Runs after Axis because the signing certificate id is read from the message context Axis has
    // processed. Unsigned messages skip the check entirely.
    wsCheckVerificationCertificate();

    // Only a message without a packaging state gets type, filenames, MIME type and SOAPAction
    // filled from the SOAP envelope.
    if (receivedMessage.getCurrentPackagingState() == null) {
      populateMessage(receivedMessage, msgContext);
    }
    
    /**
     * Creates and adds reroute Message to the results List;
     */
    createRerouteMessage(msgContext, results);

    // Built after Axis has run so that it records the encryption and signature details of this
    // message. It is null when the message already has a packaging state.
    UnpackagedMessageState state = buildUnpackagedState(receivedMessage);
    if (state != null) {
      receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
    }

    try {
      // An "Out" message context means the service produced a reply that goes back in results.
      // With no reply and no backend-generated response, the connection is closed with 204 so the
      // partner is not left waiting.
      if (hasResponse(msgContext)) {
        results.add(getResponse(msgContext));
        
      } else if (!isSynchronousResponseGeneratedInBackend()) {
        closeConnection(HttpResponseCode.OK_NO_CONTENT);
      }

    } catch (AxisFault axisFault) {
      handleException(axisFault, EventType.Messaging_Message_UnexpectedProcessingError,
          "Error occurred building response");
    }
  }

  /**
   * Checks the SOAPEnvelope for attachments. This is an expensive operation if the
   * caller is going to invoke the method on each attachment.
   * 
   * @return boolean stating if attachments exist.
   */
  private boolean hasAttachments(MessageContext msgContext) {

    Attachments attachmentMap = msgContext.getAttachmentMap();
    boolean hasAttach =
             attachmentMap != null
          && attachmentMap.getAllContentIDs() != null
          && attachmentMap.getAllContentIDs().length > 0;

    if (logger.isDebugEnabled())
      logger.debug("hasAttachments: " + hasAttach + " CoreId: " + receivedMessage.getCoreId());

    return hasAttach;
  }

  /**
   * For each attachment after the first, a copy is made of this received
   * Message and populated from the attachment. Each copy is added as a child
   * of the reroute Message and to the result list returned to the Hub Engine
   * for further processing.
   * 
   * @param results the list of Messages returned from receive.
   * @throws IOException
   * @throws SOAPException
   */
  private void handleAttachments(MessageContext msgContext, Message rerouteMessage, ArrayList<Message> results)
      throws IOException, SOAPException {

    Message payload;
    Attachments attachmentMap = msgContext.getAttachmentMap();
    String[] contentIds = attachmentMap.getAllContentIDs();
    for (String contentId: contentIds) {
      // numPayloads is an instance field that is never reset in receive. The first content ID seen
      // while it is 0 is not copied; only later IDs become child Messages.
      if (numPayloads == 0) {
        numPayloads++;
      } else {
        payload = receivedMessage.copy(false);
        populateMessage(payload, msgContext, attachmentMap.getDataHandler(contentId));
  
        // add to results only if the copy is not the received Message itself
        if (payload != receivedMessage) {
          rerouteMessage.addChildMessage(payload);
          results.add(payload);
        }
        numPayloads++;
      }
    }
  }
  
  private void populateMessage(Message payload, MessageContext msgContext) {

    payload.setType(1);
    String name = generateFilename(payload);
    payload.setConsumptionFilename(name);
    payload.setProductionFilename(name);
    // Only the first Content-Type header of the inbound request is used; these headers are set by
    // parseMessage.
    payload.setContentMimeType(getContentMimeType(headers.getHeader("Content-Type")[0]));
    populateSoapAction(payload, msgContext);
  }

  private void populateMessage(Message payload, MessageContext msgContext, DataHandler dataHandler) 
  throws SOAPException, IOException {

    payload.setType(1);
    payload.setContentMimeType(getContentMimeType(dataHandler.getContentType()));
    String name = getConsumptionFilename(dataHandler, payload);
    payload.setConsumptionFilename(name);
    payload.setProductionFilename(name);
    populateSoapAction(payload, msgContext);
    UnpackagedMessageState state = buildUnpackagedState(payload);
    if (state != null) {
      payload.setUnpackagedState(state, payload.getContent());
    }
  }

  private String getContentMimeType(String contentType) {

    try {
      ContentType ct = new ContentType(contentType);
      // Drops parameters, e.g. "text/xml; charset=UTF-8" becomes "text/xml". On a parse failure
      // the input is returned unchanged.
      contentType = ct.getPrimaryType() + "/" + ct.getSubType();
    } catch (ParseException e) {
      logger.error("getContentMimeType cannot parse AttachmentPart Content-Type: " + contentType
          + ", error: " + e.getMessage());
    }

    return contentType;
  }

  protected String getConsumptionFilename(DataHandler dataHandler, Message payload) {

    String filename = null;
    // Only a MIME part data source exposes the part headers. Other sources, or a missing or
    // unparseable header, fall back to generateFilename.
    if (dataHandler.getDataSource() instanceof MimePartDataSource) {
      try {
        String[] disp =
            ((MimePartDataSource) dataHandler.getDataSource()).getMessageContext().getPart().getHeader(
                "Content-Disposition");
        if (disp.length > 0) {
          ContentDisposition cd = new ContentDisposition(disp[0]);
          filename = cd.getParameter("filename");

          if (logger.isDebugEnabled())
            logger.debug("Content-Disposition filename parameter = " + filename 
                + " coreid: " + payload.getCoreId());
        }
      } catch (ParseException e) {
        logger.debug("Caught ParseException. CoreId: " + payload.getCoreId(), e);
      } catch (MessagingException e) {
        logger.debug("Caught MessagingException. CoreId: " + payload.getCoreId(), e);
      }
    }

    // generateFilename returns null here, so the filename may still be null unless a subclass
    // overrides it.
    if (StringUtil.isNullEmptyOrBlank(filename)) {
      filename = generateFilename(payload);
      if (logger.isDebugEnabled())
        logger.debug("Generated consumption filename: " + filename);
    }
    return filename;
  }

  /**
   * @param payload the Payload Message to set the UnpackagedState for inbound
   *        Webservices
   * @return A UnpackagedMessageState with inbound Webservices security header
   *         information included
   */
  private UnpackagedMessageState buildUnpackagedState(Message payload) {

    if (payload.getCurrentPackagingState() != null) {
      return null;
    }
    UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);
    state.setMessagingProtocol("webservices", "1.0");
    state.setEncryptionInfo(getEncryptionCertificateId(), getEncryptionAlgorithm(),
        getEncryptionStrength());
    state.setSignatureInfo(getSigningCertificateId(), getDigestAlgorithm());
    return state;
  }

  private String getEncryptionCertificateId() {
    // Null when no encryption certificate was recorded during the Axis run.
    return EncryptionCertificateHolder.get() == null ? null : EncryptionCertificateHolder.get().toString();
  }

  private String getEncryptionAlgorithm() {
    return EncryptionAlgorithmHolder.get();
  }

  private int getEncryptionStrength() {
    // The key length is 0 when Axis recorded no encryption algorithm for this thread.
    return EncryptionAlgorithmHolder.get() == null ? 0 : Util.getEncryptionKeyLength(AlgorithmIdentifier
        .getInstance(EncryptionAlgorithmHolder.get()));
  }

  private boolean wasSigned() {
    // Signed means Axis left a non-blank signing certificate id in the message context.
    return !StringUtil.isNullEmptyOrBlank(getSigningCertificateId());
  }

  private String getSigningCertificateId() {
    return MessageParser.getSigningCertificateId(msgContext);
  }

  private String getDigestAlgorithm() {
    return MessageParser.getDigestAlgorithm(msgContext);
  }

  /**
   * Stores the SOAPAction value of the message context in the Message
   * metadata.
   */
  private void populateSoapAction(Message message, MessageContext msgContext) {

    message.setMetadata("SOAPAction", msgContext.getSoapAction());
    if (logger.isDebugEnabled())
      logger.debug("SOAPAction Header for message " + message.getCoreId() + " " 
          + msgContext.getSoapAction());
  }

  private boolean isSoap11() {
    return soapVersion11;
  }

  /**
   * Determines if the received Message contains a SOAP Fault. If so it is
   * handled; an asynchronous fault is ignored.
   * 
   * @throws FaultProcessedException if the received SOAP Fault has been
   *         processed and no further action is required
   * @throws UnrecoverableReceiveException if the fault processing of a synchronous
   *         response fails, or if the fault processing fails and an attempt to create a
   *         response message fails.
   */
  private void handleSOAPFault() throws FaultProcessedException, UnrecoverableReceiveException {

    try {
      if (!isFault())
        return;

      if (logger.isDebugEnabled())
        logger.debug("Handling received SOAP Fault Message");

      UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
      state.setMessagingProtocol("webservices", "1.0");

      receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
      receivedMessage.setMetadata("DocumentType", "SOAP Fault");
      receivedMessage.setContentMimeType("text/xml");
      receivedMessage.setType(2);

      // An asynchronous fault has no waiting request to update, so it is typed as a SOAP Fault and
      // ignored.
      if (!isSynchronousResponse(receivedMessage)) {
        final String reason = "Received asynchronous SOAP Fault, ignoring the Message";
        receivedMessage.setIgnoredState(reason);
        throw new FaultProcessedException(reason);
      }
      handleSyncSOAPFault();

    } catch (FaultProcessedException e) {
      throw e;

    } catch (Exception e) {
      // For a synchronous response a failure here ends receive, which rejects the received fault.
      // For any other message a SOAP Fault is built and sent, and processUnrecoverableFailure
      // throws if even that fails.
      if (!isSynchronousResponse(receivedMessage)) {
        sendSOAPFault(processUnrecoverableFailure(receivedMessage, e, "handleSOAPFault failed"));
      } else {
        throw new UnrecoverableReceiveException("handleSOAPFault failed", e);
      }
    }
  }

  /**
   * Processes a synchronous response that contains a SOAP Fault and updates
   * the state of the associated original message. FaultProcessedException will
   * be thrown as a non error condition out of receive.
   * 
   * @throws AxisFault
   * @throws FaultProcessedException as a non error condition out of
   *         receive.
   * @throws IllegalStateTransitionException
   * 
   */
  private void handleSyncSOAPFault() throws AxisFault, FaultProcessedException, IllegalStateTransitionException {

    final Message originalMsg = receivedMessage.getRefToMessage();
    final SOAPFault fault = getSOAPFault();
    // getReason is read unconditionally, so a fault without a reason element fails here.
    // handleSOAPFault catches that failure.
    Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage, new ExtendedEventContent(
        "SOAP Fault", fault.getReason().getText()));

    // update the original request and swap the parties of the received SOAP Fault
    if (originalMsg != null && !originalMsg.isRejected()) {
      Message.setDeliveredState(originalMsg.getIdentity(), originalMsg.getCoreId(),
          EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, true);
      receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
      receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
      receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
      receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());
      throw new FaultProcessedException("Received SOAP Fault processed, original request Message coreId: "
          + originalMsg.getCoreId() + " has been rejected");

    } else {
      final String reason = "Received SOAP Fault processed, original request Message could not be found";
      receivedMessage.setIgnoredState(reason);
      throw new FaultProcessedException(reason);
    }
  }

  /**
   * Handles a SOAP CertificateManagementException by logging the certificate
   * management exception, rejecting the received message with a validation
   * failure event, and then creating a SOAP fault message to send back.
   * 
   * @param receivedMessage
   * @param exception
   * @return a SOAP fault message to send back as a response
   * @throws UnrecoverableReceiveException
   */
  private Message handleCertificateManagementException(Message receivedMessage,
      CertificateManagementException exception) throws UnrecoverableReceiveException {

    logger.error("CertificateManagementException encountered retrieving PSE for LocalParty RoutingId"
        + receivedMessage.getReceiverRoutingId().getId() + " PSE - " + exception.getMessage());

    // The message is rejected with a validation failure before any fault is built, so it stays
    // rejected even if fault creation fails.
    receivedMessage.reject(EventType.Messaging_Message_ValidationFailure, new ExtendedEventContent(
        "Error", exception.getMessage()));

    Message soapFault;
    try {
      soapFault = createSOAPFault(receivedMessage, exception);
    } catch (Exception e) {
      soapFault = processUnrecoverableFailure(receivedMessage, e,
          "handleCertificateManagementException encountered and unrecoverable error creating a SOAP Fault");
    }
    return soapFault;
  }

  private void handleParsingException(Exception exception)
  throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

    logger.error("Error getting unpackaged SOAP content", exception);
    handleException(
        exception,
        EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
        "SOAP message parsing failed, receive processing complete");
  }

  /**
   * Handles an exception unpackaging the message. If the message is not a
   * reponse, builds and sends a SOAPFault message. Otherwise performs an
   * invalid fault handling.
   * 
   * @param exception the exception caught.
   * @param event EventType to include in the SOAPFault.
   * @param description String description to include in the exception thrown if
   *        a SOAPFault is sent.
   * @throws ReceiveProcessingCompletedException
   * @throws UnrecoverableReceiveException
   */
  @SuppressWarnings("cast")
  private void handleException(Exception exception, EventType event, String description)
  throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

    // Every path through here ends by throwing. A request gets a SOAP Fault and
    // ReceiveProcessingCompletedException. A response goes to handleInvalidSOAPFault, which also
    // always throws. Callers can rely on control never returning.
    try {
      logger.error("Error unpackaging message", exception);
      if (!Util.isResponseMessage(receivedMessage)) {
        Message soapFault = createSOAPFault(receivedMessage, exception, event);
        sendSOAPFault(soapFault);
        throw new ReceiveProcessingCompletedException(description);
      }

      handleInvalidSOAPFault(exception, (String) receivedMessage.getMetadata("TransportResponseCode"));

    } catch (ReceiveProcessingCompletedException ex) {
      throw ex;
    } catch (Exception ex) {
      String desc = 
          "UnrecoverableError encountered attempting to create a SOAP Fault due to: " + ex.getMessage();
      logger.fatal(desc, ex);
      closeConnection(HttpResponseCode.INTERNAL_ERROR);
      throw new UnrecoverableReceiveException(desc, ex);
    }
  }

  /**
   * Determines how to handle an invalid response message. If the response code
   * from the receivedMessage reports an error, then the message is rejected with
   * a Messaging_Message_InvalidPayload_XmlParsingFailure event. If the HttpResponse
   * code is OK_NO_CONTENT a Messaging_Message_InvalidPayload_XmlParsingFailure
   * is reported for the receivedMessage. If not, a SOAPFault is constructed and
   * sent back to the partner.
   * 
   * @param exception the cause of the invalid response message.
   * @param respCode the HttpResponseCode for the invalid response.
   * @throws ReceiveProcessingCompletedException
   * @throws UnrecoverableReceiveException
   */
  private void handleInvalidSOAPFault(Exception exception, String respCode)
  throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
    try {

      // respCode is the TransportResponseCode metadata. An HTTP error response with an unparseable
      // body rejects the original request. A 204 is rejected as bad SOAP. Any other code is
      // answered with a SOAP Fault.
      HttpResponseCode httpResponseCode = HttpResponseCode.build(respCode);
      if (httpResponseCode.isHttpErrorResponse()) {
        logger.error("Rejecting received error message, must be a properly formated SOAP Fault");
        receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
            new ExtendedEventContent("Error", "Invalid SOAP Fault"));

        // Always throws FaultProcessedException. The catch below turns it into
        // UnrecoverableReceiveException, so the next line is not reached.
        rejectOriginalMessage(respCode);
        throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");

      } else if (HttpResponseCode.OK_NO_CONTENT.equals(httpResponseCode)) {
        logger.error("Rejecting received message, must be a properly formatted SOAP message");
        receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
            new ExtendedEventContent("Error", "Invalid SOAP message"));
        throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");

      } else {
        Message soapFault =
            createSOAPFault(receivedMessage, exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure);
        sendSOAPFault(soapFault);
        throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");
      }
    } catch (ReceiveProcessingCompletedException ex) {
      throw ex;
    } catch (Exception ex) {
      String desc =
          "UnrecoverableError encountered attempting to create a SOAP Fault due to SOAP Message parsing failure";
      logger.fatal(desc, ex);
      closeConnection(HttpResponseCode.INTERNAL_ERROR);
      throw new UnrecoverableReceiveException(desc, ex);
    }
  }

  private void rejectOriginalMessage(String respCode) throws FaultProcessedException {

    final Message originalMsg = receivedMessage.getRefToMessage();
    Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage, new ExtendedEventContent(
        "Invalid SOAP Fault", "HTTP error response did not contain a valid SOAP Fault"));

    // reject the original request Message
    if (originalMsg != null) {
      originalMsg.reject(EventType.Messaging_Transport_SendFailure, new ExtendedEventContent(
          "HTTP Error Response", respCode));
      // The parties are swapped as in handleSyncSOAPFault, so the error response is attributed as
      // coming back from the original receiver.
      receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
      receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
      receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
      receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());
      throw new FaultProcessedException("Received error response processed, original request Message coreId: "
          + originalMsg.getCoreId() + " has been rejected");

    } else {
      final String reason = "Received HTTP error response, original request Message could not be found";
      receivedMessage.setIgnoredState(reason);
      throw new FaultProcessedException(reason);
    }
  }
  
  /**
   * Attempts to create a SOAPFault and return it. If that fails logs and throws
   * an UnrecoverableReciveException.
   * 
   * @param receivedMessage Message to create the SOAPFault for.
   * @param exception cause of the UnrecoverableReceiveException.
   * @param description String to passed into the UnrecoverableReceiveException
   *        if an attempt to create the Fault fails.
   * @return SOAPFault successfully created.
   * @throws UnrecoverableReceiveException if a SOAPFault cannot be created.
   */
  private Message processUnrecoverableFailure(Message receivedMessage, Exception exception, String description)
      throws UnrecoverableReceiveException {

    try {
      return createSOAPFault(receivedMessage, exception);
    } catch (Exception e) {
      // Logs and wraps the original exception, not the failure to build the fault. The connection
      // is closed with 500 because no reply can be sent.
      logger.fatal(description, exception);
      closeConnection(HttpResponseCode.INTERNAL_ERROR);
      throw new UnrecoverableReceiveException(description, exception);
    }
  }

  /**
   * Handles a PartyManagerException by logging it and then creating a SOAP
   * fault Message to send back.
   * 
   * @param receivedMessage
   * @param exception
   * @return a SOAP fault Message to send back as a response
   * @throws UnrecoverableReceiveException
   */
  /**
   * @see AbstractWSProtocolReceiver#handlePartyManagerException(Message,
   * PartyManagerException)
   */
  protected Message handlePartyManagerException(Message receivedMessage, PartyManagerException exception)
      throws UnrecoverableReceiveException {

    logger.error("Error determining sender and receiver parties", exception);

    try {
      return createSOAPFault(receivedMessage, exception);

    } catch (Exception e) {
      logger.fatal("handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault", e);
      closeConnection(HttpResponseCode.INTERNAL_ERROR);
      throw new UnrecoverableReceiveException(
          "handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault", e);
    }
  }

  /**
   * Extracts the receiver Party information from the Message and populates the
   * Message with that information.
   * 
   * @throws PartyManagerException
   */
  /**
   * @see AbstractWSProtocolReceiver#setReceiverPartyId(Message)
   */
  protected void setReceiverPartyId(Message receivedMessage) throws PartyManagerException {

    // For a response the receiver is the sender of the referenced request; otherwise it is the
    // owner of the consumption exchange point. Either way the Party must be local.
    Party party =
        Util.isResponseMessage(receivedMessage) ? receivedMessage.getRefToMessage().getSenderParty()
            : receivedMessage.getConsumptionExchangePoint().getOwningParty();
    if (party == null) {
      receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
          "Receiver is unknown."));
      throw new PartyManagerException("Receiver is unknown");
    }

    if (!party.isLocal()) {
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent(
          "Party", "Party is not local: " + party.getPartyName()));
      throw new PartyManagerException("Party " + party.getPartyName() + " is not local");
    }

    receivedMessage.setReceiverPartyId(party.getId());
    receivedMessage.setReceiverRoutingId(party.getDefaultRoutingId());
  }

  /**
   * Extracts the sender Party information from the Message and populates
   * the Message with that information.
   * @throws PartyManagerException
   */
  /**
   * @see AbstractWSProtocolReceiver#setSenderPartyId(Message)
   */
  protected void setSenderPartyId(Message receivedMessage) throws PartyManagerException {

    // For a response the sender is the receiver of the referenced request, so no routing id lookup
    // is needed.
    if (Util.isResponseMessage(receivedMessage)) {
      receivedMessage.setSenderPartyId(receivedMessage.getRefToMessage().getReceiverPartyId());
      return;
    }

    // With no sender routing id the sender is left unset, and that is not an error.
    if (receivedMessage.getSenderRoutingId() == null) {
      return;
    }

    PartyManager partyManager = PartyManagerFactory.getPartyManager();
    Party party = partyManager.getPartyByRoutingId(receivedMessage.getSenderRoutingId());

    if (party == null) {
      receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
          "Sender Party is unknown: " + receivedMessage.getSenderRoutingId()));
      throw new PartyManagerException("Party " + receivedMessage.getSenderRoutingId() + " is unknown");
    }
    receivedMessage.setSenderPartyId(party.getId());
  }

  /**
   * Gets the http staged synchronous return URL from the message headers.
   * 
   * @return the http staged synchronous return URL
   */
  /**
   * @see AbstractWSProtocolReceiver#getStagedHttpSyncReplyURL()
   */
  public String getStagedHttpSyncReplyURL() {

    // Relies on headers set by parseMessage. Returns the first Receipt-Delivery-Option value, or
    // null when the header is absent or empty.
    String[] stagedhttpReturnUrl = headers.getHeader("Receipt-Delivery-Option");
    return stagedhttpReturnUrl != null && stagedhttpReturnUrl.length > 0 ? stagedhttpReturnUrl[0] : null;
  }

  /**
   * @see AbstractWSProtocolReceiver#createSOAPFault(Message,
   * Exception, EventType)
   */
  protected Message createSOAPFault(Message receivedMessage, Exception e, EventType eventType) throws SOAPException,
      IOException {
    // Rejects receivedMessage before building the fault, so every fault sent through this method
    // leaves it rejected with eventType.
    receivedMessage.reject(eventType, new ExtendedEventContent("Error", e.getMessage()));

    return SOAPFaultBuilderFactory.getSOAPFaultBuilder(isSoap11()).createSOAPFault(msgContext, receivedMessage, e,
        eventType);
  }

  /**
   * Returns boolean value indicating whether the message context contains a
   * SOAP Fault.
   * 
   * @return boolean stating if the received message was a SOAP Fault response.
   */
  private boolean isFault() {
    // False when parsing produced no context or envelope, so an unparsed message is never treated
    // as a fault.
    final boolean isFault =
      msgContext != null && msgContext.getEnvelope() != null && msgContext.getEnvelope().getBody().hasFault();
    if (logger.isDebugEnabled()) {
      logger.debug("isFault: " + isFault + " CoreId: " + receivedMessage.getCoreId());
    }
    return isFault;
  }

  /**
   * Returns the SOAP Fault extracted from the message context. This is an
   * expensive operation that should be performed once within each method or by
   * a method.
   * 
   * @return the SOAP Fault Message.
   */
  private SOAPFault getSOAPFault() {
    return msgContext.getEnvelope().getBody().getFault();
  }

  /**
   * Generates a consumption filename for the Message. This implementation
   * generates none; subclasses may override it.
   * 
   * @param payload Message for which the consumption filename should be generated.
   * @return null.
   */
  protected String generateFilename(Message payload) {
    return null;
  }

  @Override
  protected boolean isSynchronousResponseExpected() {
    return false;
  }

  /**
   * Determines if the business protocol for the exchange point indicates that a
   * synchronous response should be generated in the back end.
   * 
   * @return boolean indicating where the synchronous response should be
   *         generated
   */
  private boolean isSynchronousResponseGeneratedInBackend() {

    final Webservices webservices = getConsumptionBusinessProtocol();
    // Decides whether the backend sends the synchronous reply; if not, and Axis made none, receive
    // answers with 204.
    final boolean generateInBackend = webservices.isSyncRespGenInBackend();
    if (logger.isDebugEnabled())
      logger.debug("isSyncRespGenInBackend: " + generateInBackend + " CoreId: " + receivedMessage.getCoreId());

    return generateInBackend;
  }

  /**
   * @see AbstractWSProtocolReceiver#buildSyncSignalBinaryCollaboration
   * (com.elronor.collaboration.Message, boolean)
   */
  protected void buildSyncSignalBinaryCollaboration(Message syncSignal, boolean usingStagedHttp) {

    final BinaryCollaboration binaryCollab = new BinaryCollaboration();
    binaryCollab.setSender(syncSignal.getSenderRoutingId());
    binaryCollab.setReceiver(syncSignal.getReceiverRoutingId());

    final Webservices ws = new Webservices();
    // Staged HTTP replies use the staged exchange point; all other synchronous signals use the
    // synchronous one.
    ws.setExchangePoint(usingStagedHttp ? getStagedHttpExchangePoint() : getSynchronousExchangePoint());

    binaryCollab.setBusinessProtocol(ws);
    syncSignal.setBinaryCollaboration(binaryCollab);
  }

  /**
   * Determines if the business protocol has a Message context for the synchronous response.
   * 
   * @throws AxisFault
   */
  @SuppressWarnings("cast")
  private boolean hasResponse(MessageContext msgContext) throws AxisFault {
    // msgContext's parent is cast to OperationContext; the "Out" entry exists only when Axis
    // created an outbound reply.
    return ((OperationContext) msgContext.getParent()).getMessageContext("Out") != null;
  }

  /**
   * Returns the response Message held by the outbound message context, or null
   * if there is no outbound message context.
   * 
   * @return the SOAP response
   * @throws AxisFault
   */
  @SuppressWarnings("cast")
  private Message getResponse(MessageContext msgContext) throws AxisFault {

    final MessageContext responseContext = ((OperationContext) msgContext.getParent())
        .getMessageContext("Out");

    // The reply Message is carried on the outbound context under the "ci.message" property.
    return responseContext == null ? null : (Message) responseContext.getProperty("ci.message");
  }

  /**
   * Gets the business protocol
   * 
   * @return businessProtocol Webservices business protocol
   */
  private Webservices getConsumptionBusinessProtocol() {
    return (Webservices) BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint());
  }

  private void wsCheckVerificationCertificate()
  throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

    if (!wasSigned()) {
      return;
    }

    Party sender = null;
    try {
      sender = PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getSenderPartyId());
    } catch (PartyManagerException e) {
      logger.error("Error getting party id", e);
    }
    // A failed lookup is only logged, so a lookup error and a missing sender both end here as an
    // unknown sender.
    if (sender == null) {
      AxisFault fault = AxisFault.makeFault(new SecureSOAPMessageException(receivedMessage.getRejectedReason()));
      handleException(fault, EventType.Messaging_Message_UnknownSender,
          "Unknown sender. Cannot validate signature certificate.");
      return;
    }

    CertificateId signingCertificateId = CertificateId.getInstance(getSigningCertificateId());
    // A valid signature is not enough: the certificate must also be one configured for
    // verification on the sender Party.
    if (!sender.hasVerificationCertificate(signingCertificateId)) {
      final String description =
          "Message signed with certificate that is not configured on sender. Certificate Id: "
              + signingCertificateId;
      AxisFault fault = new AxisFault(description);
      handleException(fault,
          EventType.Messaging_Message_InvalidSignature_UnassociatedCertificate, description);
    }
  }

  private String getWsMessageType() {
    // A message without a ConnectionId is classed as a response, and any non-blank ConnectionId as
    // a request.
    final String type =
        StringUtil.isNullEmptyOrBlank(receivedMessage.getMetadata("ConnectionId")) ? 
            "response"
          : "request";
    if (logger.isDebugEnabled())
      logger.debug("getWsMessageType: " + type + " CoreId: " + receivedMessage.getCoreId());

    return type;
  }

  /**
   * Determines if the receivedMessage was rejected indicating no response
   * message was created and added to results, then it must indicate back to the
   * Hub Engine that receive processing is at an end and that the TCP connection
   * must be closed.
   * 
   * @param results List.
   * @return boolean indicating if receive processing is complete.
   */
  private boolean isRejectedWithNoResponse(ArrayList results) {

    // Index 0 is always receivedMessage, added first in receive. A size of 1 means no fault,
    // response, reroute or attachment copy was ever added, so nothing remains to answer on the
    // connection.
    boolean isRejectedWithNoResponse = ((Message) results.get(0)).isRejected() && results.size() == 1;
    if (logger.isDebugEnabled())
      logger.debug("isRejectedWithNoResponse: " + isRejectedWithNoResponse + " CoreId: "
          + receivedMessage.getCoreId());

    return isRejectedWithNoResponse;
  }
  
  /**
   * Creates a reroute Message from the receivedMessage. The receiver of the
   * receivedMessage becomes the sender of the reroute Message, which gets a
   * packaged state holding the received content and a reference to the
   * receivedMessage. Attachments after the first are added as child Messages.
   * The reroute Message is added to the results.
   * 
   * @param msgContext the current Axis Msg Context
   * @param results the list of results being returned from receive
   * @throws UnrecoverableReceiveException
   * @throws ReceiveProcessingCompletedException
   */
  protected void createRerouteMessage(
      MessageContext msgContext, 
      ArrayList<Message> results) throws UnrecoverableReceiveException, ReceiveProcessingCompletedException {
    
    try {
      Message reroute = receivedMessage.createFrom(false);
      // The reroute receiver is left as copied. Its sender becomes the Party that received this
      // message.
      setTrueReceiverPartyId(reroute);
      reroute.setSenderPartyId(receivedMessage.getReceiverPartyId());
      reroute.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
      // Attachment copies are added to results before the reroute Message itself.
      if (hasAttachments(msgContext)) {
        handleAttachments(msgContext, reroute, results);  
      }
      PackagedMessageState packagedMessageState = PackagedMessageState.createInstance(true);
      packagedMessageState.setMessagingProtocol("webservices", "1.0");
      VirtualData content = receivedMessage.getContent();
      // The reroute carries the same received content in a packaged webservices state and points
      // back to receivedMessage.
      reroute.setPackagedState(packagedMessageState, content);
      reroute.setRefToMessage(receivedMessage);
      results.add(reroute);
    } catch (PartyManagerException e) {
      Message soapFault = handlePartyManagerException(receivedMessage, e);
      sendSOAPFault(soapFault);
      throw new ReceiveProcessingCompletedException(
          "Could not set received Webservices Relay message Party information, receive processing complete",
          e);
      
    } catch (Exception e) {
      handleException(e, EventType.Messaging_Message_UnexpectedProcessingError,
          "Unexpected Exception occurred, receive processing complete");
      throw new ReceiveProcessingCompletedException(
          "Unexpected Exception occurred, receive processing complete",
          e);
    }
  }
  
  /**
   * Intentionally empty; the receiver of the reroute Message is left unchanged.
   */
  private void setTrueReceiverPartyId(Message rerouteMessage) throws PartyManagerException {
  }

  /**
   * Resets the thread local encryption certificate and encryption algorithm
   * before Axis is invoked.
   */
  private void resetThreadLocalStorage() {
    EncryptionCertificateHolder.reset();
    EncryptionAlgorithmHolder.reset();
  }
  
  protected BusinessProtocol getBusinessProtocolForFault() {
    return new Webservices();
  }
}
