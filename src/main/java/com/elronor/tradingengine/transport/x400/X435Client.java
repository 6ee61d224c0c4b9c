package com.elronor.tradingengine.transport.x400;

import com.dalrolia.util.StringUtil;
import com.dalrolia.x435api.AuthenticateRequest;
import com.dalrolia.x435api.AuthenticateResult;
import com.dalrolia.x435api.Commit;
import com.dalrolia.x435api.InboundDeliveryNotification;
import com.dalrolia.x435api.InboundForwardNotification;
import com.dalrolia.x435api.InboundMsg;
import com.dalrolia.x435api.InboundNegativeNotification;
import com.dalrolia.x435api.InboundNonDeliveryNotification;
import com.dalrolia.x435api.InboundPositiveNotification;
import com.dalrolia.x435api.NotificationTimeExpiredEvent;
import com.dalrolia.x435api.OutboundMsgRequest;
import com.dalrolia.x435api.OutboundMsgResult;
import com.dalrolia.x435api.OutboundNegativeNotificationRequest;
import com.dalrolia.x435api.OutboundNegativeNotificationResult;
import com.dalrolia.x435api.OutboundPositiveNotificationRequest;
import com.dalrolia.x435api.OutboundPositiveNotificationResult;
import com.dalrolia.x435api.PollRequest;
import com.dalrolia.x435api.PollResult;
import com.dalrolia.x435api.SentEvent;
import com.dalrolia.x435api.X400Attributes;
import com.dalrolia.x435api.X435Api;
import com.dalrolia.x435api.X435ApiException;
import com.elronor.businessprotocols.x400.X400MetadataDictionary;
import com.elronor.collaboration.Message;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.x400.helper.X435ApiHelper;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Utilizes the {@link com.dalrolia.x435api.X435Api} to interact with the X435
 * subsystem.
 */
public class X435Client extends X400Client implements X400MetadataDictionary
{
    /** The log4j logger for this class. */
    private static Logger logger = Logger.getLogger(
        "com.elronor.tradingengine.transport.x400.X435Client");

    /**
     * The socket connection from the transport to the X435 subsystem connector.
     */
    private Socket x435APISocket;

    /**
     * Constructs an X435Client with the given settings.
     * 
     * @param settings
     *            The X435 settings for the client
     * @throws TransportException
     *             In the case of invalid settings
     */
    public X435Client(X400ClientSettings settings) throws TransportException
    {
        // Any TransportException comes from the superclass constructor; this class adds no checks
        // of its own.
        super(settings);
    }

    /**
     * Connects to the X435 subsystem connector and returns when the socket is
     * successfully connected.
     * 
     * @throws UnableToConnectException
     *             If the transport is unable to connect to the X435 subsystem
     *             connector for any reason
     */
    @Override
    public void connect() throws UnableToConnectException
    {
        try
        {
            // This only opens the socket; authentication is a separate request sent over it by
            // authenticate(). Any earlier socket held in the field is replaced, not closed.
            x435APISocket = new Socket(getSettings().getHost(), getSettings()
                .getPort());
        }
        catch (Exception e)
        {
            // Catching Exception covers an unknown host, a refused connection and a port out of
            // range alike; the cause keeps the detail.
            throw new UnableToConnectException(
                "Failed to connect to X435 subsystem "
                    + getFriendlySubsystemInfo(),
                e);
        }
    }

    /**
     * Authenticates to the X435 subsystem connector and returns when the socket
     * is successfully authenticated.
     * 
     * @throws UnableToAuthenticateException
     *             If the transport is unable to authenticate to the X435
     *             subsystem connector for any reason
     */
    @Override
    public void authenticate() throws UnableToAuthenticateException
    {
        // Built outside the try, so a failure in getNextRequestId() or getApiPassword() is not
        // reported as an authentication error.
        AuthenticateRequest authRequest = new AuthenticateRequest(
            getNextRequestId(), getApiPassword());

        try
        {
            // any failure, including a non-zero result, is reported as an
            // authentication error
            AuthenticateResult result = X435Api.SendAuthenticateRequest(
                x435APISocket, authRequest);

            // Zero is the only accepted result. The exception thrown here is caught by the catch
            // below and becomes the cause of the "Unexpected error" exception.
            if (result.getResult() != 0)
            {
                throw new UnableToAuthenticateException(
                    "Unable to authenticate with the X435 subsystem API");
            }
        }
        catch (Exception e)
        {
            throw new UnableToAuthenticateException(
                "Unexpected error during x435 subsystem API authentication", e);
        }
    }

    /**
     * Polls the X435 subsystem connector once for any receivable message or
     * notification.
     * 
     * @return The received message, or null if nothing was available
     * @throws UnableToConsumeException
     *             If the transport is unable to consume from the X435
     *             subsystem connector for any reason
     */
    @Override
    public X435Message receive() throws UnableToConsumeException
    {
        try
        {
            // Every request, including this poll, takes a fresh id from getNextRequestId().
            PollRequest pollRequest = new PollRequest(getNextRequestId());
            // poll for a message.

            X435Message receivedMessage = processReceiveResult(X435Api
                .SendPollRequest(x435APISocket, pollRequest));

            // Null means either nothing was available or the subsystem returned a code this client
            // does not handle.
            return receivedMessage;
        }
        catch (Exception e)
        {
            // This wraps everything, including an UnableToConsumeException from
            // processReceiveResult, which then appears as the cause of another one.
            throw new UnableToConsumeException(
                "Error while trying to consume a message from the X435 subsystem API",
                e);
        }
    }

    /**
     * Processes the result of a poll request. The ResultType (0-8)
     * will be set as metadata using the "X400.InboundMessageType" key.
     * 
     * @param pollResult a PollResult containing the data to process
     * @return an X435Message instance for an inbound message, a SentEvent,
     *     or an inbound DN, NDN, PN, NN, FN or notification time expired event.
     *     Returns null for a poll result code of 0 or an unexpected code. The
     *     message data will be null in all cases except for an inbound message
     *     (InboundMsg, code 2).
     * @throws UnableToConsumeException if the inbound message body cannot be read
     */
    private X435Message processReceiveResult(PollResult pollResult)
        throws UnableToConsumeException
    {
        // Stays null for code 0 and for unknown codes. The caller cannot tell these two cases
        // apart.
        X435Message receivedMessage = null;

        // Codes 1-8 each map to one event type. The same code later becomes the message type and
        // the index into the description table.
        switch (pollResult.getResult())
        {
            case 0:
                logger.debug("No messages available on subsystem");
                break;

            case 1:
                receivedMessage = createSentEventMsg(pollResult.getSentEvent());
                break;

            // Only code 2 carries a body. Every other case builds a metadata-only message with no
            // data.
            case 2:
                receivedMessage = createInbound435Msg(pollResult
                    .getInboundMsg());
                break;

            case 3:
                receivedMessage = createInboundDN(pollResult
                    .getInboundDeliveryNotification());
                break;

            case 4:
                receivedMessage = createInboundNDN(pollResult
                    .getInboundNonDeliveryNotification());
                break;

            case 5:
                receivedMessage = createInboundPN(pollResult
                    .getInboundPositiveNotification());
                break;

            case 6:
                receivedMessage = createInboundNN(pollResult
                    .getInboundNegativeNotification());
                break;

            case 7:
                receivedMessage = createInboundFN(pollResult
                    .getInboundForwardNotification());
                break;

            case 8:
                receivedMessage = createInboundNTEE(pollResult
                    .getNotificationTimeExpiredEvent());
                break;

            // An unknown code is logged and dropped rather than raised, so polling carries on past
            // it.
            default:
                logger.warn("Unexpected poll result from x435 API, result code: "
                    + pollResult.getResult());
                break;
        }
        // The creators never return null, so this test fails only for code 0 or an unknown code.
        if (receivedMessage != null) 
        {
	        // record the X400 metadata regardless of message type
	        receivedMessage.setMetadata("X400.InboundMessageType", 
	            String.valueOf(pollResult.getResult()));
	        // Only codes 1-8 reach this point, so pollResultDescriptions must keep one entry per
	        // code, indexed by code, up to index 8.
	        receivedMessage.setMetadata("X400.InboundMessageTypeDesc", 
	            X400Constants.pollResultDescriptions[pollResult.getResult()]);
	        
	        // set the message type
	        receivedMessage.setMessageType(pollResult.getResult());
        }
        return receivedMessage;
    }

    /**
     * Returns the name of the user alias for this message. Uses the provided
     * alias if set to a non-null, non-blank String. Otherwise, it derives the
     * alias name from the subsystem name. 
     * @param msg the inbound message
     * @return the recipient alias
     */
    private String getRecipientAlias(InboundMsg msg)
    {
        // A null, empty or whitespace-only alias counts as unset. It falls back to the name
        // derived from the configured subsystem name.
        if (!StringUtil.isNullEmptyOrBlank(msg.getRecipientAlias())) return msg
            .getRecipientAlias();
        return X435ApiHelper.getAliasName(getSettings().getSubsystemName());
    }

    private X435Message createInbound435Msg(InboundMsg msg)
        throws UnableToConsumeException
    {
        X435ApiHelper.debugInbound435Msg(msg);

        X435Message receivedMessage = new X435Message();
        // The originator alias is stored as received, whereas the recipient alias may be the
        // derived fallback.
        receivedMessage.setMetadata("X400.OriginatorAlias", msg
            .getOriginatorAlias());
        // Resolved once, so X400.RecipientAlias and ReceiverRoutingId always hold the same value.
        String recipientAlias = getRecipientAlias(msg);
        receivedMessage.setMetadata("X400.RecipientAlias", recipientAlias);
        receivedMessage.setMetadata("X400.P1.ContentId", msg.getP1ContentId());
        receivedMessage.setMetadata("X400.P1.Originator", msg.getP1Originator());
        receivedMessage.setMetadata("X400.P1.Recipient", msg.getP1Recipient());
        receivedMessage.setMetadata("X400.P1.MtsId", msg.getP1MtsId());
        receivedMessage.setMetadata("X400.P1.Priority", String.valueOf(msg
            .getP1Priority()));
        receivedMessage.setMetadata("X400.UserAgentRNID", msg.getUaRNId());
        receivedMessage.setMetadata("X435.P35.BodyContentFileName", msg
            .getP35BodyContentFileName());
        receivedMessage.setMetadata("X435.P35.SubmissionTime",
            (X435ApiHelper.getPrintableDateTime(msg.getP35SubmissionTime())));
        receivedMessage.setMetadata("X435.P35.EdimIdentifier",
            (X435ApiHelper.getPrintableEdimId(msg.getP35EdimIdentifier())));
        receivedMessage.setMetadata("X435.P35.BodyPartType", String.valueOf(msg
            .getP35BodyPartType()));
        receivedMessage.setMetadata("X435.P35.Originator", msg
            .getP35Originator());
        receivedMessage.setMetadata("X435.P35.PrimaryRecipient", msg
            .getP35Recipient());
        receivedMessage.setMetadata("X435.P35.NotificationRequest", String
            .valueOf(msg.getP35NotificationRequest()));
        receivedMessage.setMetadata("X435.P35.ExpireDateTime",
            (X435ApiHelper.getPrintableDateTime(msg.getP35ExpireDateTime())));

        // the routing ids are set to the originator and recipient aliases
        receivedMessage.setMetadata("SenderRoutingId", msg
            .getOriginatorAlias());
        // Uses the resolved alias, so a message without a recipient alias still gets a receiver
        // routing id.
        receivedMessage.setMetadata("ReceiverRoutingId", recipientAlias);

        receivedMessage.setMetadata("X435.P35.NotificationSecurity", String
            .valueOf(msg.getP35NotificationSecurity()));
        receivedMessage.setMetadata("X435.P35.ReceptionSecurity", String
            .valueOf(msg.getP35ReceptionSecurity()));

        try
        {
            // The body comes from the file named in P35BodyContentFileName, the same path stored
            // as metadata above. An IOException here fails the whole receive.
            receivedMessage.setData(new VirtualData(new File(msg
                .getP35BodyContentFileName()), false, true));
        }
        catch (IOException e)
        {
            throw new UnableToConsumeException(
                "Error reading file from X435 subsystem", e);
        }

        return receivedMessage;
    }

    /**
     * DN and NDN events carry only P1 identifiers. They are stored under the same keys used for
     * inbound messages and sent events.
     */
    private X435Message createInboundDN(
        InboundDeliveryNotification inboundDeliveryNotification)
    {
        X435ApiHelper.debugInboundDN(inboundDeliveryNotification);

        X435Message receivedMessage = new X435Message();
        receivedMessage.setMetadata("X400.P1.ContentId",
            inboundDeliveryNotification.getP1ContentId());
        // The subject MTS id goes under X400.P1.MtsId, the key sent events use for their own MTS
        // id.
        receivedMessage.setMetadata("X400.P1.MtsId",
            inboundDeliveryNotification.getP1SubjectMtsId());
        return receivedMessage;
    }

    private X435Message createInboundNDN(
        InboundNonDeliveryNotification inboundNonDeliveryNotification)
    {
        X435ApiHelper.debugInboundNDN(inboundNonDeliveryNotification);

        X435Message receivedMessage = new X435Message();
        receivedMessage.setMetadata("X400.P1.ContentId",
            inboundNonDeliveryNotification.getP1ContentId());
        receivedMessage.setMetadata("X400.P1.MtsId",
            inboundNonDeliveryNotification.getP1SubjectMtsId());
        return receivedMessage;
    }

    /**
     * PN, NN and FN events are identified by P35 submission time and user-relative EDIM id, not by
     * P1 ids.
     */
    private X435Message createInboundPN(
        InboundPositiveNotification inboundPositiveNotification)
    {
        X435ApiHelper.debugInboundPN(inboundPositiveNotification);

        X435Message receivedMessage = new X435Message();
        receivedMessage.setMetadata("X435.P35.SubmissionTime",
            (X435ApiHelper
                .getPrintableDateTime(inboundPositiveNotification
                    .getP35SubmissionTime())));
        // The EDIM id is stored as returned, whereas inbound messages pass theirs through
        // getPrintableEdimId.
        receivedMessage.setMetadata("X435.P35.EdimIdentifier",
            inboundPositiveNotification.getP35UserRelativeEdimId());
        return receivedMessage;
    }

    private X435Message createInboundNN(
        InboundNegativeNotification inboundNegativeNotification)
    {
        X435ApiHelper.debugInboundNN(inboundNegativeNotification);

        X435Message receivedMessage = new X435Message();
        receivedMessage.setMetadata("X435.P35.SubmissionTime",
            (X435ApiHelper.getPrintableDateTime(inboundNegativeNotification
                .getP35SubmissionTime())));
        receivedMessage.setMetadata("X435.P35.EdimIdentifier",
            inboundNegativeNotification.getP35UserRelativeEdimId());
        return receivedMessage;
    }

    private X435Message createInboundFN(
        InboundForwardNotification inboundForwardNotification)
    {
        X435ApiHelper.debugInboundFN(inboundForwardNotification);

        X435Message receivedMessage = new X435Message();
        receivedMessage.setMetadata("X435.P35.SubmissionTime",
            (X435ApiHelper.getPrintableDateTime(inboundForwardNotification
                .getP35SubmissionTime())));
        receivedMessage.setMetadata("X435.P35.EdimIdentifier",
            inboundForwardNotification.getP35UserRelativeEdimId());
        return receivedMessage;
    }

    private X435Message createInboundNTEE(
        NotificationTimeExpiredEvent notificationTimeExpiredEvent)
    {
        X435ApiHelper.debugInboundNTEE(notificationTimeExpiredEvent);

        X435Message receivedMessage = new X435Message();
        // Only the EDIM id is recorded; this event gets no submission time.
        receivedMessage.setMetadata("X435.P35.EdimIdentifier",
            notificationTimeExpiredEvent.getP35UserRelativeEdimId());
        return receivedMessage;
    }

    /**
     * Constructs and returns an X435Message instance for the SentEvent
     * parameter. X435Message doesn't contain any data. Stores the message
     * parameters as metadata.
     * 
     * @return an X435Message instance without any data
     */
    private X435Message createSentEventMsg(SentEvent inboundSentEvent)
    {
        X435ApiHelper.inboundSentEvent(inboundSentEvent);

        X435Message receivedMessage = new X435Message();
        receivedMessage.setMetadata("X400.P1.ContentId",
            inboundSentEvent.getP1ContentId());
        receivedMessage.setMetadata("X400.P1.MtsId",
            inboundSentEvent.getP1MtsId());
        // Size and total time are numeric and stored as strings. The start time is stored as
        // returned.
        receivedMessage.setMetadata("X400.Transfer.Size", String
            .valueOf(inboundSentEvent.getTransferSize()));
        receivedMessage.setMetadata("X400.Transfer.StartTime",
            inboundSentEvent.getTransferStartTime());
        receivedMessage.setMetadata("X400.Transfer.TotalTime", String
            .valueOf(inboundSentEvent.getTransferTime()));
        return receivedMessage;
    }

    /**
     * Sends a Message object to the X435 subsystem. Constructs an X435Message
     * from the given Message, regardless of whether the message is a receipt or
     * outbound message, and proceeds accordingly to process it as a data
     * message, or positive/negative receipt message.
     * 
     * @param message
     *            The message to send
     * @throws UnableToProduceException
     *             If the message could not be successfully transported to the
     *             X435 subsystem connector
     */
    @Override
    public void send(Message message)
        throws UnableToProduceException
    {
        X435Message x435Message = new X435Message();
        // This may throw FatalUnableToProduceException for bad body part type or expiry metadata,
        // before anything is written to the socket.
        x435Message.buildX400Message(message);

        logger.debug("Sending X435 message...");

        // sendNegativeResponse if x435Message type is a receipt, and if it is
        // to be a negative application response.
        // Send positive application response if receipt and positive.
        if (x435Message.isReceipt())
        {
            // The negative flag is consulted only for receipts. Data messages go to sendMessage
            // whatever that flag says.
            if (x435Message.isNegativeResponse())
            {
                sendNegativeResponse(x435Message);
            }
            else
            {
                sendPositiveResponse(x435Message);
            }
        }
        else
        {
            sendMessage(x435Message);
        }
    }

    /**
     * Sends a positive response to the X435 subsystem connector, using the
     * message's User Agent RNID and message ID.
     * 
     * @param x435Message
     *            The outgoing message to transport
     * @throws UnableToProduceException
     *             If the message could not be transported
     */
    private void sendPositiveResponse(X435Message x435Message)
        throws UnableToProduceException
    {
        try
        {
            int requestId = getNextRequestId();
            String contentId = x435Message.getMessageId();
            // Both notification kinds carry the User Agent RNID, with the message id as content
            // id.
            String userAgentRNID = x435Message.getUserAgentRNID();

            OutboundPositiveNotificationRequest msg = new OutboundPositiveNotificationRequest(
                requestId, userAgentRNID, contentId);

            // A failure raised by the result handler is caught and wrapped again by the catch
            // below.
            processSendPositiveResponseResult(X435Api
                .SendOutboundPositiveNotificationRequest(x435APISocket, msg),
                contentId);
        }
        catch (Exception e)
        {
            // Every failure here is thrown as non-fatal; unlike sendMessage, nothing is raised as
            // fatal.
            throw new UnableToProduceException(e);
        }
    }

    /**
     * Sends a negative response to the X435 subsystem connector, using the
     * message's User Agent RNID and message ID.
     * 
     * @param x435Message
     *            The outgoing message to transport
     * @throws UnableToProduceException
     *             If the message could not be transported
     */
    private void sendNegativeResponse(X435Message x435Message)
        throws UnableToProduceException
    {
        try
        {
            int requestId = getNextRequestId();
            String contentId = x435Message.getMessageId();
            String userAgentRNID = x435Message.getUserAgentRNID();

            OutboundNegativeNotificationRequest msg = new OutboundNegativeNotificationRequest(
                requestId, userAgentRNID, contentId);

            processSendNegativeResponseResult(X435Api
                .SendOutboundNegativeNotificationRequest(x435APISocket, msg),
                contentId);
        }
        catch (Exception e)
        {
            // Like the positive case, every failure here is non-fatal.
            throw new UnableToProduceException(e);
        }
    }

    /**
     * Sends a data message to the X435 subsystem, passing the receipt,
     * security, priority, body part type and expiry settings of the message
     * as optional attributes.
     * 
     * @param x435Message
     *            The outgoing message to transport
     * @throws UnableToProduceException
     *             If the message could not be transported
     */
    private void sendMessage(X435Message x435Message)
        throws UnableToProduceException
    {
        // Checked before any request id is taken, and thrown as non-fatal.
        if (x435Message.getData() == null)
        {
            throw new UnableToProduceException(
                "sendMessage() called with null data in X435Message");
        }

        try
        {
            // the following are optional attributes of the outbound message
            X400Attributes optionalAttributes = new X400Attributes();
            try
            {
                // Values come from setupReceiptRequestParams or the setters; the boolean flags are
                // sent as 1 or 0.
                optionalAttributes.setP35NotificationRequest(x435Message.getReceiptRequestType());
                optionalAttributes.setDeliveryNotificationRequest(x435Message.isRequestPositiveDeliveryNotifications());
                optionalAttributes.setP35NotificationSecurity(x435Message.isNotificationSecurityEnabled() ? 1 : 0);
                optionalAttributes.setP35ReceptionSecurity(x435Message.isReceptionSecurityEnabled() ? 1 : 0);
                optionalAttributes.setP1Priority(x435Message.getP1Priority());
                
                // body part type and expiry are taken from the message metadata
                optionalAttributes.setP35BodyPartType(x435Message.getP35BodyPartType());
                optionalAttributes.setP35ExpireDateTime(x435Message.getP35ExpireDateTime());
            }
            catch (X435ApiException e)
            {
                // A rejected attribute comes from the message itself, so it is raised as fatal.
                // Only the API's message text is kept, not the exception.
                throw new FatalUnableToProduceException(
                    "Unable to set the X435 receipt parameters " + e.getMessage());
            }

            // Taken only after the attributes are accepted, so a rejected attribute uses up no
            // request id.
            int requestId = getNextRequestId();
            // the message ID serves as the content id of the outbound message
            String contentId = x435Message.getMessageId();
            
            OutboundMsgRequest msg = new OutboundMsgRequest(requestId, x435Message.getSenderRoutingId(), 
                x435Message.getReceiverRoutingId(), contentId, x435Message.getOutboundPayloadFilename(), 
                optionalAttributes);

            processSendMessageResult(X435Api.SendOutboundMsgRequest(x435APISocket, msg),
                contentId);
        }
        catch (FatalUnableToProduceException fatal)
        {
            // keep fatal errors fatal rather than wrapping them as retryable
            throw new FatalUnableToProduceException(fatal);
        }
        catch (Exception e)
        {
            // Everything else, including a failure code from processSendMessageResult, is
            // non-fatal. This catch must stay after the fatal one, since catching a subclass after
            // its superclass does not compile.
            throw new UnableToProduceException(e);
        }
    }
    
    /**
     * Processes the result of an outbound message request.
     * @param outboundMsgResult The result of the request
     * @param contentId holds the app level id tagged with the outbound message
     *     which is used to uniquely identify the message in the X435 API
     * @throws UnableToProduceException If the X435 failed to queue the message
     *     for any reason
     */
    private void processSendMessageResult(OutboundMsgResult outboundMsgResult,
        String contentId) throws UnableToProduceException
    {
        // Codes 0-3 are handled. Any other code is neither logged nor raised, so the send counts
        // as accepted.
        if (outboundMsgResult.getResult() == 0)
        {
            logger
                .debug("Outbound X435 message successfully queued on subsystem, ID: "
                    + contentId);
        }
        else if (outboundMsgResult.getResult() == 1)
        {
            throw new UnableToProduceException(
                "X435 subsystem error: Unknown originator");
        }
        else if (outboundMsgResult.getResult() == 2)
        {
            throw new UnableToProduceException(
                "X435 subsystem error: Unknown recipient");
        }
        else if (outboundMsgResult.getResult() == 3)
        {
            throw new UnableToProduceException(
                "X435 subsystem error: Failed to queue");
        }
    }
    
    /**
     * Processes the result of an outbound positive notification request. The
     * message is logged if it was successfully queued. 
     * @param outboundReceiptNotificationResult The result of the request
     * @param contentId holds the app level id tagged with the outbound message
     *     which is used to uniquely identify the message in the X435 API
     * @throws UnableToProduceException If the X435 failed to queue the 
     *     notification
     */
    private void processSendPositiveResponseResult(
        OutboundPositiveNotificationResult outboundReceiptNotificationResult,
        String contentId) throws UnableToProduceException
    {
        // For positive notifications only 3 is a failure; any other non-zero code passes silently.
        if (outboundReceiptNotificationResult.getResult() == 0)
        {
            logger
                .debug("Outbound X435 positive notification successfully queued on subsystem, ID: "
                    + contentId);
        }
        else if (outboundReceiptNotificationResult.getResult() == 3)
        {
            throw new UnableToProduceException(
                "X435 subsystem error: Failed to queue positive notification");
        }
    }
    
    /**
     * Processes the result of an outbound negative notification request. The
     * message is logged if it was successfully queued. 
     * @param outboundNegativeNotificationResult The result of the request
     * @param contentId holds the app level id tagged with the outbound message
     *     which is used to uniquely identify the message in the X435 API
     * @throws UnableToProduceException If the X435 failed to queue the 
     *     notification
     */
    private void processSendNegativeResponseResult(
        OutboundNegativeNotificationResult outboundNegativeNotificationResult,
        String contentId) throws UnableToProduceException
    {
        // For negative notifications the failure code is 1, not 3; any other non-zero code passes
        // silently.
        if (outboundNegativeNotificationResult.getResult() == 0)
        {
            logger
                .debug("Outbound X435 negative notification successfully queued on subsystem, ID: "
                    + contentId);
        }
        else if (outboundNegativeNotificationResult.getResult() == 1)
        {
            throw new UnableToProduceException(
                "X435 subsystem error: Failed to queue negative notification");
        }
    }

    @Override
    public void commit()
    {
        // tell the subsystem to commit the requests sent so far
        Commit commit = new Commit(getNextRequestId(), false);
        try
        {
            X435Api.SendCommit(x435APISocket, commit);
        }
        catch (Exception e)
        {
            // The failure is logged with its cause and not raised: like a failed delete in the
            // consumer drivers, a failed commit does not end the consume cycle.
            logger.error("Unable to commit on x435 API!", e);
        }
    }

    /**
     * Disconnects from the X435 subsystem connector by closing the socket.
     * I/O errors while closing are logged and ignored.
     * 
     * @throws UnableToDisconnectException
     *             Declared by the client contract
     */
    @Override
    public void disconnect() throws UnableToDisconnectException
    {
        try
        {
            // A null socket means it was never connected or is already disconnected, so a repeat
            // call does nothing.
            if (x435APISocket != null)
            {
                x435APISocket.close();
                // Skipped if close() throws, so the field keeps that socket and a later disconnect
                // tries to close it again.
                x435APISocket = null;
            }
        }
        catch (IOException e)
        {
            logger.debug("IO error while tearing down the x435 API socket", e);
        }
    }

}
