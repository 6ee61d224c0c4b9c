/*
 * Handles inbound AS4 messages in an Axis2 handler chain. invoke takes the collaboration Message
 * from the "ci.message" property and the parsed AS4 message from "as4.message". It fails at once
 * if an earlier stage recorded an AS4 error. Otherwise it processes the username token and marks
 * the ebMS headers processed. It then resolves sender and receiver routing ids (fragments skip
 * this step), validates, and dispatches to fragment, user-message or signal handling.
 * AS4Exceptions become error metadata, after which the message is rejected, continued, or faulted.
 * Other exceptions become SOAP Sender faults. Async responses suspend the flow.
 */
package com.elronor.webservices.protocols.as4.axis2;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.webservices.protocols.as4.AS4Exception;
import com.elronor.webservices.protocols.as4.AS4FragmentGroupManager;
import com.elronor.webservices.protocols.as4.AS4InboundGroup;
import com.elronor.webservices.protocols.as4.AS4Message;
import com.elronor.webservices.protocols.as4.AS4MessageValidator;
import com.elronor.webservices.protocols.as4.AS4SOAPHeader;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.protocols.as4.ErrorType;
import com.elronor.webservices.protocols.as4.MessageFragment;
import com.elronor.webservices.protocols.as4.SignalMessage;
import com.elronor.webservices.protocols.as4.UserMessage;

import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.impl.exception.XMLComparisonException;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.log4j.Logger;

/**
 * Axis2 handler whose invoke is run for each message passing through its phase; the private
 * methods are steps called from invoke and share no state beyond the Message and MessageContext
 * passed in.
 */
public class As4InboundHandler extends AbstractHandler {
    private static final Logger logger = Logger.getLogger(As4InboundHandler.class);

    public As4InboundHandler() {
    }

    /**
     * Marks only the first block in nsURI whose QName equals hdrName as processed and stops there,
     * so a later duplicate stays unmarked; when none match, nothing changes. Marked blocks are not
     * faulted by Axis2's mustUnderstand check.
     */
    private void setHeaderProcessed(SOAPHeader header, String nsURI, QName hdrName) {
        List headerBlocks = header.getHeaderBlocksWithNSURI(nsURI);
        Iterator headerBlocksItr = headerBlocks.iterator();

        while (headerBlocksItr.hasNext()) {
            SOAPHeaderBlock headerBlock = (SOAPHeaderBlock) headerBlocksItr.next();
            QName headerName = headerBlock.getQName();
            if (headerName.equals(hdrName)) {
                headerBlock.setProcessed();
                break;
            }
        }
    }

    /**
     * Both the ebMS 3.0 Messaging block and the MessageFragment block are marked, because this
     * handler processes both.
     */
    private void clearMustUnderstand(SOAPHeader header) {
        setHeaderProcessed(header, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
                AS4Util.createEBMS30QName("Messaging"));
        setHeaderProcessed(header, "http://docs.oasis-open.org/ebxml-msg/v3.0/ns/mf/2010/04/",
                AS4Util.createMFQName("MessageFragment"));
    }

    /**
     * Sets the sender and receiver info.
     *
     * @param receivedMessage
     *            the received message
     * @param as4Message
     *            the as4 message
     * @throws PartyManagerException
     *             the party manager exception
     * @throws AS4Exception
     *             the AS4 exception
     */
    private void setSenderReceiverInfo(Message receivedMessage, AS4Message as4Message)
            throws PartyManagerException, AS4Exception {
        // A pull request signal only gets its signal type flagged; it returns before any routing
        // id is resolved or any party is checked.
        if (!as4Message.isUserMessage() && ((SignalMessage) as4Message).hasPullRequest()) {
            receivedMessage.setMetadata("ebXML.SignalType", "ebXML.PullRequest");
            return;
        }
        // Receiver comes first, so if the sender lookup throws, the receiver routing id is already
        // on the message.
        setReceiverId(receivedMessage, as4Message);
        setSenderId(receivedMessage, as4Message);
    }

    /**
     * Sets the receiver routing id.
     *
     * @param message
     *            the message
     * @param as4Message
     *            the as4 message
     * @throws AS4Exception
     *             the AS4 exception
     */
    private void setReceiverId(Message message, AS4Message as4Message) throws AS4Exception {
        message.setReceiverRoutingId(getReceiverRoutingId(message, as4Message));
    }

    /**
     * Sets the sender routing id.
     *
     * @param message
     *            the message
     * @param as4Message
     *            the as4 message
     * @throws PartyManagerException
     *             the party manager exception
     * @throws AS4Exception
     *             the AS4 exception
     */
    private void setSenderId(Message message, AS4Message as4Message)
            throws PartyManagerException, AS4Exception {
        message.setSenderRoutingId(getSenderRoutingId(message, as4Message));
    }

    /**
     * Gets the sender routing id.
     *
     * @param receivedMessage
     *            the received message
     * @param as4Message
     *            the as4 message
     * @return the sender routing id
     * @throws PartyManagerException
     *             the party manager exception
     * @throws AS4Exception
     *             the AS4 exception
     */
    private RoutingId getSenderRoutingId(Message receivedMessage, AS4Message as4Message)
            throws PartyManagerException, AS4Exception {
        // Precedence: a fixed party id found in the party configuration wins. Otherwise a user
        // message uses its From party. A pull request uses the stored sender party or the
        // SenderRoutingId metadata. Any other signal uses the receiver routing id of the message
        // it refers to, since that party is now answering.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        // The sender lookup passes true here; getReceiverRoutingId makes the same call with false.
        PartyId fixedPartyId = AS4Util.getFixedPartyId(receivedMessage, true);

        // A null id, or one whose string form is blank, skips the configured-party lookup
        // entirely.
        if (fixedPartyId != null && !StringUtil.isNullEmptyOrBlank(fixedPartyId.toString())) {
            try {
                Party senderParty = partyManager.getPartyById(fixedPartyId);
                // Party id and routing id are both set here; setSenderId then sets the same
                // routing id again from the return value.
                receivedMessage.setSenderPartyId(senderParty.getId());
                receivedMessage.setSenderRoutingId(senderParty.getDefaultRoutingId());
                return senderParty.getDefaultRoutingId();
            } catch (PartyManagerException partyManagerException) {
                // There is no matching party with fixed partyid
                // Continue to calculate sender id logic based on incoming
                // request.
            }
        }
        RoutingId fromRoutingId = null;
        if (as4Message.isUserMessage()) {
            fromRoutingId = ((UserMessage) as4Message).getFromPartyId();
        } else {
            if (((SignalMessage) as4Message).hasPullRequest()) {
                // An existing sender party id is preferred; if its lookup fails, the error is only
                // logged and fromRoutingId stays null for setSenderParty.
                if (receivedMessage.getSenderPartyId() != null) {
                    try {
                        Party senderParty = partyManager.getPartyById(receivedMessage.getSenderPartyId());
                        fromRoutingId = senderParty.getDefaultRoutingId();
                    } catch (PartyManagerException pe) {
                        logger.error("Error getting party id", pe);
                    }
                } else {
                    String routingId = receivedMessage.getMetadata("SenderRoutingId");
                    String routingIdType = receivedMessage.getMetadata("SenderRoutingIdType");
                    fromRoutingId = RoutingId.getRoutingId(routingId, routingIdType);
                }
                // Pull requests return here, so setSenderParty runs for them even though the
                // unreferenced-message check below is skipped.
                setSenderParty(receivedMessage, fromRoutingId);
                return fromRoutingId;
            } else {
                // Read from original message
                Message origMessage = AS4Util.getOriginalMessage(receivedMessage);
                // When no original message is attached, it is searched by RefToMessageId; an
                // unreferenced signal skips the search and leaves fromRoutingId null.
                if (origMessage == null) {
                    if (!AS4Util.isUnReferencedMessage(as4Message)) {

                        origMessage = AS4Util.findOriginalMessageByMessageId(receivedMessage,
                                as4Message.getRefToMessageId(), true);

                        // The original's receiver becomes this signal's sender: for example, a
                        // receipt for a message sent to party B gets B's routing id as its sender.
                        String routingId = origMessage.getMetadata("ReceiverRoutingId");
                        String routingIdType = origMessage.getMetadata("ReceiverRoutingIdType");

                        fromRoutingId = RoutingId.getRoutingId(routingId, routingIdType);
                    }
                } else {
                    String routingId = origMessage.getMetadata("ReceiverRoutingId");
                    String routingIdType = origMessage.getMetadata("ReceiverRoutingIdType");
                    fromRoutingId = RoutingId.getRoutingId(routingId, routingIdType);
                }
            }
        }
        // Unreferenced signals return null without a party check, so no UnknownSender rejection
        // occurs for them.
        if (!AS4Util.isUnReferencedMessage(as4Message)) {
            setSenderParty(receivedMessage, fromRoutingId);
        }
        return fromRoutingId;
    }

    /**
     * Sets the sender party.
     *
     * @param message
     *            the message
     * @param fromRoutingId
     *            the from routing id
     * @throws PartyManagerException
     *             the party manager exception
     */
    private void setSenderParty(Message message, RoutingId fromRoutingId) throws PartyManagerException {

        // The routing id is stored before the lookup, so a rejected message still records which
        // sender was claimed.
        message.setSenderRoutingId(fromRoutingId);

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = partyManager.getPartyByRoutingId(fromRoutingId);
        // An unknown sender is rejected with an UnknownSender event and then raises
        // PartyManagerException; that is not an AS4Exception, so invoke turns it into a SOAP
        // Sender fault.
        if (party == null) {
            String errorString = "Sender Party " + (fromRoutingId != null ? fromRoutingId : " is unknown");
            message.reject(EventType.Messaging_Message_UnknownSender,
                    new ExtendedEventContent("Error", errorString));
            throw new PartyManagerException(errorString);
        } else {
            message.setSenderPartyId(party.getId());
        }
    }


    /**
     * Gets the receiver routing id.
     *
     * @param receivedMessage
     *            the received message
     * @param as4Message
     *            the as4 message
     * @return the receiver routing id
     * @throws AS4Exception
     *             the AS4 exception
     */
    private RoutingId getReceiverRoutingId(Message receivedMessage, AS4Message as4Message) throws AS4Exception {
        // Mirrors getSenderRoutingId with the roles reversed. Unlike the sender path, a fixed
        // receiver sets only the routing id, not a party id.
        PartyId fixedPartyId = AS4Util.getFixedPartyId(receivedMessage, false);
        if (fixedPartyId != null && !StringUtil.isNullEmptyOrBlank(fixedPartyId.toString())) {

            try {
                PartyManager partyManager = PartyManagerFactory.getPartyManager();
                Party receiverParty = partyManager.getPartyById(fixedPartyId);
                receivedMessage.setReceiverRoutingId(receiverParty.getDefaultRoutingId());
                return receiverParty.getDefaultRoutingId();
            } catch (PartyManagerException partyManagerException) {
                // No party matching with fixed party id
                // Continue to calculate receiver party id logic based on
                // incoming request
            }

        }

        // User messages name their receiver directly in the To party.
        if (as4Message instanceof UserMessage) {
            return ((UserMessage) as4Message).getToPartyId();
        } else {
            if (((SignalMessage) as4Message).hasPullRequest()) {
                // A pull request reads the receiver from metadata on the received message itself,
                // not from an original message.
                return RoutingId.getRoutingId(receivedMessage.getMetadata("ReceiverRoutingId"),
                        receivedMessage.getMetadata("ReceiverRoutingIdType"));
            } else { // Read from original message
                Message origMessage = AS4Util.getOriginalMessage(receivedMessage);
                if (origMessage == null) {
                    if (!AS4Util.isUnReferencedMessage(as4Message)) {

                        origMessage = AS4Util.findOriginalMessageByMessageId(receivedMessage,
                                as4Message.getRefToMessageId(), true);
                        // The original's sender becomes this signal's receiver.
                        return RoutingId.getRoutingId(origMessage.getMetadata("SenderRoutingId"),
                                origMessage.getMetadata("SenderRoutingIdType"));
                    }
                } else {
                    return RoutingId.getRoutingId(origMessage.getMetadata("SenderRoutingId"),
                            origMessage.getMetadata("SenderRoutingIdType"));
                }
            }
        }
        // Reached only for an unreferenced non-pull signal with no original message, so the
        // receiver routing id is set to null.
        return null;
    }

    /**
     * Validate message.
     *
     * @param msgContext
     *            the message context
     * @param message
     *            the message
     * @param envelope
     *            the envelope
     * @param as4Message
     *            the as4 message
     * @throws Exception
     *             the exception
     */
    private void validateMessage(MessageContext msgContext, Message message, SOAPEnvelope envelope,
            AS4Message as4Message) throws Exception {
        // Checks run in a fixed order, and the first failing validator's exception ends
        // validation. The SOAP header is checked first, then the fragment header, the schema and
        // the message info. After that come the user-message checks, or the supported-signal check
        // for signals.
        SOAPHeader header = envelope.getHeader();

        AS4MessageValidator.validateSOAPHeader(message, envelope, header);
        boolean isFragment = AS4Util.isFragment(message);
        if (isFragment) {
            AS4MessageValidator.validateMessageFragmentHeader(message, header);
        }
        String skipSchemaValidation = message.getMetadata("SkipSchemaValidation");
        // Schema validation runs only when SkipSchemaValidation is present and does not parse as
        // true (case-insensitive); if the metadata is absent, the schema is not validated.
        if (skipSchemaValidation != null && !Boolean.parseBoolean(skipSchemaValidation)) {
            AS4MessageValidator.validateSchema(message, header);
        }

        // Fragments skip message-info and user-message checks; the reassembled message is checked
        // when it comes through as a user message.
        if (!isFragment) {
            AS4MessageValidator.validateMessageInfo(message, as4Message);
        }

        if (as4Message.isUserMessage()) {
            if (!isFragment) {
                UserMessage userMessage = (UserMessage) as4Message;
                // The MPC is checked against the pull request only when this user message answers
                // one.
                if (AS4Util.isPullRequest(message.getRefToMessage())) {
                    AS4MessageValidator.validateMpc(message, (UserMessage) as4Message, message.getRefToMessage());
                }
                AS4MessageValidator.validatePartyIds(message, userMessage);
                AS4MessageValidator.validateCollaborationInfo(message, userMessage);
                AS4MessageValidator.validateMessageProperties(message, userMessage);
                AS4MessageValidator.validatePayloadInfo(msgContext, message, userMessage);
            }
        } else {
            AS4MessageValidator.validateSupportedSignalMessages(message, (SignalMessage) as4Message);
        }
    }

    /**
     * Handle message.
     *
     * @param msgContext
     *            the msg context
     * @param message
     *            the message
     * @param as4Message
     *            the as4 message
     * @throws Exception
     *             the exception
     */
    private void handleMessage(MessageContext msgContext, Message message, AS4Message as4Message) throws Exception {


        // The fragment test reads message metadata rather than the AS4 type, so the cast relies on
        // that metadata matching an as4Message that is a MessageFragment.
        if (AS4Util.isFragment(message)) {
            handleMessageFragment(message, (MessageFragment) as4Message);

        } else if (as4Message.isUserMessage()) {

            handleUserMessage(msgContext, message, (UserMessage) as4Message);

        } else {
            handleSignalMessage(message, (SignalMessage) as4Message);
        }
    }

    /**
     * Handle message fragment.
     *
     * @param message
     *            the message
     * @param messageFragment
     *            the message fragment
     * @throws AS4Exception
     *             the AS4 exception
     * @throws CollaborationManagerException
     *             the collaboration manager exception
     * @throws IllegalStateTransitionException
     *             the illegal state transition exception
     */
    private void handleMessageFragment(Message message, MessageFragment messageFragment)
            throws AS4Exception, CollaborationManagerException, IllegalStateTransitionException {
        // The fragment is parsed before any party data is copied, so a parse failure leaves the
        // message's parties untouched.
        messageFragment.parse();
        if (AS4Util.isPullRequest(message.getRefToMessage())) {
            // A fragment answering a pull request travels in the reverse direction, so the pull
            // request's sender becomes this fragment's receiver and its receiver becomes the
            // sender.
            Message pullRequestMessage = message.getRefToMessage();
            // Swap sender and receiver party IDs.
            message.setReceiverPartyId(pullRequestMessage.getSenderPartyId());
            message.setSenderPartyId(pullRequestMessage.getReceiverPartyId());
            message.setReceiverRoutingId(pullRequestMessage.getSenderRoutingId());
            message.setSenderRoutingId(pullRequestMessage.getReceiverRoutingId());
            // The joining interval configured on the pull request is carried over to the fragment.
            message.setMetadata("FragmentJoiningInterval", pullRequestMessage.getMetadata("FragmentJoiningInterval"));
            // Update pull request delivered status to Payload Delivered.
            Message.setDeliveredState(pullRequestMessage.getIdentity(), pullRequestMessage.getCoreId(),
                    EventType.Messaging_Message_PayloadDelivered, message, true, true);

        }
    }

    /**
     * Handle user message.
     *
     * @param msgContext
     *            the msg context
     * @param message
     *            the message
     * @param userMessage
     *            the user message
     * @throws AS4Exception
     *             the AS4 exception
     * @throws CollaborationManagerException
     *             the collaboration manager exception
     * @throws PartyManagerException
     *             the party manager exception
     * @throws IllegalStateTransitionException
     *             the illegal state transition exception
     */
    private void handleUserMessage(MessageContext msgContext, Message message, UserMessage userMessage)
            throws AS4Exception, CollaborationManagerException, PartyManagerException,
            IllegalStateTransitionException {
        // The referenced-message tagging and the collaboration, property and part-info metadata
        // are all parsed before the assembled-message check, so those values are stored even if
        // that check fails.
        setMessageMetadata(message);
        userMessage.parseCollaborationMetadata(message);
        userMessage.parseMessagePropertiesMetadata(message);
        userMessage.parsePartInfoMetadata(msgContext, message);
        message.setMetadata("ebXML.MessagePartitionChannel", userMessage.getMpc());

        // IsAssembledMessage counts as true only for the text "true" (case-insensitive); absent
        // metadata means false.
        Boolean isAssembledMessage = Boolean.parseBoolean(message
                .getMetadata("IsAssembledMessage"));

        if (isAssembledMessage) {
            try {
                String sourceType = msgContext.getAttachmentMap().getAttachmentSpecType();
                ContentType soapPartContentType = new ContentType(msgContext.getAttachmentMap()
						.getSOAPPartContentType());

                // make sure source type is same as fragment type.
                if (!soapPartContentType.getBaseType().equals(sourceType)) {
                    throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
                            "Mime packaging for source and fragment message is different.");
                }

            } catch (ParseException pe) {
                throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
                        "Error in re-assembling source message. " + pe.getMessage());
            }

            // The reassembled header must match the UserMessage copy kept on the fragments; a
            // mismatch raises HEADER_MISMATCH.
            compareFragmentUserMessageCopy(message, userMessage);
        }

        // Only non-assembled messages mark the pull request delivered here; handleMessageFragment
        // does the same for fragments that answer a pull request.
        if (!isAssembledMessage && AS4Util.isPullRequest(message.getRefToMessage())) {
            Message pullRequestMessage = message.getRefToMessage();

            // Update pull request delivered status to Payload
            // Delivered.
            Message.setDeliveredState(pullRequestMessage.getIdentity(), pullRequestMessage.getCoreId(),
                    EventType.Messaging_Message_PayloadDelivered, message, true, true);
        }
    }

    /**
     * Handle signal message.
     *
     * @param message
     *            the message
     * @param signalMessage
     *            the signal message
     * @throws AS4Exception
     *             the AS4 exception
     * @throws PartyManagerException
     *             the party manager exception
     * @throws CollaborationManagerException
     *             the collaboration manager exception
     * @throws IllegalStateTransitionException
     *             the illegal state transition exception
     */
    private void handleSignalMessage(Message message, SignalMessage signalMessage) throws AS4Exception,
            PartyManagerException, CollaborationManagerException, IllegalStateTransitionException {
        // A signal may carry several parts; each present part is handled in turn, with errors
        // first, then the receipt, then the pull request.
        setMessageMetadata(message);
        if (signalMessage.hasErrors()) {
            signalMessage.handleErrorMessage();
        }
        if (signalMessage.hasReceipt()) {
            signalMessage.handleReceiptMessage();
        }
        if (signalMessage.hasPullRequest()) {
            signalMessage.handlePullRequest();
        }
    }

    /**
     * Sets the message metadata.
     *
     * @param receivedMessage
     *            the received message
     * @throws AS4Exception
     *             the AS4 exception
     */
    private void setMessageMetadata(Message receivedMessage) throws AS4Exception {
        Message originalMessage = receivedMessage.getRefToMessage();
        // Any referenced message that is not a pull request counts, whatever the signal or message
        // type; a message with no reference is left untagged.
        boolean isReceipt = (originalMessage != null && !AS4Util.isPullRequest(originalMessage)) ? true
                : false;

        if (isReceipt) {
            receivedMessage.setRefToMessage(originalMessage);
            receivedMessage.setMetadata("DocumentType", "Receipt");
        }
    }

    /**
     * Compare fragment user message copy.
     *
     * @param message
     *            the message
     * @param userMessage
     *            the user message
     * @throws AS4Exception
     *             the AS4 exception
     */
    private void compareFragmentUserMessageCopy(Message message, UserMessage userMessage) throws AS4Exception {
        // The group token is taken before the try block and returned in finally, so concurrent
        // work that takes the same group token waits until the comparison is done.
        String groupId = message.getMetadata("GroupId");
        TokenManager.getInstance().getToken(groupId);
        try {
            AS4InboundGroup inboundGroup = AS4FragmentGroupManager.getInboundGroup(groupId);
            List<SequenceMessage> sequenceMessages = AS4FragmentGroupManager.getSequenceMessages(inboundGroup,
                    null);

            String fragmentUserMessage = null;
            // Every sequence message is scanned, and the last non-blank UserMessage copy wins; for
            // example, with copies on fragments 1 and 3, the copy from fragment 3 is used.
            for (SequenceMessage sequenceMessage : sequenceMessages) {
                String fragmentUserMessageCopy = sequenceMessage.getMessage().getMetadata(
                        "UserMessage");
                if (!StringUtil.isNullEmptyOrBlank(fragmentUserMessageCopy)) {
                    fragmentUserMessage = fragmentUserMessageCopy;
                }
            }

            // No copy on any fragment is treated as a header mismatch rather than skipped.
            if (StringUtil.isNullEmptyOrBlank(fragmentUserMessage)) {
                throw new AS4Exception(message, ErrorType.HEADER_MISMATCH, ErrorType.HEADER_MISMATCH
                        .getDescription());
            }

            try {
                // The stored copy is XML text; it is parsed into an OM element and wrapped as a
                // UserMessage so the two can be compared.
                UserMessage fragmentUserMsg = new UserMessage(new AS4SOAPHeader(null, message),
                        AXIOMUtil.stringToOM(fragmentUserMessage));
                userMessage.compare(fragmentUserMsg, true);
            } catch (XMLComparisonException | XMLStreamException e) {
                // Both an XML parse error and a comparison difference are reported as
                // HEADER_MISMATCH, carrying the cause's text.
                throw new AS4Exception(message, ErrorType.HEADER_MISMATCH, e.getMessage());
            }
        } finally {
            TokenManager.getInstance().returnToken(groupId);
        }
    }

    @Override
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {

        Message receivedMessage = (Message) msgContext.getProperty("ci.message");
        try {
            // An error recorded by an earlier stage is raised as a Sender fault. AxisFault is an
            // Exception, so this fault is caught by the general catch below and thrown again as a
            // new AxisFault.
            if (AS4Util.hasAS4Error(receivedMessage)) {
                String errorCode = receivedMessage.getMetadata("ebXML.Error.Code");
                String errorDescription = receivedMessage.getMetadata("ebXML.Error.Description");
                ErrorType errorType = ErrorType.getErrorType(errorCode);

                throw new AxisFault(AS4Util.formatErrorMsg(errorType, errorDescription),
                        "soapenv:Sender");
            }
            AS4Message as4Message = (AS4Message) msgContext.getProperty("as4.message");
            SOAPEnvelope envelope = msgContext.getEnvelope();
            SOAPHeader header = envelope.getHeader();

            // username token
            AS4Util.processUsernameToken(msgContext, receivedMessage);

            // Blocks are marked processed before validation, so a failed check still leaves them
            // marked.
            clearMustUnderstand(header);

            // Fragments carry no routing resolution here; handleMessageFragment copies parties
            // from the pull request instead.
            if (!(as4Message instanceof MessageFragment)) {
                setSenderReceiverInfo(receivedMessage, as4Message);
            }
            // Routing resolution runs before validation, so an unknown sender fails first with a
            // Sender fault and never reaches the validators.
            validateMessage(msgContext, receivedMessage, envelope, as4Message);
            handleMessage(msgContext, receivedMessage, as4Message);

        } catch (AS4Exception e) {
            ErrorType errorType = e.getErrorType();
            String description = e.getDescription();
            // The description is stored on the message before the outcome is decided, so each
            // branch below has it available.
            receivedMessage.setMetadata("ebXML.Error.Description", description);

            String messageId = receivedMessage.getMetadata("MessageId");

            // Any AS4 error on a receipt is reported as INVALID_RECEIPT; the code metadata changes
            // but the original description stays.
            if (AS4Util.isReceipt(receivedMessage)
                    && !errorType.getErrorCode().equals(ErrorType.INVALID_RECEIPT.getErrorCode())) {
                errorType = ErrorType.INVALID_RECEIPT;
                receivedMessage.setMetadata("ebXML.Error.Code", errorType.getErrorCode());
            }

            // An error signal that itself fails processing is rejected and the chain continues, so
            // no fault is returned to its sender.
            if (AS4Util.isErrorSignal(receivedMessage)) {
                // Reject the error signal message here.
                String errMsg = AS4Util.formatErrorMsg(ErrorType.getErrorType(receivedMessage
                        .getMetadata("ebXML.Error.Code")), receivedMessage
                        .getMetadata("ebXML.Error.Description"));
                receivedMessage.reject(errMsg);

                return InvocationResponse.CONTINUE;
            }

            // Without a sender party or a message id, the error is returned as a Sender fault;
            // this fault is thrown from a catch clause, so the general catch below does not see
            // it.
            if (receivedMessage.getSenderParty() == null || StringUtil.isNullEmptyOrBlank(messageId)) {
                throw new AxisFault(AS4Util.formatErrorMsg(errorType, description), "soapenv:Sender");
            } else if (AS4Util.isAS4AsyncResponse(receivedMessage)
                    && (AS4Util.isInvalidReceipt(receivedMessage) || AS4Util
                            .isPullRequest(receivedMessage))) {

                return InvocationResponse.CONTINUE;
            }
        } catch (Exception e) {
            if (AS4Util.isPullRequest(receivedMessage.getRefToMessage())) {
                receivedMessage.setMetadata("ebXML.Error.Code", ErrorType.OTHER.getErrorCode());
                receivedMessage.setMetadata("ebXML.Error.Description", e.getMessage());
            }
            throw new AxisFault(e.getMessage(), "soapenv:Sender");
        }

        // AS4Exceptions not handled above also end here, so processing continues with the error
        // metadata set. Async responses suspend the Axis2 flow instead of continuing it.
        return AS4Util.isAS4AsyncResponse(receivedMessage) ? InvocationResponse.SUSPEND
                : InvocationResponse.CONTINUE;
    }




}
