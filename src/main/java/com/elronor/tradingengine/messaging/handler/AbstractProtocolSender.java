/*
 * Holds the outgoing Message for a protocol sender and decides whether sending must move to the
 * cluster node that holds the message's synchronous connection. Subclasses call send first, then
 * shouldDelegateToWaitingNode, and only when that returns true call delegateToWaitingNode, which
 * reuses the DelegateToWaitingNode created by the check. On any failure in either step the message
 * and its child payloads are rejected with an unexpected processing error and a
 * ProtocolSenderException is thrown.
 */
package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.webservices.protocols.ProtocolSenderException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for ProtocolSender. Abstracts out delegation to owning Cluster Node.
 *
 * @see ProtocolSender
 */
public abstract class AbstractProtocolSender {

    private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.AbstractProtocolSender");

    /** Message being sent */
    private Message messageToSend;
    /**
     * Set only by shouldDelegateToWaitingNode when a connection ID is present;
     * delegateToWaitingNode depends on it.
     */
    private DelegateToWaitingNode delegate;

    protected AbstractProtocolSender() {
        super();
    }

    /**
     * Stores the message to be sent.
     *
     * @param message message to send
     *
     * @throws MessageDelegatedException Message is delegated to owning Node and should not be processed any further.
     */
    public void send(Message message) throws MessageDelegatedException {
        if (message == null) {
            throw new IllegalArgumentException("mesage cannot be null");
        }
        // Later calls replace the stored message; the checks below act on the most recent one.
        messageToSend = message;
    }

    protected boolean shouldDelegateToWaitingNode() throws ProtocolSenderException {
        String connectionId = messageToSend.getMetadata("ConnectionId");

        // Non-synchronous communications have a null ConnectionId
        if (StringUtil.isNullEmptyOrBlank(connectionId)) {
            // A blank connection ID means there is no waiting connection, so the sender processes
            // locally and no delegate is created.
            return false;
        }

        try {
            delegate = new DelegateToWaitingNode(messageToSend);
            return delegate.shouldDelegate();
        }
        catch (Exception e) {
            logger.error("Error determining if Message should be delegated. CoreId: " + messageToSend.getCoreId(), e);
            ExtendedEventContent content = new ExtendedEventContent("RejectedReason", e.getMessage());
            messageToSend.reject(EventType.Messaging_Message_UnexpectedProcessingError, content);
            // Children are rejected too so no payload is left pending once the parent fails; the
            // original cause travels in the thrown exception.
            setPayloadsToRejected(getPayloadMessages(), EventType.Messaging_Message_UnexpectedProcessingError, content);
            throw new ProtocolSenderException("Error determining if Message should be delegated. CoreId: " + messageToSend.getCoreId(), e);
        }
    }

    protected void delegateToWaitingNode() throws ProtocolSenderException {
        try {
            // If shouldDelegateToWaitingNode was not called first, delegate is null and the
            // resulting exception takes the rejection path below.
            delegate.delegate();
        }
        catch (Exception e) {
            logger.error("Error delegating Message to synchronous connection owning Node. CoreId: " + messageToSend.getCoreId(), e);
            ExtendedEventContent content = new ExtendedEventContent("RejectedReason", e.getMessage());
            messageToSend.reject(EventType.Messaging_Message_UnexpectedProcessingError, content);
            setPayloadsToRejected(getPayloadMessages(), EventType.Messaging_Message_UnexpectedProcessingError, content);
            throw new ProtocolSenderException("Error delegating Message to synchronous connection owning Node", e);
        }
    }

    protected void setPayloadsToRejected(Collection payloads, EventType type, ExtendedEventContent content) {
        Iterator it = payloads.iterator();

        while (it.hasNext()) {
            Message payload = (Message) it.next();

            // Payloads already rejected or rewound keep their state, so repeated calls do not
            // reject any payload a second time.
            if (!payload.isRejected() && !payload.isRewound()) {
                payload.reject(type, content);
            }
        }
    }

    protected List<Message> getPayloadMessages() {
        List<Message> children = Collections.emptyList();
        // Only messages with a "Parent" state have payloads; otherwise the shared empty list is
        // returned, which must not be modified.
        ParentMessageState parentMessageState = (ParentMessageState) messageToSend.getState("Parent");

        if (parentMessageState != null) {
            children = parentMessageState.getChildren();
        }
        return children;
    }

}
