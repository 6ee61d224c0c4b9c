/*
 * Unpacks a SOAP message received by the messaging engine. `receive` runs a fixed sequence of
 * steps: response validation, parsing into an Axis message, inbound fault handling, party and PSE
 * resolution, and the configured Axis handler chain. It then turns the SOAP body children and
 * attachments into payload messages that are returned along with the original. Failures travel as
 * three exception types: ReceiveProcessingCompletedException after a fault was sent or the message
 * rejected, FaultProcessedException after an inbound fault was settled, and
 * UnrecoverableReceiveException, which rejects the message. The parsed message, the cached handler
 * chains and the payload counter are fields shared by these steps, so the call order in `receive`
 * matters.
 */
package com.elronor.webservices.protocols.ws;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.ExceptionUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.protocols.AbstractWSProtocolReceiver;
import com.elronor.webservices.protocols.FaultProcessedException;
import com.elronor.webservices.protocols.ReceiveProcessingCompletedException;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ws.soap.axis.AxisServer;
import com.elronor.webservices.protocols.ws.soap.axis.Message;
import com.elronor.webservices.protocols.ws.soap.axis.MessageFactoryImpl;
import com.elronor.webservices.protocols.ws.soap.axis.handler.SOAPHandlerChain;
import com.elronor.webservices.protocols.ws.util.HandlerChainUtil;
import com.elronor.webservices.protocols.ws.util.SoapHandlerChainException;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.NullProvider;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBody;
import org.apache.log4j.Logger;

/**
 * Suppresses the default-encoding warning because `serializeXml` builds its OutputStreamWriter
 * without a charset, so serialized body payloads are written in the platform default encoding.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public class WSProtocolReceiver extends AbstractWSProtocolReceiver {

    private static final Logger logger = Logger.getLogger(WSProtocolReceiver.class);

    /**
     * Axis view of the received content, assigned by `parseMessage`. It is read by the fault
     * checks, `createMessageContext` and `getStagedHttpSyncReplyURL`, which all depend on parsing
     * having run first.
     */
    private Message wsMessage;
    /**
     * Request handler chain, loaded from a WSDD file on first use and then kept for the life of
     * this receiver instance.
     */
    private SOAPHandlerChain requestChain = null;
    /**
     * Response handler chain, with the same lazy loading and caching as the request chain.
     */
    private SOAPHandlerChain responseChain = null;
    /**
     * Running count of payloads taken from the body and then the attachments. While it is zero,
     * the next payload is written into receivedMessage itself; after that, each payload is a copy.
     * For example, two body elements and one attachment give 3, stored as PayloadCount "3".
     */
    private int numPayloads = 0;

    /**
     * Constructs a new WSProtocolReceiver instance.
     */
    public WSProtocolReceiver() {
        // Uses business protocol "webservices" version "1.0", the same pair this class stamps on
        // every packaging state it creates.
        super("webservices", "1.0");
    }

    /**
     * Constructs a receiver for the given business protocol.
     *
     * @param businessProtocolType    business protocol type
     * @param businessProtocolVersion business protocol version
     */
    public WSProtocolReceiver(String businessProtocolType, String businessProtocolVersion) {
        super(businessProtocolType, businessProtocolVersion);
    }

    /**
     * Processes the received messages
     *
     * @param message a received message
     * @return array contain the processed message results
     */
    @Override
    public com.elronor.collaboration.Message[] receive(com.elronor.collaboration.Message message) {
        if (logger.isDebugEnabled()) {
            logger.debug("WSProtocolReceiver starting Message receive");
        }
        // The message is kept in the inherited field because nearly every helper below reads
        // receivedMessage rather than taking it as a parameter.
        receivedMessage = message;
        List<com.elronor.collaboration.Message> results = new ArrayList<>();
        // The original message always sits at index 0. `isRejectedWithNoResponse` reads that slot,
        // and extracted payloads or a sync response are appended after it.
        results.add(receivedMessage);
        // Order matters here. `handleSOAPFault` needs wsMessage from `parseMessage`. `setPSE`
        // needs the receiver party or its id, which is why party assignment comes first. The
        // handler chain needs the PSE, which it receives as a context property.
        try {
            validateResponse();
            parseMessage();
            handleSOAPFault();
            setParties();
            setPSE();
            invokeSOAPHandlerChain(results);
        }
        catch (UnrecoverableReceiveException e) {
            // When the exception carries no event type or content, the rejection falls back to an
            // unexpected-processing event with the exception text under "Error".
            logger.error("Error receiving SOAP Message", e);
            receivedMessage.reject(((e.getEventType() != null) ? e.getEventType()
                    : EventType.Messaging_Message_UnexpectedProcessingError),
                    ((e.getExtendedEventContent() != null) ? e.getExtendedEventContent()
                            : new ExtendedEventContent("Error", e.getMessage())));
        }
        catch (FaultProcessedException e) {
            // An inbound fault was already settled, either ignored or applied to the original
            // request, so only a debug line is logged and the results are still returned.
            if (logger.isDebugEnabled()) {
                logger.debug("Received SOAP Fault message: " + e.getMessage());
            }
        }
        catch (ReceiveProcessingCompletedException e) {
            // Processing stopped on purpose after a fault was sent or the message rejected; the
            // results list is returned unchanged.
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage());
            }
        }
        finally {
            // Ensure the connection's InputStream is closed
            StreamUtil.ensureClosed(contentSource);
            // The finally block always releases the inbound stream. If only the rejected original
            // is in results, nothing will answer the open connection, so it is closed with an
            // internal-error status. For example, [rejected original] closes it, while [original,
            // sync response] leaves it open.
            if (isRejectedWithNoResponse(results)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Received SOAP Message was rejected, closing connection: "
                            + receivedMessage.getMetadata("ConnectionId"));
                }
                closeConnection(HttpResponseCode.INTERNAL_ERROR);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WSProtocolReceiver finished Message receive");
        }
        return results.toArray(new com.elronor.collaboration.Message[results.size()]);
    }


    // Message parsing and unpackaging

    protected void parseMessage() throws ReceiveProcessingCompletedException,
            UnrecoverableReceiveException {
        // parse the content into the SOAPMessage
        try {
            // Null MIME headers make the factory parse the raw content as a bare stream. Any
            // exception, including a bad cast, goes to `handleParsingException`, which always ends
            // receive processing.
            wsMessage = (Message) new MessageFactoryImpl()
                    .createMessage(null, new VirtualDataInputStream(receivedMessage.getContent()));

            // set the message type (this checks to see if were dealing with
            // a request or a response)
            wsMessage.setMessageType(getWsMessageType());
            // Records the request/response type chosen below as metadata so later stages can see
            // how Axis classified the message.
            receivedMessage.setMetadata("AxisMessageType", wsMessage.getMessageType());
        }
        catch (Exception e) {
            handleParsingException(e);
        }
    }

    /**
     * Classifies only by ConnectionId metadata: null, empty or blank gives "response", and any
     * other value gives "request". This is separate from `isResponseMessage`, which uses the
     * referenced message instead.
     */
    private String getWsMessageType() {
        String type = (StringUtil.isNullEmptyOrBlank(receivedMessage
                .getMetadata("ConnectionId"))) ? "response"
                : "request";

        if (logger.isDebugEnabled()) {
            logger.debug("getWsMessageType: " + type + " CoreId: " + receivedMessage.getCoreId());
        }
        return type;
    }

    /**
     * True only when the first entry is rejected and is the sole entry. Any appended payload or
     * sync response makes it false.
     */
    private boolean isRejectedWithNoResponse(List results) {
        boolean isRejectedWithNoResponse = (((com.elronor.collaboration.Message) results.get(0)).isRejected()
                && (results.size() == 1));
        if (logger.isDebugEnabled()) {
            logger.debug("isRejectedWithNoResponse: " + isRejectedWithNoResponse + " CoreId: "
                    + receivedMessage.getCoreId());
        }

        return isRejectedWithNoResponse;
    }

    /**
     * Uses the receiver party already attached to the message, falls back to a lookup by receiver
     * party id, and treats a missing party as a PartyManagerException. Both failure types send a
     * fault and then end processing, so a missing PSE never reaches the handler chain.
     */
    private void setPSE()
            throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        try {
            LocalParty receiver = (LocalParty) receivedMessage.getReceiverParty();
            if (receiver == null) {
                receiver = (LocalParty) PartyManagerFactory.getPartyManager()
                        .getPartyById(receivedMessage.getReceiverPartyId());
            }

            if (receiver == null) {
                throw new PartyManagerException("LocalParty "
                        + receivedMessage.getReceiverRoutingId() + " does not exist");
            }

            // Sets the inherited pse field, which `createMessageContext` exposes to handlers as
            // "ci.pse".
            pse = PSE.getInstance(receiver.getPseId());
        }
        catch (PartyManagerException e) {
            // The handler either returns a fault message or throws UnrecoverableReceiveException
            // itself, so the send happens only when a fault could be built.
            sendSOAPFault(handlePartyManagerException(receivedMessage, e));
            throw new ReceiveProcessingCompletedException("Could not set PSE for received"
                    + " SOAP message Party information, receive processing complete", e);
        }
        catch (CertificateManagementException e) {
            sendSOAPFault(handleCertificateManagementException(receivedMessage, e));
            throw new ReceiveProcessingCompletedException("Could not set PSE for received"
                    + " SOAP message Party information, receive processing complete", e);
        }
    }

    /**
     * Payload extraction reads the message back from the context after the chain has run, so it
     * sees whatever the handlers did to the SOAP message.
     */
    private void invokeSOAPHandlerChain(List<com.elronor.collaboration.Message> results)
            throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        MessageContext msgContext = createMessageContext();

        invokeSOAPHandlerChain(msgContext, results);

        handlePayloads(msgContext, results);
    }

    /**
     * A throwaway AxisServer with a NullProvider gives the MessageContext an engine without
     * loading any deployment configuration. The context is then registered as the engine's current
     * one.
     */
    private MessageContext createMessageContext() {
        AxisServer tmpEngine = new AxisServer(new NullProvider());
        MessageContext msgContext = new MessageContext(tmpEngine);
        tmpEngine.setCurrentMsgContext(msgContext);

        // These two properties are set again below; the later values win, so pretty printing stays
        // disabled and namespace prefix optimization ends up off.
        msgContext.setProperty("disablePrettyXML", Boolean.TRUE);
        msgContext.setProperty("enableNamespacePrefixOptimization", Boolean.TRUE);

        // Binds the parsed message and the context to each other so handlers reach the same
        // SOAPMessage through either side.
        wsMessage.setMessageContext(msgContext);
        msgContext.setCurrentMessage(wsMessage);

        msgContext.setProperty("disablePrettyXML", Boolean.TRUE);
        msgContext.setProperty("enableNamespacePrefixOptimization", Boolean.FALSE);
        // The "ci." properties hand the PSE, the engine message and a MessageWrapper around it to
        // the handlers in the chain.
        msgContext.setProperty("ci.pse", pse);
        msgContext.setProperty("ci.message", receivedMessage);
        msgContext.setProperty("ci.inlineMessage",
                new MessageWrapper(receivedMessage));

        // Messages referring to an earlier message also get the response-specific keys, both
        // pointing at the same received message.
        if (isResponseMessage(receivedMessage)) {
            msgContext.setProperty("ci.responseMessage", receivedMessage);
            msgContext.setProperty("ci.inlineResponseMessage",
                    new MessageWrapper(receivedMessage));
        }
        return msgContext;
    }

    /**
     * Chooses the chain by whether the message references an earlier one, then resolves the sender
     * party. `handleException` never returns normally, so any failure here ends the method.
     */
    private void invokeSOAPHandlerChain(MessageContext msgContext,
            List<com.elronor.collaboration.Message> results)
            throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        try {
            if (!isResponseMessage(receivedMessage)) {
                invokeRequestChain(msgContext);
            }
            else {
                invokeResponseChain(msgContext);
            }

            // The sender party id must be set before the certificate check below, which looks the
            // sender up by that id.
            setSenderPartyId(receivedMessage);
        }
        catch (Exception e) {
            handleException(e, EventType.Messaging_Message_UnexpectedProcessingError,
                    "Error occurred invoking the SOAPHandlerChain");
        }

        // Cert path checked on all received SOAP messages
        wsCheckVerificationCertificate();

        try {
            // A sync reply is expected only for requests with a response chain. When the backend
            // produces the reply, nothing is added. Otherwise an empty reply bound to the
            // connection is appended to results. With no sync reply expected, the connection is
            // closed at once with 204.
            if (isSynchronousResponseExpected()) {
                if (isSynchronousResponseGeneratedInBackend()) {
                    return;
                }
                results.add(createResponseMessage());
            }
            else {
                closeConnection(HttpResponseCode.OK_NO_CONTENT);
            }
        }
        catch (Exception e) {
            handleException(e, EventType.Messaging_Message_UnexpectedProcessingError,
                    "Error occurred invoking the SOAPHandlerChain");
        }
    }

    /**
     * The local variable shadows the field. A null chain means there are no handlers, and the step
     * is skipped.
     */
    private void invokeResponseChain(MessageContext msgContext)
            throws AxisFault, SoapHandlerChainException {
        SOAPHandlerChain responseChain = getResponseChain();
        if (responseChain != null) {
            responseChain.invoke(msgContext);
        }
    }

    /**
     * A non-null chain is cached. A null result is not cached, so loading is retried on each call.
     */
    private SOAPHandlerChain getResponseChain() throws SoapHandlerChainException {
        if (responseChain == null) {
            responseChain = (new HandlerChainUtil()).getResponseChain(getWsddFilename());
        }
        return responseChain;
    }

    /**
     * Same shadowing and null handling as the response chain, using the request chain.
     */
    private void invokeRequestChain(MessageContext msgContext)
            throws AxisFault, SoapHandlerChainException {
        SOAPHandlerChain requestChain = getRequestChain();
        if (requestChain != null) {
            requestChain.invoke(msgContext);
        }
    }

    /**
     * The chain is built from the WSDD file chosen for the current message, and a loaded chain is
     * reused on later calls.
     */
    private SOAPHandlerChain getRequestChain() throws SoapHandlerChainException {
        if (requestChain == null) {
            requestChain = (new HandlerChainUtil()).getRequestChain(getWsddFilename());
        }
        return requestChain;
    }

    /**
     * Builds a reply with null content that carries the inbound ConnectionId so it goes back on
     * the same connection. It is flagged "ws.IsSyncResponse" "true", references the received
     * message, and has the party ids swapped.
     */
    private com.elronor.collaboration.Message createResponseMessage() {
        com.elronor.collaboration.Message responseMessage = new com.elronor.collaboration.Message(null);
        responseMessage.setMetadata("ConnectionId",
                receivedMessage.getMetadata("ConnectionId"));
        responseMessage.setMetadata("ws.IsSyncResponse", Boolean.TRUE.toString());
        responseMessage.setRefToMessage(receivedMessage);
        responseMessage.setSenderPartyId(receivedMessage.getReceiverPartyId());
        responseMessage.setReceiverPartyId(receivedMessage.getSenderPartyId());
        return responseMessage;
    }

    /**
     * The body is handled before attachments, so when both are present a body element takes the
     * receivedMessage slot and every attachment becomes a copy.
     */
    private void handlePayloads(MessageContext msgContext, List<com.elronor.collaboration.Message> results)
            throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        try {
            SOAPMessage soapMessage = msgContext.getMessage();
            if (shouldHandleSoapBody(receivedMessage, soapMessage)) {
                handleSoapBody(soapMessage, results);
            }
            if (shouldHandleAttachments(receivedMessage, soapMessage)) {
                handleAttachments(soapMessage, results);
            }

            // Written even when nothing was extracted, giving "0".
            receivedMessage.setMetadata("PayloadCount", Integer.toString(numPayloads));

            // When neither loop filled receivedMessage, for example with an empty body and
            // attachment integration turned off, it may still lack a packaging state. This gives
            // it a filename, SOAPAction and an unpackaged state over its existing content.
            if (receivedMessage.getCurrentPackagingState() == null) {
                populateMessage(receivedMessage, soapMessage);
            }
        }
        catch (SOAPException | IOException e) {
            handleException(e, EventType.Messaging_Message_UnexpectedProcessingError,
                    "Error occurred extracting payload or attachments from SOAPMessage");
        }

    }

    /**
     * Requires both a body with child nodes and the consumption protocol's body-integration flag.
     */
    private boolean shouldHandleSoapBody(com.elronor.collaboration.Message message, SOAPMessage soapMessage) {
        boolean shouldHandle = hasSoapBody(soapMessage) && shouldIntegrateSoapBody(message);
        if (logger.isDebugEnabled()) {
            logger.debug("ShouldHandleSoapBody: " + shouldHandle + " CoreId: "
                    + message.getCoreId());
        }
        return shouldHandle;
    }

    /**
     * A SOAPException is logged and treated as no body, so extraction is skipped rather than
     * failing the receive.
     */
    private boolean hasSoapBody(SOAPMessage soapMessage) {
        try {
            boolean hasBody = ((soapMessage.getSOAPBody() != null) && soapMessage.getSOAPBody()
                    .hasChildNodes());
            if (logger.isDebugEnabled()) {
                logger.debug("hasSoapBody: " + hasBody + " CoreId: " + receivedMessage.getCoreId());
            }
            return hasBody;
        }
        catch (SOAPException e) {
            logger.error("Unexpected exception", e);
            return false;
        }
    }

    private boolean shouldIntegrateSoapBody(com.elronor.collaboration.Message message) {
        // The integration switch comes from the Webservices protocol configured on the consumption
        // exchange point.
        boolean integrate = getConsumptionBusinessProtocol().shouldIntegrateBody();
        if (logger.isDebugEnabled()) {
            logger.debug("shouldIntegrateSoapBody: " + integrate + " CoreId: "
                    + message.getCoreId());
        }
        return integrate;
    }

    /**
     * Each child element becomes one payload. The first (while numPayloads is 0) fills
     * receivedMessage; later ones are copy(false) copies registered as children and appended to
     * results. For example, a body of <a/><b/><c/> leaves a in the original, b and c in copies,
     * and results of size 3.
     */
    private void handleSoapBody(SOAPMessage soapMessage, List<com.elronor.collaboration.Message> results)
            throws SOAPException, IOException {
        SOAPBody soapBody = (SOAPBody) soapMessage.getSOAPBody();
        Iterator iterator = soapBody.getChildElements();
        while (iterator.hasNext()) {
            SOAPElement soapElement = (SOAPElement) iterator.next();
            com.elronor.collaboration.Message payload = (numPayloads == 0) ? receivedMessage
                    : receivedMessage.copy(false);
            populateMessage(payload, soapMessage, soapElement);
            if (payload != receivedMessage) {
                receivedMessage.addChildMessage(payload);
                results.add(payload);
            }
            ++numPayloads;
        }
    }

    /**
     * Same pattern as for the body: attachments must exist and the protocol's
     * attachment-integration flag must be set.
     */
    private boolean shouldHandleAttachments(com.elronor.collaboration.Message message, SOAPMessage soapMessage) {
        boolean handle = hasAttachments(soapMessage) && shouldIntegrateAttachments(message);
        if (logger.isDebugEnabled()) {
            logger.debug("shouldHandleAttachments: " + handle + " CoreId: " + message.getCoreId());
        }
        return handle;
    }

    private boolean hasAttachments(SOAPMessage soapMessage) {
        // Only the count is checked; attachment contents are read later in `handleAttachments`.
        boolean hasAttach = (soapMessage.countAttachments() > 0);
        if (logger.isDebugEnabled()) {
            logger.debug("hasAttachments: " + hasAttach + " CoreId: " + receivedMessage.getCoreId());
        }
        return hasAttach;
    }

    private boolean shouldIntegrateAttachments(com.elronor.collaboration.Message message) {
        // Taken from the same consumption-point Webservices configuration as the body flag.
        boolean integrate = getConsumptionBusinessProtocol().shouldIntegrateAttachments();
        if (logger.isDebugEnabled()) {
            logger.debug("shouldIntegrateAttachments: " + integrate + " CoreId: "
                    + message.getCoreId());
        }
        return integrate;
    }

    /**
     * Continues the shared counter, so an attachment reuses receivedMessage only when no body
     * element was taken.
     */
    private void handleAttachments(SOAPMessage soapMessage, List<com.elronor.collaboration.Message> results)
            throws IOException, SOAPException {
        Iterator iterator = soapMessage.getAttachments();
        while (iterator.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) iterator.next();
            com.elronor.collaboration.Message payload = (numPayloads == 0) ? receivedMessage
                    : receivedMessage.copy(false);
            populateMessage(payload, soapMessage, attachment);
            if (payload != receivedMessage) {
                receivedMessage.addChildMessage(payload);
                results.add(payload);
            }
            ++numPayloads;
        }
    }

    /**
     * Used for a message with no extracted payload. It keeps the message's current content and
     * gives it type 1, a generated name for both consumption and production, and the SOAPAction.
     */
    private void populateMessage(com.elronor.collaboration.Message payload, SOAPMessage soapMessage) {
        payload.setType(1);
        String name = generateFilename(payload, "WSProtocolReceiver", null);
        payload.setConsumptionFilename(name);
        payload.setProductionFilename(name);

        populateSoapAction(payload, soapMessage);

        UnpackagedMessageState state = buildUnpackagedState(payload);

        if (state != null) {
            // A null state means the message already has a packaging state, and it is left as is.
            payload.setUnpackagedState(state, payload.getContent());
        }
    }

    /**
     * Body-element payloads are marked as XML, and the generated filename doubles as the MIME
     * content id.
     */
    private void populateMessage(com.elronor.collaboration.Message payload, SOAPMessage soapMessage,
            SOAPElement soapElement) throws IOException {
        payload.setType(1);
        payload.setContentMimeType("application/xml");
        payload.setMetadata("PayloadMimeContentType", "application/xml");
        String name = generateFilename(payload, "WSProtocolReceiver", null);
        payload.setConsumptionFilename(name);
        payload.setProductionFilename(name);
        payload.setMetadata("PayloadMimeContentId", name);

        populateSoapAction(payload, soapMessage);

        // Serializes before the state is built, so a serialization failure leaves the content and
        // packaging state untouched.
        VirtualData payloadContent = serializeXml(soapElement);

        UnpackagedMessageState state = buildUnpackagedState(payload);
        // With an existing packaging state only the content is replaced. Otherwise the content is
        // attached to a new unpackaged state.
        if (state == null) {
            payload.setContent(payloadContent);
        }
        else {
            payload.setUnpackagedState(state, payloadContent);
        }
    }

    /**
     * Writes one element as a standalone XML document with a declaration, using Axis serialization
     * with the current MessageContext. Failures from the output call are rethrown as IOException
     * carrying the original exception's text.
     */
    private VirtualData serializeXml(SOAPElement soapElement) throws IOException {
        VirtualData data = new VirtualData();
        OutputStreamWriter writer = new OutputStreamWriter(new VirtualDataOutputStream(data));
        MessageContext msgContext = MessageContext.getCurrentContext();

        SerializationContext serializeContext = new SerializationContext(writer, msgContext);
        serializeContext.setSendDecl(true);

        try {
            ((MessageElement) soapElement).output(serializeContext);
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
        // Closing the writer flushes the buffered characters into the VirtualData before it is
        // returned.
        writer.close();
        return data;
    }

    /**
     * Attachment payloads take their MIME type and name from the part itself through the inherited
     * helpers, and the name also serves as the MIME content id.
     */
    private void populateMessage(com.elronor.collaboration.Message payload, SOAPMessage soapMessage,
            AttachmentPart part) throws SOAPException, IOException {
        // Reads the attachment data first, so a read failure aborts before any field of the
        // payload is changed.
        VirtualData payloadContent = getPayloadContentAsVirtualData(part);

        payload.setType(1);

        String contentMimeType = getContentMimeType(part);
        payload.setContentMimeType(contentMimeType);
        payload.setMetadata("PayloadMimeContentType", contentMimeType);

        String name = getConsumptionFilename(part, payload, "WSProtocolReceiver", null);
        payload.setConsumptionFilename(name);
        payload.setProductionFilename(name);
        payload.setMetadata("PayloadMimeContentId", name);

        populateSoapAction(payload, soapMessage);

        UnpackagedMessageState state = buildUnpackagedState(payload);
        if (state == null) {
            payload.setContent(payloadContent);
        }
        else {
            payload.setUnpackagedState(state, payloadContent);
        }
    }

    /**
     * Returns null when the payload already has a packaging state, which tells callers to set the
     * content directly. Otherwise it creates a webservices 1.0 unpackaged state and copies the
     * encryption, signature, compression and receipt-request settings from receivedMessage's
     * current state when that state exists.
     */
    private UnpackagedMessageState buildUnpackagedState(com.elronor.collaboration.Message payload) {
        if (payload.getCurrentPackagingState() != null) {
            return null;
        }
        else {
            UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);
            state.setMessagingProtocol("webservices", "1.0");

            // This always reads receivedMessage's state, not the payload's, so copies inherit the
            // security details of the original.
            UnpackagedMessageState receivedMessageState = (UnpackagedMessageState) receivedMessage
                    .getCurrentPackagingState();
            if (receivedMessageState != null) {
                state.setEncryptionInfo(receivedMessageState.getEncryptionCertificateId(),
                        receivedMessageState.getEncryptionAlgorithm(),
                        receivedMessageState.getEncryptionStrength());
                state.setSignatureInfo(receivedMessageState.getSigningCertificateId(),
                        receivedMessageState.getDigestAlgorithm());
                state.setCompressionType(receivedMessageState.getCompressionType());
                state.setReceiptRequested(receivedMessageState.getReceiptRequested());
            }

            return state;
        }
    }

    /**
     * Only the first SOAPAction header is used, with surrounding quotes removed when present. A
     * missing or empty header leaves the metadata unset.
     */
    private void populateSoapAction(com.elronor.collaboration.Message message, SOAPMessage soapMessage) {
        String[] soapActions = soapMessage.getMimeHeaders().getHeader("SOAPAction");
        if (soapActions != null && soapActions.length != 0) {
            message.setMetadata("SOAPAction", StringUtil.unquoteIfNeeded(soapActions[0]));
            if (logger.isDebugEnabled()) {
                logger.debug("SOAPAction Header for message " + message.getCoreId() + " " +
                        StringUtil.unquoteIfNeeded(soapActions[0]));
            }
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("SOAPAction Header is not set for message: " + message.getCoreId());
            }
        }
    }

    // SOAP fault handling

    protected void handleSOAPFault()
            throws FaultProcessedException, UnrecoverableReceiveException {
        // if the Message is a SOAP Fault then either process it against the
        // original Message, or create an Ignored Processing State
        try {
            // Does nothing unless the parsed body holds a fault. A fault is marked as a type-2
            // unpackaged signal with DocumentType "SOAP Fault" and text/xml. An asynchronous fault
            // is then ignored, and a synchronous one is applied to its request. Both routes end in
            // FaultProcessedException.
            if (!this.isFault()) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Handling received SOAP Fault Message");
            }

            // The true flag creates the signal-style state, in contrast to the payload states
            // built with false.
            UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
            state.setMessagingProtocol("webservices", "1.0");
            receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
            receivedMessage.setMetadata("DocumentType", "SOAP Fault");
            receivedMessage.setContentMimeType("text/xml");
            receivedMessage.setType(2);

            if (!isSynchronousResponse(receivedMessage)) {
                String reason = "Received asynchronous SOAP Fault, ignoring the Message";
                receivedMessage.setIgnoredState(reason);

                throw new FaultProcessedException(reason);
            }
            else {
                handleSyncSOAPFault();
            }
        }
        catch (final FaultProcessedException e) {
            throw e;
        }
        catch (final Exception e) {
            // For asynchronous messages a failure produces an outgoing fault and the method
            // returns normally, so receive goes on to the party steps. For synchronous responses
            // it becomes unrecoverable.
            if (!isSynchronousResponse(receivedMessage)) {
                sendSOAPFault(processUnrecoverableFailure(receivedMessage, e,
                        "handleSOAPFault failed"));
            }
            else {
                throw new UnrecoverableReceiveException("handleSOAPFault failed", e);
            }
        }
    }

    /**
     * Publishes an event with the fault string and then settles the original request. If there is
     * no original, or it is already rejected, the fault is ignored. Otherwise the original gets a
     * delivered state and the fault's routing and party ids are mirrored from it. Every path
     * throws FaultProcessedException.
     */
    protected void handleSyncSOAPFault() throws AxisFault, FaultProcessedException,
            IllegalStateTransitionException {
        // attempt to lookup the original request Message
        com.elronor.collaboration.Message originalMsg = receivedMessage.getRefToMessage();
        // Safe to dereference because `handleSOAPFault` only gets here after `isFault` confirmed a
        // fault element.
        SOAPFault fault = getSOAPFault();
        Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
                new ExtendedEventContent("SOAP Fault", fault.getFaultString()));

        if (originalMsg == null || originalMsg.isRejected()) {
            String reason = "Received SOAP Fault processed, original request Message could "
                    + "not be found";
            receivedMessage.setIgnoredState(reason);

            throw new FaultProcessedException(reason);
        }

        // Uses the static form with the original's identity and core id, passing this fault
        // message as the related message.
        com.elronor.collaboration.Message.setDeliveredState(originalMsg.getIdentity(), originalMsg.getCoreId(),
                EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, true);

        // Mirrors the original: its receiver becomes this fault's sender and its sender becomes
        // this fault's receiver.
        receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
        receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
        receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
        receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

        throw new FaultProcessedException("Received SOAP Fault processed, original request "
                + "Message coreId: " + originalMsg.getCoreId() + " has been rejected");
    }

    // Exception handling

    /**
     * Handles a <code>CertificateManagementException</code>.
     * 
     * @param receivedMessage a received message
     * @param exception the exception to handle
     * @throws UnrecoverableReceiveException if an unrecoverable send exception occurs
     */
    protected com.elronor.collaboration.Message handleCertificateManagementException(
            com.elronor.collaboration.Message receivedMessage,
            CertificateManagementException exception) throws UnrecoverableReceiveException {

        // The parameter shadows the field; all work here uses the message that was passed in.
        logger.error("CertificateManagementException encountered "
                + "retrieving PSE for LocalParty RoutingId"
                + receivedMessage.getReceiverRoutingId().getId() + " PSE" + " - "
                + exception.getMessage());

        // Rejected as a validation failure before the fault is built. If building fails,
        // `processUnrecoverableFailure` either supplies a fault or throws.
        receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
                new ExtendedEventContent("Error", exception.getMessage()));

        com.elronor.collaboration.Message soapFault;

        try {
            soapFault = createSOAPFault(receivedMessage, exception);
        }
        catch (final Exception e) {
            soapFault = processUnrecoverableFailure(receivedMessage, e,
                    "handleCertificateManagementException encountered "
                            + "and unrecoverable error creating a SOAP Fault");
        }

        return soapFault;
    }

    protected void handleParsingException(Exception exception) throws
            ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        logger.error("Error getting unpackaged SOAP content", exception);
        // Parse failures are reported with the XML-parsing event and a description saying
        // processing is complete.
        handleException(exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
                "SOAP message parsing failed, receive processing complete");
    }

    /**
     * Never returns normally. For requests it sends a fault and throws
     * ReceiveProcessingCompletedException. For responses it defers to `handleInvalidSOAPFault`.
     * Any other exception, including an UnrecoverableReceiveException from that call, is logged as
     * fatal, closes the connection with 500 and is rethrown as a new
     * UnrecoverableReceiveException.
     */
    protected void handleException(Exception exception, EventType event, String description)
            throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        try {
            logger.error("Error unpackaging message", exception);
            // Only requests can be answered with a fault, because only they have a caller waiting
            // on the connection.
            if (!isResponseMessage(receivedMessage)) {
                com.elronor.collaboration.Message soapFault = createSOAPFault(receivedMessage, exception,
                        event);
                sendSOAPFault(soapFault);
                throw new ReceiveProcessingCompletedException(description);
            }
            else {
                handleInvalidSOAPFault(exception, receivedMessage
                        .getMetadata("TransportResponseCode"));
            }
        }
        catch (final ReceiveProcessingCompletedException ex) {
            throw ex;
        }
        catch (final Exception ex) {
            String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to: "
                    + ex.getMessage();
            logger.fatal(desc, ex);
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
            throw new UnrecoverableReceiveException(desc, ex);

        }
    }

    /**
     * For a response, the HTTP status stored in "TransportResponseCode" decides the outcome. An
     * error status rejects this message and the original. A 204 rejects only this message. Any
     * other status sends a fault. Each branch throws.
     */
    protected void handleInvalidSOAPFault(Exception exception, String respCode)
            throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
        try {
            // exception was thrown when parsing the SOAP Message, look at the
            // HTTP Response code to determine what action to take
            HttpResponseCode httpResponseCode = HttpResponseCode.build(respCode);
            if (httpResponseCode.isHttpErrorResponse()) {
                logger.error("Rejecting received error message, must be a properly "
                        + "formated SOAP Fault");
                receivedMessage.reject(
                        EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
                        new ExtendedEventContent("Error", "Invalid SOAP Fault - error parsing"
                                + " payload"));

                // `rejectOriginalMessage` ends with FaultProcessedException on every path, and the
                // catch-all below converts that into UnrecoverableReceiveException with the
                // connection closed.
                rejectOriginalMessage(respCode);

                throw new ReceiveProcessingCompletedException("SOAP message parsing "
                        + "failed, receive processing complete");
            }
            // A no-content reply should not have carried a SOAP body, so it is rejected without
            // sending anything back.
            if (HttpResponseCode.OK_NO_CONTENT.equals(httpResponseCode)) {
                logger.error("Rejecting received message, must be a properly formatted SOAP message");
                receivedMessage
                        .reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
                                new ExtendedEventContent("Error",
                                        "Invalid SOAP message - error parsing payload"));
                throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");
            }

            // otherwise respond with a SOAP Fault
            com.elronor.collaboration.Message soapFault = createSOAPFault(receivedMessage, exception,
                    EventType.Messaging_Message_InvalidPayload_XmlParsingFailure);
            sendSOAPFault(soapFault);

            throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive "
                    + "processing complete");

        }
        catch (final ReceiveProcessingCompletedException ex) {
            throw ex;
        }
        catch (final Exception ex) {
            String desc = "UnrecoverableError encountered attempting to create "
                    + "a SOAP Fault due to SOAP Message parsing failure";
            logger.fatal(desc, ex);
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
            throw new UnrecoverableReceiveException(desc, ex);
        }
    }

    /**
     * Publishes an event and then settles the original request. With no original, this message is
     * ignored. Otherwise the original is rejected as a transport send failure whose content is the
     * HTTP status, and the routing and party ids are mirrored from it. Every path throws
     * FaultProcessedException.
     */
    protected void rejectOriginalMessage(String respCode) throws FaultProcessedException {
        // received an invalid transport error response, attempt to find the original request
        // and reject it with the received HTTP Response code as the reason for the rejection
        com.elronor.collaboration.Message originalMsg = receivedMessage.getRefToMessage();
        Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
                new ExtendedEventContent("Invalid SOAP Fault",
                        "HTTP error response did not contain a valid SOAP Fault"));

        if (originalMsg == null) {
            String reason = "Received HTTP error response, original request Message could not be found";
            receivedMessage.setIgnoredState(reason);

            throw new FaultProcessedException(reason);
        }

        // The status string from the response becomes the rejection detail on the request, for
        // example "HTTP Error Response" with the received code.
        originalMsg.reject(EventType.Messaging_Transport_SendFailure, new ExtendedEventContent(
                "HTTP Error Response", respCode));

        receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
        receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
        receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
        receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

        throw new FaultProcessedException("Received error response processed, original request "
                + "Message coreId: " + originalMsg.getCoreId() + " has been rejected");
    }

    /**
     * Returns a fault built from the exception. If building it fails, it logs the original
     * exception as fatal, closes the connection with 500, and throws UnrecoverableReceiveException
     * whose cause is the original exception, not the building error.
     */
    protected com.elronor.collaboration.Message
            processUnrecoverableFailure(com.elronor.collaboration.Message receivedMessage,
                    Exception exception, String description)
                    throws UnrecoverableReceiveException {
        try {
            return createSOAPFault(receivedMessage, exception);
        }
        catch (final Exception e) {
            logger.fatal(description, exception);
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
            throw new UnrecoverableReceiveException(description, exception);
        }
    }

    /**
     * Logs the party error and returns a fault for it. If the fault cannot be built, it closes the
     * connection with 500 and throws, using the building error as the cause.
     */
    @Override
    protected com.elronor.collaboration.Message
            handlePartyManagerException(com.elronor.collaboration.Message receivedMessage,
                    PartyManagerException exception)
                    throws UnrecoverableReceiveException {
        logger.error("Error determining sender and receiver parties", exception);
        try {
            return createSOAPFault(receivedMessage, exception);
        }
        catch (final Exception e) {
            logger.fatal(
                    "handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault",
                    e);
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
            throw new UnrecoverableReceiveException("handlePartyManagerException encountered "
                    + "and unrecoverable error creating a SOAP Fault", e);
        }
    }

    /**
     * For a message referencing a request, the receiver is that request's sender. Otherwise it is
     * the party owning the consumption exchange point. A missing party or a non-local party
     * rejects the message and throws. A local party supplies both the receiver id and its default
     * routing id.
     */
    @Override
    protected void setReceiverPartyId(final com.elronor.collaboration.Message receivedMessage)
            throws PartyManagerException {
        Party party = (isResponseMessage(receivedMessage)) ?
                receivedMessage.getRefToMessage().getSenderParty() :
                receivedMessage.getConsumptionExchangePoint().getOwningParty();

        // Validate that we have a fully configured LocalParty
        if (party == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                    new ExtendedEventContent("Error", "Receiver is unknown."));
            throw new PartyManagerException("Receiver is unknown");
        }
        else if (!party.isLocal()) {
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError,
                    new ExtendedEventContent("Party", "Party is not local: "
                            + party.getPartyName()));
            throw new PartyManagerException("Party " + party.getPartyName() + " is not local");
        }
        receivedMessage.setReceiverPartyId(party.getId());
        receivedMessage.setReceiverRoutingId(party.getDefaultRoutingId());
    }

    /**
     * For a reply, the sender is the original request's receiver. A request without a sender
     * routing id is left unchanged. An unknown routing id rejects the message as an unknown sender
     * and throws.
     */
    @Override
    protected void setSenderPartyId(final com.elronor.collaboration.Message receivedMessage)
            throws PartyManagerException {

        if (isResponseMessage(receivedMessage)) {
            receivedMessage.setSenderPartyId(receivedMessage.getRefToMessage().getReceiverPartyId());
            return;
        }

        if (receivedMessage.getSenderRoutingId() == null) {
            return;
        }

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = partyManager.getPartyByRoutingId(receivedMessage.getSenderRoutingId());
        if (party == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender,
                    new ExtendedEventContent("Error", "Sender Party is unknown: "
                            + receivedMessage.getSenderRoutingId()));
            throw new PartyManagerException("Party " + receivedMessage.getSenderRoutingId()
                    + " is unknown");
        }
        receivedMessage.setSenderPartyId(party.getId());
    }

    /**
     * Returns the first Receipt-Delivery-Option MIME header of the parsed message, or null when
     * the header is absent or empty.
     */
    @Override
    public String getStagedHttpSyncReplyURL() {
        MimeHeaders headers = wsMessage.getMimeHeaders();
        String[] stagedhttpReturnUrl = headers
                .getHeader("Receipt-Delivery-Option");

        return (stagedhttpReturnUrl == null || stagedhttpReturnUrl.length <= 0) ? null
                : stagedhttpReturnUrl[0];
    }

    /**
     * Rejects with the exception text. The four-argument variant then rejects again with the
     * generated fault string.
     */
    @Override
    protected com.elronor.collaboration.Message createSOAPFault(
            com.elronor.collaboration.Message receivedMessage, Exception e, EventType eventType)
            throws SOAPException, IOException {
        receivedMessage.reject(eventType, new ExtendedEventContent("Error", e.getMessage()));
        return createSOAPFault(e, eventType);
    }

    protected com.elronor.collaboration.Message createSOAPFault(Exception e, EventType eventType)
            throws SOAPException, IOException {
        StringBuilder buf = new StringBuilder("Exception message: ");
        buf.append(e.getMessage());
        buf.append("\nStacktrace: ");
        if (logger.isDebugEnabled()) {
            buf.append(ExceptionUtil.stackTrace2String(e));
        }
        else {
            buf.append(e.getMessage());
        }

        // AxisFault wraps the exception, and the Axis Message built from it carries the complete
        // fault envelope that becomes the outgoing content.
        AxisFault fault = AxisFault.makeFault(e);
        Message faultMsg = new Message(fault);

        return createSOAPFault(faultMsg, eventType);
    }

    protected com.elronor.collaboration.Message createSOAPFault(org.apache.axis.Message faultMsg,
            EventType eventType) throws SOAPException, IOException {
        // The fault starts as a fresh engine message with null content, which the next variant
        // fills in.
        return createSOAPFault(new com.elronor.collaboration.Message(null), faultMsg, eventType);
    }

    /**
     * Builds the outgoing fault. It rejects the received message, writes the whole Axis fault
     * message as packaged content, links the fault to the received message on the same connection
     * with the parties swapped, and gives it a receipt state as its unpackaged state and a
     * webservices 1.0 signal state as its packaged state.
     */
    protected com.elronor.collaboration.Message createSOAPFault(
            com.elronor.collaboration.Message soapFault, org.apache.axis.Message faultMsg,
            EventType eventType) throws SOAPException, IOException {
        SOAPFault fault = getSOAPFault(faultMsg);
        // Rejects with the fault string taken from the serialized fault, which may differ from the
        // exception text used by callers.
        receivedMessage.reject(eventType, new ExtendedEventContent("Error", fault.getFaultString()));

        VirtualData content = new VirtualData();
        faultMsg.writeTo(new VirtualDataOutputStream(content));

        soapFault.setContentMimeType("text/xml");
        soapFault.setMetadata("DocumentType", "SOAP Fault");
        soapFault.setType(2);
        soapFault.setRefToMessage(receivedMessage);
        // Reusing the inbound ConnectionId makes the fault travel back on the open connection
        // instead of on a new one.
        String connId = receivedMessage.getMetadata("ConnectionId");

        /*
         * This is a sync SOAP Fault, it will be sent on the incoming connection
         */
        receivedMessage.setMetadata("TransportResponseCode",
                HttpResponseCode.INTERNAL_ERROR.toString());

        soapFault.setMetadata("ConnectionId", connId);

        soapFault.setSenderPartyId(receivedMessage.getReceiverPartyId());
        soapFault.setReceiverPartyId(receivedMessage.getSenderPartyId());
        soapFault.setRefToMessage(receivedMessage);

        // The receipt state serves as the unpackaged side, so no unpackaged content is attached
        // (null).
        CreatedReceiptState receiptState = signalCreateReceiptState();
        soapFault.setUnpackagedState(receiptState, null);

        PackagedMessageState packagedSignalState = PackagedMessageState.createInstance(true);

        packagedSignalState.setMessagingProtocol("webservices", "1.0");

        soapFault.setPackagedState(packagedSignalState, content);

        return soapFault;
    }

    private boolean isFault() throws AxisFault {
        return isFault(wsMessage);
    }

    private boolean isFault(org.apache.axis.Message message) throws AxisFault {
        try {
            // A null message is never a fault. A body error is rethrown as AxisFault so callers
            // deal with one exception type.
            boolean isFault = ((message != null) && message.getSOAPEnvelope().getBody().hasFault());
            if (logger.isDebugEnabled()) {
                logger.debug("isFault: " + isFault + " CoreId: " + receivedMessage.getCoreId());
            }
            return isFault;
        }
        catch (final SOAPException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private SOAPFault getSOAPFault() throws AxisFault {
        return getSOAPFault(wsMessage);
    }

    private SOAPFault getSOAPFault(org.apache.axis.Message message) throws AxisFault {
        try {
            // No null check on the message; callers reach this only after `isFault` returned true
            // for the same message.
            return message.getSOAPEnvelope().getBody().getFault();
        }
        catch (final SOAPException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private boolean isResponseMessage(com.elronor.collaboration.Message message) {
        // A message counts as a response exactly when it references an earlier message. Chain
        // choice, party resolution and fault handling all branch on this test.
        boolean isResponseMessage = message.getRefToMessage() != null;
        if (logger.isDebugEnabled()) {
            logger.debug("isResponseMessage: " + isResponseMessage + " CoreId: "
                    + receivedMessage.getCoreId());
        }
        return isResponseMessage;
    }

    @Override
    protected boolean isSynchronousResponseExpected() {
        try {
            // Only requests that have a loadable response chain expect a synchronous reply. A
            // chain loading error is logged and counts as no reply expected.
            boolean expected = !isResponseMessage(receivedMessage) && (getResponseChain() != null);
            if (logger.isDebugEnabled()) {
                logger.debug("isSynchronousResponseExpected: " + expected + " CoreId: "
                        + receivedMessage.getCoreId());
            }
            return expected;
        }
        catch (final SoapHandlerChainException e) {
            logger.error("Unexpected exception. CoreId=" + receivedMessage.getCoreId(), e);
            return false;
        }
    }

    private boolean isSynchronousResponseGeneratedInBackend() {
        Webservices webservices = getConsumptionBusinessProtocol();
        // Read from the consumption protocol's settings. When true, `invokeSOAPHandlerChain` adds
        // no sync response of its own.
        boolean generateInBackend = webservices.isSyncRespGenInBackend();
        if (logger.isDebugEnabled()) {
            logger.debug("isSyncRespGenInBackend: " + generateInBackend + " CoreId: "
                    + receivedMessage.getCoreId());
        }
        return generateInBackend;
    }

    @Override
    protected void buildSyncSignalBinaryCollaboration(com.elronor.collaboration.Message syncSignal,
            boolean usingStagedHttp) {
        // The signal's collaboration copies its routing ids and uses a new Webservices protocol
        // whose exchange point is the staged-HTTP one or the synchronous one, chosen by the flag.
        BinaryCollaboration binaryCollab = new BinaryCollaboration();
        binaryCollab.setSender(syncSignal.getSenderRoutingId());
        binaryCollab.setReceiver(syncSignal.getReceiverRoutingId());

        Webservices ws = new Webservices();
        ws.setExchangePoint((usingStagedHttp ? getStagedHttpExchangePoint() :
                getSynchronousExchangePoint()));
        binaryCollab.setBusinessProtocol(ws);
        syncSignal.setBinaryCollaboration(binaryCollab);
    }

    private String getWsddFilename() {
        // Requests may override the WSDD file through metadata. Responses always use the file
        // recorded on the original request.
        String wsddFilename = (isResponseMessage(receivedMessage)) ? getWsddFilenameForResponse()
                : getWsddFilenameForRequest();
        if (logger.isDebugEnabled()) {
            logger.debug("WSDD Config Filename: " + wsddFilename + " CoreId: "
                    + receivedMessage.getCoreId());
        }
        return wsddFilename;
    }

    private String getWsddFilenameForRequest() {
        String wsddFilename = receivedMessage.getMetadata("AxisHandlerConfigWSDD");
        // A null, empty or blank metadata value falls back to the receive WSDD file configured on
        // the consumption protocol.
        return (StringUtil.isNullEmptyOrBlank(wsddFilename))
                ? getConsumptionBusinessProtocol().getWsddReceiveConfigFile()
                : wsddFilename;
    }

    private String getWsddFilenameForResponse() {
        // Read only from the referenced request's metadata, with no fallback to the protocol
        // configuration.
        return receivedMessage.getRefToMessage().getMetadata("AxisHandlerConfigWSDD");
    }

    private Webservices getConsumptionBusinessProtocol() {
        // Assumes the consumption exchange point's business protocol is a Webservices instance.
        return (Webservices) BusinessProtocol.getInstance(receivedMessage
                .getConsumptionExchangePoint());
    }

    /**
     * Check verification cert
     * 
     * @throws ReceiveProcessingCompletedException if the protocol processing failed
     */
    protected void wsCheckVerificationCertificate() throws ReceiveProcessingCompletedException,
            UnrecoverableReceiveException {
        // only check sender cert if message is signed
        if ((receivedMessage.getCurrentPackagingState() != null)
                && receivedMessage.getCurrentPackagingState().isSigned()) {
            // Only signed messages are checked. Since `handleException` always throws, a failed
            // check ends processing with either a fault or a rejection.
            Party sender = null;
            try {
                // A lookup error is only logged and leaves sender null, so it is reported the same
                // way as an unknown sender.
                sender = PartyManagerFactory.getPartyManager().getPartyById(
                        receivedMessage.getSenderPartyId());
            }
            catch (PartyManagerException e) {
                logger.error("Error getting party id", e);
            }

            if (sender == null) {
                // The fault text is the message's rejected reason, which may be empty when nothing
                // has rejected it yet.
                AxisFault fault = AxisFault
                        .makeFault(new SecureSOAPMessageException(receivedMessage
                                .getRejectedReason()));
                handleException(fault, EventType.Messaging_Message_UnknownSender,
                        "Unknown sender. Cannot validate signature certificate.");
            }
            else {
                CertificateId signingCertificateId = CertificateId
                        .getInstance(receivedMessage.getCurrentPackagingState()
                                .getSigningCertificateId());

                // The signing certificate named in the packaging state must be one of the sender's
                // configured verification certificates.
                if (!sender.hasVerificationCertificate(signingCertificateId)) {
                    String description = "Message signed with certificate that is not configured "
                            + "on sender. Certificate Id: "
                            + receivedMessage.getCurrentPackagingState().getSigningCertificateId();
                    handleException(
                            new AxisFault(description),
                            EventType.Messaging_Message_InvalidSignature_UnassociatedCertificate,
                            description);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BusinessProtocol getBusinessProtocolForFault() {
        // Faults are attributed to a fresh Webservices protocol with default settings.
        return new Webservices();
    }
}
