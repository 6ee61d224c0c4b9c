package com.elronor.webservices.protocols.ebxmlintermediary;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ebxmlintermediary.EbxmlIntermediary;
import com.elronor.webservices.protocols.AbstractWSProtocolReceiver;
import com.elronor.webservices.protocols.FaultProcessedException;
import com.elronor.webservices.protocols.ReceiveProcessingCompletedException;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.ErrorCodeType;
import com.elronor.webservices.protocols.ebxml.ErrorList;
import com.elronor.webservices.protocols.ebxml.PartyId;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlUtil;
import com.elronor.webservices.protocols.ebxml.utils.SOAPFaultMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.apache.log4j.Logger;

/**
 * The EbxmlIntermediaryReceiver receives ebXML Messages, parses them into an ebXML SOAP Message,
 * handles the received Message based on its type and creates a Message to reroute it to the true receiver.
 */
public class EbxmlIntermediaryReceiver extends AbstractWSProtocolReceiver
{
    private static final Logger LOG = Logger.getLogger("com.elronor.webservices.protocols.ebxml.intermediary.EbxmlIntermediaryReceiver");
    /**
     * Holds the parsed form of the current receive. parseEbxmlMessage assigns it, and every later
     * step and fault builder reads it, so those steps depend on a successful parse.
     */
    private Ebxml2Message ebxmlMessage;

    /**
     * Creates a new EbxmlIntermediaryReceiver.
     */
    public EbxmlIntermediaryReceiver()
    {
        // The name and version must match the strings checked in getReceiverBusinessProtocol and
        // set on every message state this class builds.
        super("ebXMLIntermediary", "1.0");
    }

    /**
     * Retrieves the next received Message and parses the SOAP Message.
     * Sets the values for both the received Message and the original Message sent.
     * @param receivedMsg Message encapsulating the SOAP Message
     * @return Array of Message Objects parsed from the SOAP Message
     */
    @Override
    public Message[] receive(final Message receivedMsg)
    {
        if (LOG.isInfoEnabled())
        {
            LOG.debug("EbxmlIntermediaryReceiver starting Message receive");
        }

        ArrayList<Message> results = new ArrayList<Message>();
        // The received Message is always element 0. isRejectedWithNoSignal reads index 0 and
        // treats a size of 1 as "nothing was added", so later steps may only append.
        results.add(receivedMsg);

        receivedMessage = receivedMsg;
        contentSource = new VirtualDataInputStream(receivedMsg.getContent());

        try
        {
            // Perform various checks based on the configuration of the received message
            validateResponse();

            // If all looks okay thus far, then go ahead and parse the ebXML message
            parseEbxmlMessage(receivedMsg);
            // This must stay after parseEbxmlMessage. handleParsingException treats a blank
            // TransportResponseCode as an inbound request and anything else as a transport
            // response. If this ran first, every parse failure would look like an OK_NO_CONTENT
            // response, and the message would be rejected without a SOAP Fault going back.
            setHTTPResponseCode();

            // Check if ebXML SOAP Fault was received and handle accordingly
            handleSOAPFault();

            // Set the sender and receiver parties on the Message
            setParties();

            // Set various ebXML metadata on the Message
            setMessageMetadata(receivedMsg, ebxmlMessage);

            // Make sure we are not dealing with a SyncReply since that is not allowed by the Intermediary
            validateSyncResponse();

            // Check if Message is a signal or user message and handle accordingly
            closeConnectionIfRequestIsAsync();
            handleMessage(results);

            // Determine and create the correct reroute Message object
            createRerouteMessage(results);
            setRerouted();
        }
        catch (UnrecoverableReceiveException e)
        {
            LOG.error("Error receiving ebXML Message", e);
            // Falls back to UnexpectedProcessingError and a generic "Error" content when the
            // exception carries no event type or content of its own.
            receivedMsg.reject((e.getEventType() != null) ? e.getEventType() : EventType.Messaging_Message_UnexpectedProcessingError,
                        (e.getExtendedEventContent() != null) ? e.getExtendedEventContent() : new ExtendedEventContent("Error", e.getMessage()));
        }
        // don't need to do anything more, just get out and free up the connection
        catch (FaultProcessedException e)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Received SOAP Fault message: " + e.getMessage());
            }
        }
        // don't need to do anything more, just get out and free up the connection
        catch (ReceiveProcessingCompletedException e)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(e.getMessage());
            }
        }
        catch (IllegalStateTransitionException e)
        {
            LOG.error("Illegal State Transition, " + e.getMessage());
        }
        finally
        {
            // Parsing reads the content through contentSource, so the stream is closed on every
            // path, including after a thrown exception.
            StreamUtil.ensureClosed(contentSource);

            // The connection is closed with INTERNAL_ERROR only when the received Message ended up
            // rejected and no reroute Message was added. A rejection caught through
            // UnrecoverableReceiveException ends with results of size 1, so it takes this path.
            if (isRejectedWithNoSignal(results))
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Received ebXML Message was rejected, closing connection: " + receivedMsg.getMetadata("ConnectionId"));
                }
                closeConnection(HttpResponseCode.INTERNAL_ERROR);
            }
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("EbxmlProtocolReceiver finished Message receive");
            for (Message result : results)
            {
                dumpMessageContents(result);
            }
        }

        // The returned array always has at least one element, the received Message.
        return results.toArray(new Message[0]);
    }

    /**
     * dump the message objects' contents.
     */
    private void dumpMessageContents(Message msg)
    {
        // Sender and receiver routing ids are taken from the first entry of each Party's routing
        // id collection.
        StringBuffer sb = new StringBuffer("Message dump - ");
        sb.append("coreid:");
        sb.append(msg.getCoreId());

        Party sender = msg.getSenderParty();
        if (sender != null)
        {
            sb.append(", sndr name:");
            sb.append(sender.getPartyName());
            sb.append(", sndr rid:");
            sb.append(sender.getRoutingIds().iterator().next());
        }

        sb.append(" ");

        Party rcvr = msg.getReceiverParty();
        if (rcvr != null)
        {
            sb.append(rcvr.getPartyName());
            sb.append(", rcvr rid:");
            sb.append(rcvr.getRoutingIds().iterator().next());
        }

        LOG.debug(sb.toString());
    }

    /**
     * Sets the received Message to the <i>Rerouted State</i>.
     *
     * @throws IllegalStateTransitionException if the Message cannot change state
     */
    protected void setRerouted() throws IllegalStateTransitionException
    {
        // Besides Rerouted, the received Message is also marked delivered with PayloadDelivered.
        receivedMessage.setReroutedState();
        Message.setDeliveredState(receivedMessage.getIdentity(), receivedMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, false);
    }

    /**
     * Returns true if received Message was rejected and a new Message object was not added to the results, otherwise false.
     *
     * @return boolean
     */
    private boolean isRejectedWithNoSignal(ArrayList results)
    {
        // Requires results to hold at least the received Message at index 0.
        return (((Message) results.get(0)).isRejected() && results.size() == 1);
    }

    /**
     * Checks if SOAP Fault message was received and sets the received Message accordingly.
     *
     * @throws FaultProcessedException if SOAP Fault message is received
     * @throws IllegalStateTransitionException if the received Message cannot change state
     */
    protected void handleSOAPFault() throws FaultProcessedException, IllegalStateTransitionException
    {
        if (!ebxmlMessage.isFault())
        {
            return;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Handling received SOAP Fault Message");
        }

        // Passes true, the same flag buildUnpackagedState passes for the other receipt kinds.
        UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
        state.setMessagingProtocol("ebXMLIntermediary", "1.0");
        receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
        receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Fault");
        receivedMessage.setType(2);

        // A synchronous fault is matched to its request. An asynchronous fault is marked ignored.
        // Both branches end by throwing FaultProcessedException.
        if (isSynchronousResponse(receivedMessage))
        {
            handeSyncSOAPFault();
        }
        else
        {
            receivedMessage.setIgnoredState("Received asynchronous SOAP Fault, ignoring the Message");
            throw new FaultProcessedException("Received asynchronous SOAP Fault, ignoring the Message");
        }
    }

    /**
     * Handles synchronous SOAP Faults.
     *
     * @throws FaultProcessedException if SOAP Fault message is received
     * @throws IllegalStateTransitionException if the received Message cannot change state
     */
    protected void handeSyncSOAPFault() throws FaultProcessedException, IllegalStateTransitionException
    {
        // Either branch below throws, so this method never returns normally.
        Message originalMsg = receivedMessage.getRefToMessage();
        SOAPFault fault = ebxmlMessage.getSOAPFault();

        Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
                      new ExtendedEventContent("SOAP Fault", fault.getFaultString()));

        // Set the received SOAP Fault Message party info with the original Message party info
        if (originalMsg != null)
        {
            // The original request's delivery is closed out with the fault Message as the
            // reference.
            Message.setDeliveredState(originalMsg.getIdentity(), originalMsg.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, false);

            // The fault travels back along the original path, so the sender and receiver of the
            // original are swapped onto it.
            receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
            receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
            receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
            receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

            throw new FaultProcessedException("Received SOAP Fault processed, original request Message coreId: " + originalMsg.getCoreId() + " and ebXML MessageId: " +
                                              getMessageId(originalMsg) + " has been rejected");
        }

        receivedMessage.setIgnoredState("Received SOAP Fault processed, original request Message could not be found");
        throw new FaultProcessedException("Received SOAP Fault processed, original request Message could not be found");
    }

    /**
     * Handles PartyManagerException by rejected the received Message and constructing a SOAPFault Message to send back to the sender.
     *
     * @param receivedMessage Message to be rejected
     * @param exception PartyManagerException to be processed
     * @return Message SOAP Fault Message to be sent back to sender
     * @throws UnrecoverableReceiveException if an error occurs attempting to create the SOAPFault Message
     */
    @Override
    protected Message handlePartyManagerException(final Message receivedMessage, final PartyManagerException exception) throws UnrecoverableReceiveException
    {
        LOG.error("Error determining sender and receiver parties - " + exception.getMessage());
        return handleException(exception);
    }

    /**
     * Handles Exceptions encountering during the receive process by rejected the received Message and constructing a SOAPFault Message to send back to the sender.
     *
     * @param exception to be processed
     * @return Message SOAP Fault Message to be sent back to sender
     * @throws UnrecoverableReceiveException if an error occurs attempting to create the SOAPFault Message
     */
    private Message handleException(Exception exception) throws UnrecoverableReceiveException
    {
        // Reads ebxmlMessage, so this is called only after a successful parse.
        LOG.error("Unrecoverable " + exception.getClass().getName() + " encountered processing received ebXML Message " +
                  ebxmlMessage.getMessageId(), exception);

        // The received Message is rejected before the fault is built. If building the fault fails,
        // the rejection stays in place and the connection is closed.
        receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", exception.getMessage()));

        try
        {
            return createSOAPFault(receivedMessage, exception);
        }
        catch (Exception e)
        {
            LOG.fatal("handleException encountered and unrecoverable error creating a SOAP Fault", e);
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
            throw new UnrecoverableReceiveException("Unrecoverable " + exception.getClass().getName() +
                                                    " encountered processing received ebXML Message " + ebxmlMessage.getMessageId(), e);
        }
    }

    /**
     * Parsed Message VirtualData into ebXML SOAP Message Object.
     *
     * @param receivedMessage Message encapsulating the SOAP Message
     * @throws ReceiveProcessingCompletedException is some form of error occurred during parsing
     * @throws UnrecoverableReceiveException if there is an unknown error parsing the ebXML Message VirtualData
     */
    protected void parseEbxmlMessage(final Message receivedMessage) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException
    {
        try
        {
            receivedMessage.setContentMimeType("text/xml");

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Parsing received ebXML message...");
            }

            ebxmlMessage = new Ebxml2Message(contentSource);

            if (LOG.isDebugEnabled())
            {
                LOG.debug("ebXML message parsing complete");
            }
        }
        catch (Exception e)
        {
            handleParsingException(e);
        }
    }

    /**
     * Sets the ebXML specific HTTP Code for the received Message.
     */
    private void setHTTPResponseCode()
    {
        // Records OK_NO_CONTENT as the transport response code for a message that parsed
        // successfully.
        receivedMessage.setMetadata("TransportResponseCode", HttpResponseCode.OK_NO_CONTENT.toString());
    }

    /**
     * Fault processing exceptions generated during the attempt to parse the received ebXML Message VirtualData
     *
     * @param exception UnrecoverableException encountered while parsing the received ebXML Message VirtualData
     * @throws ReceiveProcessingCompletedException to indicate receive processing is complete and the receiver should return from the receive method
     * @throws UnrecoverableReceiveException unexpected excepetion occurred while processing the parsing error
     */
    protected void handleParsingException(final Exception exception) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException
    {
        LOG.error("Error getting unpackaged ebXML content", exception);

        try
        {
            String respCode = receivedMessage.getMetadata("TransportResponseCode");
            // No response code was recorded before the parse, so the data is treated as an inbound
            // request and a SOAP Fault is returned to the sender.
            if (StringUtil.isNullEmptyOrBlank(respCode))
            {
                // create SOAP fault, because received data is not a HTTP error response
                Message soapFault = createSOAPFault(receivedMessage, exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure);
                sendSOAPFault(soapFault);

                throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
            }
            else
            {
                // received data is possibly a HTTP error response
                // if it is error response, reject the original message
                // if not, reject the received message
                handleInvalidSOAPFault(exception, respCode);
            }
        }
        catch (ReceiveProcessingCompletedException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to ebXML Message parsing failure";
            LOG.fatal(desc, ex);
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
            throw new UnrecoverableReceiveException(desc, ex);
        }
    }

    protected void handleInvalidSOAPFault(final Exception exception,
                                          final String respCode)
        throws ReceiveProcessingCompletedException, UnrecoverableReceiveException
    {
        Message soapFault;

        try
        {
            HttpResponseCode httpResponseCode = HttpResponseCode.build(respCode);
            // An HTTP error status rejects the received Message and also its original request.
            if (httpResponseCode.isHttpErrorResponse())
            {
                // received an invalid SOAP fault, reject the received message and any associated original message
                LOG.error("Rejecting received error message, must be a properly formated SOAP Fault");
                receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
                                       new ExtendedEventContent("Error", "Invalid SOAP Fault"));
                rejectOriginalMessage(respCode);
                throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
            }
            else if (HttpResponseCode.OK_NO_CONTENT.equals(httpResponseCode))
            {
                // received is not a SOAP fault. reject the received message
                LOG.error("Rejecting received message, must be a properly formated SOAP message");
                receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
                                       new ExtendedEventContent("Error", "Invalid SOAP message"));

                throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
            }
            else
            {
                // otherwise, send SOAP fault to sender
                soapFault = createSOAPFault(receivedMessage, exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure);
                sendSOAPFault(soapFault);

                throw new ReceiveProcessingCompletedException("ebXML message parsing failed, receive processing complete");
            }
        }
        catch (ReceiveProcessingCompletedException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to ebXML Message parsing failure";
            LOG.fatal(desc, ex);
            closeConnection(HttpResponseCode.INTERNAL_ERROR);
            throw new UnrecoverableReceiveException(desc, ex);
        }
    }

    /**
     * reject the correlated messages for the received error message
     */
    protected void rejectOriginalMessage(String respCode) throws FaultProcessedException
    {
        // This method always throws. The text depends on whether the original request can be
        // found.
        Message originalMsg = receivedMessage.getRefToMessage();
        Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
                      new ExtendedEventContent("Invalid SOAP Fault", "HTTP error response did not contain a valid SOAP Fault"));

        if (originalMsg != null)
        {
            // The original request is rejected as a send failure, and the HTTP response code is
            // kept in the event content.
            originalMsg.reject(EventType.Messaging_Transport_SendFailure, new ExtendedEventContent("HTTP Error Response", respCode));

            // Sender and receiver are taken swapped from the original request, as for a
            // synchronous SOAP Fault.
            receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
            receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
            receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
            receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

            String msgId = getMessageId(originalMsg);
            throw new FaultProcessedException("Received error response processed, original request Message coreId: " + originalMsg.getCoreId() +
                                              " and ebXML MessageId: " + msgId + " has been rejected");
        }

        receivedMessage.setIgnoredState("Received HTTP error response, original request Message could not be found");
        throw new FaultProcessedException("Received HTTP error response, original request Message could not be found");
    }

    /**
     * Determines the type of message received and handles it accordingly.
     * Error messages, acknowledgments, pongs and status responses are typed as signals, pings and status requests as user messages.
     *
     * @param results ArrayList to hold reference of signal Messages generated for other subprocesses
     * @throws ReceiveProcessingCompletedException if processing on the return from the current receive call should be stopped
     * @throws UnrecoverableReceiveException for all other unknown exceptions
     */
    protected void handleMessage(final ArrayList results) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException
    {
        // Skipped when the Message is already in a final state. The classification below still
        // runs either way.
        if (!receivedMessage.getCurrentState().isFinal())
        {
            finishUnpackaging();
        }

        // The first handler that matches wins, so the order decides the type. A Message carrying
        // both an ErrorList and an Acknowledgment is treated as an error. If nothing matches, the
        // Message keeps type 1 set in finishUnpackaging.
        if (handleErrorMessage())
        {
            ;
        }
        else if (handleAcknowledgement())
        {
            ;
        }
        else if (handlePong())
        {
            ;
        }
        else if (handleStatusResponse())
        {
            ;
        }
        else if (handlePing())
        {
            ;
        }
        else if (handleStatusRequest())
        {
            ;
        }
    }

    private void finishUnpackaging()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Unpackaging ebXML message " + ebxmlMessage.getMessageId() + " with PSEId = " + (ebxmlMessage.getPSE() != null ? ebxmlMessage.getPSE().getId() : null));
        }

        // The Message is received as a USER_MSG, but may be re-typed to SIGNAL when we determine the type of received Message
        receivedMessage.setType(1);
        // The unpackaged state is added only when no packaging state exists yet, so an existing
        // state is never replaced.
        if (receivedMessage.getCurrentPackagingState() == null)
        {
            VirtualData content = receivedMessage.getContent();
            // Parsing advanced the read position. Rewinding it makes the stored content readable
            // from the start.
            content.setReadPosMarker(0L); // ensure the read position marker is at the beginning of the data
            receivedMessage.setUnpackagedState(buildUnpackagedState(ebxmlMessage),
                                               content);
        }
    }

    private UnpackagedMessageState buildUnpackagedState(Ebxml2Message ebxmlMessage)
    {
        // Acknowledgments, error lists, status responses and pongs count as receipts. Pings and
        // status requests do not.
        UnpackagedMessageState state = UnpackagedMessageState.createInstance(isReceiptMessage(ebxmlMessage));
        state.setMessagingProtocol("ebXMLIntermediary", "1.0");
        state.setMessageId(ebxmlMessage.getMessageId());
        return state;
    }

    private boolean isReceiptMessage(Ebxml2Message ebxmlMessage)
    {
        return (ebxmlMessage.hasAcknowledgement()
                || ebxmlMessage.hasErrorList()
                || ebxmlMessage.getStatusResponse() != null
                || EbxmlUtil.isMSHPong(ebxmlMessage));
    }

    /**
     * Creates a new Message from the received ebXML Message container. The new Message allows a single package to be received as multiple Messages.
     *
     * @param results ArrayList to hold reference of signal Messages generated for other subprocesses
     * @throws UnrecoverableReceiveException for all other unknown exceptions
     * @throws ReceiveProcessingCompletedException to indicate receive processing is complete and the receiver should return from the receive method
     */
    protected void createRerouteMessage(final ArrayList<Message> results) throws UnrecoverableReceiveException, ReceiveProcessingCompletedException
    {
        Message reroute;
        try
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("ebxml parsed To = " + ((PartyId) ebxmlMessage.getTo().getPartyIds().next()).getPartyId());
                LOG.debug("ebxml parsed From = " + ((PartyId) ebxmlMessage.getFrom().getPartyIds().next()).getPartyId());
            }

            // create the reroute Message from the received Message
            reroute = receivedMessage.createFrom(false);
            // If this throws, the reroute has already been rejected but is never added to results,
            // because results.add comes last.
            setTrueReceiverPartyId(reroute);

            // the reroute Message is sent from the received Message's receiver
            reroute.setSenderPartyId(receivedMessage.getReceiverPartyId());
            reroute.setSenderRoutingId(receivedMessage.getReceiverRoutingId());

            // set up the packaging state
            PackagedMessageState packagedMessageState = PackagedMessageState.createInstance(true);
            packagedMessageState.setMessagingProtocol("ebXMLIntermediary", "1.0");
            // The original ebXML MessageId and the unchanged received content are forwarded, so
            // the true receiver sees the sender's message as it was sent.
            packagedMessageState.setMessageId(ebxmlMessage.getMessageId());
            VirtualData content = receivedMessage.getContent();
            // Reset the read position again, because this VirtualData may have been read since
            // finishUnpackaging.
            content.setReadPosMarker(0L); // ensure the read position marker is at the beginning of the data
            reroute.setPackagedState(packagedMessageState,
                                     content);

            reroute.setRefToMessage(receivedMessage);

            results.add(reroute);
        }
        catch (PartyManagerException e)
        {
            // Party resolution failures send a SOAP Fault back to the sender and end the receive
            // without a reroute.
            Message soapFault = handlePartyManagerException(receivedMessage, e);
            sendSOAPFault(soapFault);
            throw new ReceiveProcessingCompletedException("Could not set received ebXML message Party information, receive processing complete", e);
        }
        catch (Exception e)
        {
            Message soapFault = handleException(e);
            sendSOAPFault(soapFault);
            throw new ReceiveProcessingCompletedException("Unexpected Exception occurred, receive processing complete", e);
        }
    }

    /**
     * Sets the Party named by the ebXML 'To' header as the receiver of the reroute Message.
     * If the header is missing or the Party is unknown, the reroute Message is rejected.
     */
    protected void setTrueReceiverPartyId(Message rerouteMessage) throws PartyManagerException
    {
        // Only the first PartyId of the To header is used. The routing id is built from that
        // PartyId's type and value.
        PartyId partyid = (PartyId) ebxmlMessage.getTo().getPartyIds().next();
        String toId = partyid.getPartyId();
        if (StringUtil.isNullEmptyOrBlank(toId))
        {
            rerouteMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound,
                                  new ExtendedEventContent("Error", "'To' header missing."));
            throw new PartyManagerException("'To' header missing.");
        }

        LOG.debug("header ToId = " + toId);

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        // The receiver must already be a known Party under that exact type and value. Otherwise
        // the reroute is rejected as UnknownReceiver.
        Party party = partyManager.getPartyByRoutingId(new RoutingId(partyid.getType(), toId));
        if (party == null)
        {
            rerouteMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                                  new ExtendedEventContent("Error", "Receiver Party is unknown: " + toId));
            throw new PartyManagerException("Party " + toId + " is unknown");
        }

        LOG.debug("setting rcvr of reroute message to: " + party.toString());
        rerouteMessage.setReceiverPartyId(party.getId());
        rerouteMessage.setReceiverRoutingId(new RoutingId(partyid.getType(), toId));

        LOG.debug("after set: " + rerouteMessage.getReceiverParty().toString());
    }

    /**
     * Sets various Metadata elements on the Message.
     *
     * @param message Message as the element for Metadata to be set
     * @param ebxmlMessage used for various Metadata elements
     */
    protected void setMessageMetadata(Message message, Ebxml2Message ebxmlMessage)
    {
        message.setMetadata("CPAId", ebxmlMessage.getCPAId());
        message.setMetadata("Service", ebxmlMessage.getService().getService());
        message.setMetadata("ServiceType", ebxmlMessage.getService().getServiceType());
        message.setMetadata("Action", ebxmlMessage.getAction());
        message.setMetadata("MessageId", ebxmlMessage.getMessageId());
        message.setMetadata("RefToMessageId", ebxmlMessage.getRefToMessageId());
        message.setMetadata("ConversationId", ebxmlMessage.getConversationId());

        message.setMetadata("FromRole", ebxmlMessage.getFrom().getRole());
        message.setMetadata("ToRole", ebxmlMessage.getTo().getRole());

        // Marks the message as belonging to the Intermediary protocol rather than plain ebXML.
        message.setMetadata("PreferredBusinessProtocol", "ebXMLIntermediary");
    }

    /**
     * Sends a SOAP Fault and ends receive processing if SyncReply is true.
     *
     * @throws ReceiveProcessingCompletedException to indicate receive processing is complete and the receiver should return from the receive method
     * @throws UnrecoverableReceiveException if an error occurs creating a properly fromed SOAP Fault
     */
    protected void validateSyncResponse() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException
    {
        // SyncReply=true is refused with a SOAP Fault to the sender, and receive processing ends.
        if (!isSynchronousResponseExpected(ebxmlMessage))
        {
            return;
        }

        EbxmlIntermediaryReceiverException e = new EbxmlIntermediaryReceiverException("SyncReply=True is not supported by the Intermediary.");
        Message soapFault = handleException(e);
        sendSOAPFault(soapFault);
        throw new ReceiveProcessingCompletedException("Unexpected Exception occurred, receive processing complete", e);
    }

    /**
     * Returns true if a synchronous response is expected or false otherwise.
     *
     * @param ebxmlMessage to be examined
     * @return boolean
     */
    private boolean isSynchronousResponseExpected(final Ebxml2Message ebxmlMessage)
    {
        return ebxmlMessage.getSyncReply();
    }

    /**
     * Maps received ebXML ErrorList.code to appropriate EventType.
     *
     * @param errorCode to mapped
     * @return EventType for the received ErrorList.code
     */
    private EventType getEventType(final ErrorCodeType errorCode)
    {
        // INCONSISTENT and TIME_TO_LIVE_EXPIRED both map to ValidationFailure. Codes not listed
        // fall through to UnexpectedProcessingError.
        if (errorCode.equals(ErrorCodeType.SECURITY_FAILURE))
        {
            return EventType.Messaging_Message_InvalidSignature;
        }
        else if (errorCode.equals(ErrorCodeType.INCONSISTENT))
        {
            return EventType.Messaging_Message_ValidationFailure;
        }
        else if (errorCode.equals(ErrorCodeType.MIME_PROBLEM))
        {
            return EventType.Messaging_Message_MessageUnpackaged_Error;
        }
        else if (errorCode.equals(ErrorCodeType.TIME_TO_LIVE_EXPIRED))
        {
            return EventType.Messaging_Message_ValidationFailure;
        }
        else if (errorCode.equals(ErrorCodeType.NOT_SUPPORTED))
        {
            return EventType.Messaging_Message_UnexpectedResponse_UnsupportedFormat;
        }

        return EventType.Messaging_Message_UnexpectedProcessingError;
    }

    /**
     * Handle a received acknowledgement Message.
     *
     * @return true if the message was processed.
     */
    private boolean handleAcknowledgement()
    {
        if (!ebxmlMessage.hasAcknowledgement())
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Acknowledgment not present in received ebXML Message");
            }
            return false;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Handling received ebXML Acknowledgment Message");
        }

        // Sets type 2, the same value the error, pong and status response handlers set.
        receivedMessage.setType(2);
        receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Ack");
        return true;
    }

    private boolean handlePong()
    {
        if (!EbxmlUtil.isMSHPong(ebxmlMessage))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Pong not present in received ebXML Message");
            }

            return false;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Handling received ebXML Pong Message");
        }

        // The Message is received as a USER_MSG, but may be re-typed to SIGNAL when determining the type of received Message
        receivedMessage.setType(2);
        receivedMessage.setMetadata("DocumentType", "Pong");
        receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Pong");
        return true;
    }

    private boolean handlePing()
    {
        if (!EbxmlUtil.isMSHPing(ebxmlMessage))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Ping not present in received ebXML Message");
            }

            return false;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Handling received ebXML Ping Message");
        }

        receivedMessage.setType(1);
        receivedMessage.setMetadata("DocumentType", "Ping");
        receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Ping");
        return true;
    }

    private boolean handleStatusResponse()
    {
        if (ebxmlMessage.getStatusResponse() == null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("StatusResponse not present in received ebXML Message");
            }

            return false;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Handling received ebXML StatusResponse Message");
        }

        // The Message is received as a USER_MSG, but may be re-typed to SIGNAL when determining the type of received Message
        receivedMessage.setType(2);
        receivedMessage.getCurrentPackagingState();
        receivedMessage.setMetadata("DocumentType", "StatusResponse");
        receivedMessage.setMetadata("ebXML.SignalType", "ebXML.StatusResponse");
        // The status and the referenced message id are copied from the StatusResponse element into
        // metadata.
        receivedMessage.setMetadata("ebXML.StatusResponse", ebxmlMessage.getStatusResponse().getMessageStatus().getValue());
        receivedMessage.setMetadata("ebXML.StatusResponse.RefToMsgId", ebxmlMessage.getStatusResponse().getRefToMessageId());
        return true;
    }

    private boolean handleStatusRequest()
    {
        if (ebxmlMessage.getStatusRequest() == null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("StatusRequest not present in received ebXML Message");
            }

            return false;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Handling received ebXML StatusRequest Message");
        }

        // The Message is received as a USER_MSG, but may be re-typed to SIGNAL when determining the type of received Message
        receivedMessage.setType(1);
        receivedMessage.setMetadata("DocumentType", "StatusRequest");
        receivedMessage.setMetadata("ebXML.SignalType", "ebXML.StatusRequest");

        return true;
    }

    /**
     * Handles ebXML ErrorMessage Messages.  If such an Message is received the received Message type is set to <i>SIGNAL</i>
     * and an event for the first reported error is published.
     *
     * @return true if the message was processed.
     */
    private boolean handleErrorMessage()
    {
        if (!ebxmlMessage.hasErrorList())
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("ErrorList not present in received ebXML Message");
            }

            return false;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Handling received ebXML ErrorMessage Message");
        }

        receivedMessage.setType(2);

        receivedMessage.setMetadata("DocumentType", "MessageError");
        receivedMessage.setMetadata("ebXML.SignalType", "ebXML.Error");

        // Only the first reported error chooses the event type and description. An empty list
        // publishes UnexpectedProcessingError with "Unknown Error".
        ErrorList errors = ebxmlMessage.getErrorList();
        Collection coll = errors.getErrors();
        EventType eventType = EventType.Messaging_Message_UnexpectedProcessingError;
        String description = "Unknown Error";
        if (coll.size() > 0)
        {
            com.elronor.webservices.protocols.ebxml.Error error = (com.elronor.webservices.protocols.ebxml.Error) coll.iterator().next();
            eventType = getEventType(error.getErrorCode());
            description = error.getDescription().getDescription();
        }

        Event.publish(eventType, receivedMessage, new ExtendedEventContent("ebXML ErrorMessage", description));
        return true;
    }

    /**
     * Sets the receivedMessage's receiver Party. If the receivedMessage refers to an original Message, the original sender is used,
     * otherwise the local owning Party of the consumption BusinessProtocol.
     *
     * @param receivedMessage to set Party information
     * @throws PartyManagerException if the receiver Party cannot be determined
     */
    @Override
    protected void setReceiverPartyId(final Message receivedMessage) throws PartyManagerException
    {
        Party party = getReceiverParty(receivedMessage);
        receivedMessage.setReceiverPartyId(party.getId());
        receivedMessage.setReceiverRoutingId(party.getDefaultRoutingId());
    }

    /**
     * If the Message refers to an original request, the sender of that request is the receiver.
     * Otherwise it is the owning Party of the consumption BusinessProtocol, which must be local.
     */
    private Party getReceiverParty(Message receivedMessage) throws PartyManagerException
    {
        Message originalMessage = receivedMessage.getRefToMessage();
        if (originalMessage != null)
        {
            // If you sent a msg out to a party, receiver is always the original party
            return originalMessage.getSenderParty();
        }

        BusinessProtocol businessProtocol = getReceiverBusinessProtocol(receivedMessage);
        Party party = businessProtocol.getOwningParty();
        if (party == null)
        {
            LOG.error("Consumption BusinessProtocol does not have an owning party. Message - " + receivedMessage.getCurrentMessageId());
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                                   new ExtendedEventContent("Error", "Consumption BusinessProtocol does not have an owning party. Message - " + receivedMessage.getCurrentMessageId()));
            throw new PartyManagerException("Consumption BusinessProtocol does not have an owning party. Message - " + receivedMessage.getCurrentMessageId());
        }

        // A remote owning Party is rejected, so only a local Party can receive on this path.
        if (!party.isLocal())
        {
            LOG.error("Party " + party.getPartyName() + " is not local");
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError,
                                   new ExtendedEventContent("Error", "Party is not local: " + party.getPartyName()));
            throw new PartyManagerException("Party " + party.getPartyName() + " is not local");
        }
        else
        {
            return party;
        }
    }

    private BusinessProtocol getReceiverBusinessProtocol(Message receivedMessage) throws PartyManagerException
    {
        ExchangePoint ep = receivedMessage.getConsumptionExchangePoint();
        if (ep == null)
        {
            LOG.error("Consumption ExchangePoint for Message +" + receivedMessage.getCurrentMessageId() + " is null.");
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                                   new ExtendedEventContent("Error", "Consumption ExchangePoint for Message +" + receivedMessage.getCurrentMessageId() + " is null."));
            throw new PartyManagerException("Consumption ExchangePoint could not be found.");
        }

        BusinessProtocol businessProtocol = BusinessProtocol.getInstance(ep);
        if (businessProtocol == null)
        {
            LOG.error("Consumption BusinessProtocol for Message +" + receivedMessage.getCurrentMessageId() + " is null.");
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                                   new ExtendedEventContent("Error", "Consumption BusinessProtocol for Message +" + receivedMessage.getCurrentMessageId() + " is null."));
            throw new PartyManagerException("Consumption BusinessProtocol could not be found.");
        }
        else if (!("ebXMLIntermediary".equals(businessProtocol.getType()) && "1.0".equals(businessProtocol.getVersion())))
        {
            LOG.error("Consumption BusinessProtocol for Message +" + receivedMessage.getCurrentMessageId() + " is incorrect type.");
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                                   new ExtendedEventContent("Error", "Consumption BusinessProtocol for Message +" + receivedMessage.getCurrentMessageId() + " is incorrect type."));
            throw new PartyManagerException("Consumption BusinessProtocol is incorrect type.");
        }
        else
        {
            return businessProtocol;
        }
    }

    /**
     * Retrieves the RoutingId from the From element and looks up the receivedMessage's Party.  The Party is then applied to the receivedMessage.
     *
     * @param receivedMessage to set Party information
     * @throws PartyManagerException if the Party cannot be located by the RoutingId
     */
    @Override
    protected void setSenderPartyId(Message receivedMessage) throws PartyManagerException
    {
        // Only the first PartyId of the From header is used. A blank value is reported as
        // RequiredHeaderNotFound before any lookup.
        PartyId partyid = (PartyId) ebxmlMessage.getFrom().getPartyIds().next();
        String fromId = partyid.getPartyId();
        if (StringUtil.isNullEmptyOrBlank(fromId))
        {
            receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound,
                                   new ExtendedEventContent("Error", "'From' header missing."));
            throw new PartyManagerException("'From' header missing.");
        }

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        // The sender must be a known Party under that exact routing type and value, or the
        // received Message is rejected as UnknownSender.
        Party party = partyManager.getPartyByRoutingId(new RoutingId(partyid.getType(), fromId));
        if (party == null)
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender,
                                   new ExtendedEventContent("Error", "Sender Party is unknown: " + fromId));
            throw new PartyManagerException("Party " + fromId + " is unknown");
        }

        receivedMessage.setSenderPartyId(party.getId());
        receivedMessage.setSenderRoutingId(new RoutingId(partyid.getType(), fromId));
    }

    @Override
    protected Message createSOAPFault(Message receivedMessage, Exception e, EventType eventType) throws SOAPException, IOException
    {
        // Built against the current ebxmlMessage, and the fault is labelled with the Intermediary
        // protocol name and version.
        SOAPFaultMsg fault = new SOAPFaultMsg(receivedMessage, ebxmlMessage);
        return fault.getSOAPFault(e, eventType, "ebXMLIntermediary", "1.0");
    }

    private String getMessageId(Message message)
    {
        // Returns null when the Message has no packaging state, so "null" can appear in the
        // exception text.
        return (message.getCurrentPackagingState() != null) ? message.getCurrentPackagingState().getMessageId() : null;
    }

    /**
     * Always false, so the base receiver never waits to answer on the same connection for this
     * protocol.
     */
    @Override
    protected boolean isSynchronousResponseExpected()
    {
        return false;
    }

    @Override
    public String getStagedHttpSyncReplyURL()
    {
        // Reads ebxmlMessage, so this is valid only after a successful parse.
        return ebxmlMessage.getStagedHttpSyncReplyURL();
    }

    @Override
    protected void buildSyncSignalBinaryCollaboration(Message syncSignal,
                                                      boolean usingStagedHttp)
    {
        // Nothing is built, because synchronous responses are never expected here.
        return;
    }

    @Override
    protected BusinessProtocol getBusinessProtocolForFault()
    {
        return
        new EbxmlIntermediary();
    }


}
