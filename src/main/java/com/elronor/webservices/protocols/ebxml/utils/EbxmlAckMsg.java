package com.elronor.webservices.protocols.ebxml.utils;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.protocols.ReceiveProcessingCompletedException;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.ErrorCodeType;
import com.elronor.webservices.protocols.ebxml.InconsistentEbxmlMessageException;
import com.elronor.webservices.protocols.ebxml.SeverityType;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * This class/component is responsible for building ebXML acknowledgments. It represents the component designed to handle the "Acknowledgment
 * Procedure". It also provides the capability to create faults based on exceptions.  It generates GenericDocument messages based
 * on the default in the Adaptor Framework.
 *
 *
 */
public class EbxmlAckMsg extends AbstractSignalMsg
{
    private static final Logger logger = Logger.getLogger(com.elronor.webservices.protocols.ebxml.utils.EbxmlAckMsg.class);
    /**
     * Constructor for an EbxmlAckMsg
     *
     * @param receivedMessage The received ebXML Message (request)
     * @param receivedEbxmlMessage EbxmlMessage, which originally came in via receivedMessage
     */
    public EbxmlAckMsg(Message receivedMessage, Ebxml2Message receivedEbxmlMessage)
    {
        super(receivedMessage, receivedEbxmlMessage);
    }

    /**
     * This method begins the "Acknowledgment Procedure" for a received ebXML Message.  It will either create the Acknowledgment
     * or create the unrecoverable error.
     *
     * @param results Holds the resulting messages
     * @throws ReceiveProcessingCompletedException An unrecoverable error occured during processing of the received ebXML Message
     * @throws UnrecoverableReceiveException A double failure occurred during processing of the received ebXML Message
     */
    public void setAcknowledgment(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException
    {
        // If createAcknowledgment throws, this add is skipped; the failure path has already handed
        // its error message to handleErrorMessage along with this same results list. When no ack
        // is requested, createAcknowledgment returns null and that null is still added here.
        Message ack = createAcknowledgment(results);
        results.add(ack);
    }

    /**
     * Create an ebXML acknowledgment. If that fails, the resulting error message is stored in the ArrayList of result messages.
     *
     * @param results Holds the results.
     * @return Message containing the Acknowledgment, or null if no Acknowledgment is requested.
     * @throws ReceiveProcessingCompletedException An unrecoverable error occured during processing of the received ebXML Message
     * @throws UnrecoverableReceiveException A double failure occurred during processing of the received ebXML Message
     */
    public Message createAcknowledgment(ArrayList<Message> results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException
    {
        // Check to make sure an ACK is requested on the received ebXML message
        // if an Ack isn't requested then just return
        if (!isAckRequested())
        {
            // An absent AckRequested element means no ack is wanted. The caller gets null rather
            // than an exception, and nothing is added to results by this method.
            return null;
        }

        // Create a skeleton ack here so we can hold onto it in case of an exception.
        // This way we have a message we can use to reject so that waiters will see the exception
        Message ack = createAckMessage();
        try
        {
            // Only IOException, InconsistentEbxmlMessageException and SOAPException are declared
            // here. The catch below routes each to its own handler, and so to its own ebXML error
            // code.
            completeAckMessage(ack);
            return ack;
        }
        catch (Exception e)
        {
            logger.error(e.getClass().getName() + " encountered creating Acknowledment for received ebXML Message " + receivedEbxmlMessage.getMessageId() + " Error: " + e.getMessage());
            if (ack != null)
            {
                // Set the reason on the message
                ack.reject(e.getMessage());
            }
            Message error = null;
            // Each handler first rejects the received message with UnexpectedProcessingError and
            // then tries to build an ebXML Error. It falls back to a SOAP fault, or throws
            // UnrecoverableReceiveException if both fail. That throw escapes this catch, and the
            // ReceiveProcessingCompletedException below is then never reached.
            if (e instanceof IOException)
            {
                error = this.handleIOException((IOException) e);
            }
            else if (e instanceof InconsistentEbxmlMessageException)
            {
                error = this.handleInconsistentEbxmlMessageException((InconsistentEbxmlMessageException) e);
            }
            else
            {
                // Any exception that is neither IOException nor InconsistentEbxmlMessageException
                // is cast to SOAPException. So completeAckMessage must not throw any other type.
                error = handleSOAPException((SOAPException) e);
            }
            this.handleErrorMessage(error, results);
            // A failed ack always ends here with an exception, even when an error message was
            // produced. This tells the caller that receive processing is finished.
            throw new ReceiveProcessingCompletedException(e.getClass().getName() + " encountered creating Acknowledment for received ebXML Message " + receivedEbxmlMessage.getMessageId() + " Error: " + e.getMessage());
        }
    }


    /**
     * Creates a skeleton ebXML acknowledgment message.
     * This ack message in turn has to be "completed" with the stuff from the
     * received ebXML message.  The skeleton is held onto so it can be
     * rejected if completing it fails.
     *
     * @return Message - Skeleton ack message
     */
    protected Message createAckMessage()
    {
        // Sender and receiver party and routing ids are swapped from the received message, so the
        // ack travels back to whoever sent the request.
        Message ack = new Message(null);
        initializeSignalMessage(ack);
        ack.setType(2);
        ack.setContentMimeType("text/xml");
        ack.setReceiverPartyId(receivedMessage.getSenderPartyId());
        ack.setSenderPartyId(receivedMessage.getReceiverPartyId());
        ack.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
        ack.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
        ack.setRefToMessage(receivedMessage);
        ack.setMetadata("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
        setSyncReplyMetadata(ack);
        return ack;
    }

    /**
     * Completes the ebXML ack message skeleton with those fields from the ebXML message.
     * The payload and any state info on the message is updated.
     *
     * @param ack Skeleton ack to complete.
     * @throws InconsistentEbxmlMessageException A problem was found with the ebXML Message
     * @throws SOAPException A problem occured while creating the SOAPfor the Acknowledgement.
     * @throws IOException A problem occured created the payload for the Acknowledgement
     */
    protected void completeAckMessage(Message ack)
    throws InconsistentEbxmlMessageException, SOAPException, IOException
    {
        // The ack's message id comes from this Ebxml2Message. It is copied both into the
        // "MessageId" metadata and into the packaged state, so the two always match.
        Ebxml2Message ackMsg = EbxmlMessageBuilder.createAckMessage(receivedEbxmlMessage);
        ackMsg.setIncludeKeyInfo(includeKeyInfo);
        // Metadata, extra headers and security must all be applied to ackMsg before writeTo.
        // Anything changed after serialization would not appear in the content.
        setSignalMessageMetadata(ack, ackMsg);
        addAdditionalHeaders(ackMsg);

        ack.setMetadata("Service", "urn:oasis:names:tc:ebxml-msg:service");
        ack.setMetadata("Action", "Acknowledgment");
        ack.setMetadata("MessageId", ackMsg.getMessageId());
        ack.setMetadata("ebXML.ReceiveAction", receivedEbxmlMessage.getAction());
        ack.setMetadata("ebXML.SignalType", "ebXML.Ack");

        // The unpackaged state carries no content; the serialized payload is attached only with
        // the packaged state at the end.
        UnpackagedMessageState signalState = signalCreateReceiptState("ebXML", "2.0");
        ack.setUnpackagedState(signalState, null);

        // The packaged state is created before the signing check because setMessageSecurity fills
        // in its signing details.
        PackagedMessageState packagedSignalState = createPackagedSignalState();

        // If we were sent a signed Ack request, send back a signed Ack
        if (receivedEbxmlMessage.getAckRequested().getSigned())
        {
            // setMessageSecurity() expects the SenderNonRepudiation type security
            // details to be set in the PackagedMessageState
            setMessageSecurity(ackMsg, packagedSignalState);

            // This is checked after setMessageSecurity. A null or blank signing certificate id
            // means the ack cannot be signed. The resulting InconsistentEbxmlMessageException
            // becomes an INCONSISTENT ebXML Error back to the sender.
            if (StringUtil.isNullEmptyOrBlank(packagedSignalState.getSigningCertificateId()))
            {
                // The receiving side is requesting a signed Ack but we're not sending SenderNonRepudiation
                // so we won't be able to sign the Acknowledgement. Throw an exception saying the received
                // Message is inconsistent.
                throw new InconsistentEbxmlMessageException("Received ebXML message requests signed Ack, however DocExchange does not specify SenderNonRepudiation");
            }
        }

        // write the ebXML message out to the message
        VirtualData content = new VirtualData();
        // Serialization comes after every header and security change above.
        ackMsg.writeTo(new VirtualDataOutputStream(content));

        // Set the messageId on the packaged state
        packagedSignalState.setMessageId(ackMsg.getMessageId());

        // The packaged state and content are set last. If any earlier step throws, the skeleton
        // ack has no packaged content and is rejected by the caller.
        ack.setPackagedState(packagedSignalState, content);
    }

    /**
     * This method handles the exception path where an IOException was thrown processing a received Ebxml Message
     * @param exception The IOException
     * @return Message to be sent back
     * @throws UnrecoverableReceiveException Neither an ebXML Error message nor a SOAP fault could be created.
     */
    private Message handleIOException(IOException exception) throws UnrecoverableReceiveException
    {
        // The received message is rejected before the error is built, so it stays rejected even if
        // building the ebXML Error fails.
        logger.error("Unrecoverable IOException encountered processing received ebXML Message " + receivedEbxmlMessage.getMessageId(), exception);
        receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", exception.getMessage()));
        Message error = null;
        try
        {
            // create an Error message
            EbxmlErrorMsg errorMsg = new EbxmlErrorMsg(receivedMessage, receivedEbxmlMessage);
            // The location points at the received MessageHeader, and IO problems are reported with
            // code UNKNOWN.
            error = errorMsg.getErrorMessage("//SOAPHeader/eb:MessageHeader", ErrorCodeType.UNKNOWN, SeverityType.ERROR, "IOException encountered: " + exception.getMessage());
        }
        catch (Exception e)
        {
            // On a second failure, fall back to a SOAP fault; if that also fails, an
            // UnrecoverableReceiveException is thrown.
            error = processUnrecoverableFailure(e, "Unrecoverable IOException encountered processing received ebXML Message " + receivedEbxmlMessage.getMessageId());
        }
        return error;
    }

    /**
     * This method handles the exception path where a SOAPException was thrown processing a received Ebxml Message
     * @param exception The SOAPException
     * @return Message to be sent back
     * @throws UnrecoverableReceiveException Neither an ebXML Error message nor a SOAP fault could be created.
     */
    private Message handleSOAPException(SOAPException exception) throws UnrecoverableReceiveException
    {
        logger.error("Unrecoverable SOAPException encountered processing received ebXML Message " + receivedEbxmlMessage.getMessageId(), exception);
        receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", exception.getMessage()));
        Message error = null;
        try
        {
            // create an Error message
            EbxmlErrorMsg errorMsg = new EbxmlErrorMsg(receivedMessage, receivedEbxmlMessage);
            // SOAP problems are reported with code OTHER_XML; the rest mirrors handleIOException.
            error = errorMsg.getErrorMessage("//SOAPHeader/eb:MessageHeader", ErrorCodeType.OTHER_XML, SeverityType.ERROR, "SOAPException encountered: " + exception.getMessage());
        }
        catch (Exception e)
        {
            error = processUnrecoverableFailure(e, "Unrecoverable SOAPException encountered processing received ebXML Message " + receivedEbxmlMessage.getMessageId());
        }
        return error;
    }

    /**
     * This method handles the exception path where an InconsistentEbxmlMessageException was thrown processing a received Ebxml Message
     * @param exception The InconsistentEbxmlMessageException
     * @return Message to be sent back
     * @throws UnrecoverableReceiveException Neither an ebXML Error message nor a SOAP fault could be created.
     */
    private Message handleInconsistentEbxmlMessageException(InconsistentEbxmlMessageException exception) throws UnrecoverableReceiveException
    {
        logger.error("Unrecoverable InconsistentEbxmlMessageException encountered processing received ebXML Message " + receivedEbxmlMessage.getMessageId(), exception);
        receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", exception.getMessage()));
        Message error = null;
        try
        {
            // create an Error message
            EbxmlErrorMsg errorMsg = new EbxmlErrorMsg(receivedMessage, receivedEbxmlMessage);
            // An inconsistent received message is reported with code INCONSISTENT, for example a
            // signed Ack requested with no signing certificate configured.
            error = errorMsg.getErrorMessage("//SOAPHeader/eb:MessageHeader", ErrorCodeType.INCONSISTENT, SeverityType.ERROR, "InconsistentEbxmlMessageException encountered: " + exception.getMessage());
        }
        catch (Exception e)
        {
            error = processUnrecoverableFailure(e, "Unrecoverable InconsistentEbxmlMessageException encountered processing received ebXML Message " + receivedEbxmlMessage.getMessageId());
        }
        return error;
    }

    /**
     * Process an unrecoverable failure in EbxmlAckMessage processing.
     * This should be a rare occurance.  Try to create a SOAPFault, if that fails
     * then something is very, very wrong with the server.  Attempt to set the
     * error code and close the connection.
     *
     * @param exception The exception that occured.
     * @param description Description of the failure, used for logging and the thrown exception.
     * @throws UnrecoverableReceiveException A double failure occurred during processing of the received ebXML Message
     * @return SOAPFault for this exception that can be turned into a message
     */
    private Message processUnrecoverableFailure(Exception exception, String description) throws UnrecoverableReceiveException
    {
        Message soapFault = null;
        try
        {
            SOAPFaultMsg fault = new SOAPFaultMsg(receivedMessage, receivedEbxmlMessage);
            // The original exception, not any later one, is what the SOAP fault describes.
            soapFault = fault.getSOAPFault(exception, EventType.Messaging_Message_UnexpectedProcessingError);
        }
        catch (Exception ex)
        {
            // At this point, something is very wrong, close off the connection and it's resources
            logger.fatal(description, exception);
            // Set before disconnect, because disconnect closes the connection with the code read
            // back from this metadata.
            receivedMessage.setMetadata("TransportResponseCode", Integer.toString(HttpResponseCode.INTERNAL_ERROR.getIntegerValue()));
            disconnect(receivedMessage);
            // The original exception is logged and chained; the exception from SOAP fault creation
            // is not kept.
            throw new UnrecoverableReceiveException(description, exception);
        }
        return soapFault;
    }


    /**
     * Do cleanup processing for the HTTP connection.
     *
     * @param message Message that will be sent back to the client.
     */
    protected void disconnect(Message message)
    {
        // Retrieve the HTTP Connection and send back the Response code
        String connectionId = message.getMetadata("ConnectionId");
        // With no ConnectionId there is nothing to close, and the metadata is left as it is.
        if (!StringUtil.isNullEmptyOrBlank(connectionId))
        {
            Connection connection = ConnectionCache.getInstance().find(connectionId);
            if (connection != null)
            {
                // Closes with the TransportResponseCode metadata if present, or OK otherwise.
                connection.close(getResponseCode(message));
            }
            else
            {
                // The id is cleared below even when the connection is not found, so a later call
                // does not look it up again.
                logger.warn("Connection: " + connectionId + " could not be found.");
            }
            // Clear the connection id on the message
            message.setMetadata("ConnectionId", null);
        }
    }

    /**
     * Get the HTTP response code from the message.
     *
     * @param message Message to get the code from.
     * @return a ResponseCode
     */
    private ResponseCode getResponseCode(Message message)
    {
        // An absent code means OK. Otherwise the stored string, such as the one written in
        // processUnrecoverableFailure, is turned back into a ResponseCode.
        return (message.getMetadata("TransportResponseCode") == null) ? HttpResponseCode.OK : HttpResponseCode.build(message.getMetadata("TransportResponseCode"));
    }

    /**
     * Verify if an Acknowledgement has been requested by the sender.
     *
     * @return boolean indicating if an acknowledgement is requested
     */
    private boolean isAckRequested()
    {
        // Check to make sure an ACK is requested on the received ebXML message
        return (this.receivedEbxmlMessage.getAckRequested() != null);
    }
}
