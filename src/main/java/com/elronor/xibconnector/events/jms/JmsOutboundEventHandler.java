/*
 * Turns messaging events into JMS text messages for the connector library and hands them to an
 * event client. shouldIgnoreEvent decides which events to skip by consumption, direction, receipt
 * reference and MIME type. send maps an event type to a XIB name through getXibEventType and drops
 * the event when that gives null. Otherwise it fills message properties from the message snapshot,
 * logs them and sends. The handler keeps no per-call state, so its single shared instance serves
 * every JmsXibEventRouter.
 */
package com.elronor.xibconnector.events.jms;

import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.xibconnector.events.AbstractOutboundEventHandler;
import com.elronor.xibconnector.events.EventClient;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Creates the XIB event JMS messages, and sends them to the JMS queue.
 */
public class JmsOutboundEventHandler extends AbstractOutboundEventHandler<TextMessage> {
    private static final Logger logger = Logger.getLogger(JmsOutboundEventHandler.class);
    private static final JmsOutboundEventHandler instance = new JmsOutboundEventHandler();

    public static JmsOutboundEventHandler getInstance() {
        return instance;
    }

    private JmsOutboundEventHandler() {
    }

    @Override
    public void send(Event event, EventClient<TextMessage> client, MessageSnapshot messageSnapshot) throws UnableToProduceException {
        EventType eventType = event.getEventType();
        try {
            String connectorEventType = getXibEventType(eventType, messageSnapshot);
            // A null name means the event type has no XIB counterpart, so nothing is created or
            // sent and no exception is raised.
            if (connectorEventType == null) return;                 // ignore
            TextMessage message = client.createMessage(messageSnapshot);
            message.setJMSType("event");
            message.setStringProperty("EventType", connectorEventType);
            // The correlation id falls back in order: external cycle id, then hashed cycle id,
            // then core id. For example, a snapshot with only a hashed cycle id and a core id
            // sends the hashed cycle id.
            message.setStringProperty("TransferCorrelationId",
                    messageSnapshot.getExternalCycleId() != null
                    ? messageSnapshot.getExternalCycleId()
                    : messageSnapshot.getCycleIdHashed() != null
                    ? messageSnapshot.getCycleIdHashed()
                    : messageSnapshot.getCoreId());
            // Each optional property is set only when its snapshot value is non-null, so an absent
            // value leaves no property at all rather than an empty one.
            addIfNotNull(message, "IntegrationId", messageSnapshot.getIntegrationId());
            addIfNotNull(message, "SenderRoutingId", messageSnapshot.getSenderRoutingId());
            addIfNotNull(message, "ReceiverRoutingId", messageSnapshot.getReceiverRoutingId());
            addIfNotNull(message, "BusinessProtocol", messageSnapshot.getBusinessProtocolType());
            addIfNotNull(message, "BusinessProtocolVersion", messageSnapshot.getBusinessProtocolVersion());
            addIfNotNull(message, "PayloadCount", messageSnapshot.getPayloadCount());
            addIfNotNull(message, "RejectedReason", messageSnapshot.getRejectedDescription());

            // The tracked object is written only when sentinel support is on and a target cycle id
            // exists, preferring the external target id over the internal one.
            if (isSentinelEnabled()  &&
                (messageSnapshot.getExternalCycleIdTo() != null || messageSnapshot.getCycleIdTo() != null)) {
                message.setStringProperty("SentinelTrackedObject",
                        messageSnapshot.getExternalCycleIdTo() != null
                        ? messageSnapshot.getExternalCycleIdTo()
                        : messageSnapshot.getCycleIdTo());
            }

            logMessage(message);
            client.send(message);
        } catch (JMSException e) {
            throw new UnableToProduceException(e);
        }
    }


    /**
     * Ignores events of messages without XIB consumption, routed event types of messages that are neither
     * outbound nor internal, received events of non-ack messages, and sent or delivered events of
     * mmd-generic messages.
     */
    @Override
    protected boolean shouldIgnoreEvent(EventType eventType, MessageSnapshot messageSnapshot) {
        // Checks run in order and the first match wins. A null direction counts as neither
        // "Outbound" nor "Internal", so the second check ignores it too. Example: MessageSent for
        // an outbound message with MIME type "xml/mmd-generic" passes the direction check and is
        // then ignored by the last check.
        if(! messageSnapshot.isXibConsumption() ) {
            if (logger.isDebugEnabled()) {
                logger.debug("Ignoring event. No Xib protocol on the consumption for message: " + messageSnapshot.getCoreId() + " and eventType: " + eventType);
            }
            return true;
        } else if (    (    (eventType.isOneOf(EventType.Messaging_Message_MessagePackaged_Request ))
                         || (eventType.isOneOf(EventType.Messaging_Message_MessageSent ))
                         || (eventType.isOneOf(EventType.Messaging_Transport_SendFailure   ))
                         || (eventType.isOneOf(EventType.Messaging_Transport_RetryScheduled ))
                         || (eventType.isOneOf(EventType.Messaging_Message_PayloadDelivered ))
                       )
                    && !"Outbound".equals(messageSnapshot.getDirection())
                    && !"Internal".equals(messageSnapshot.getDirection()))  { 
            logger.debug("Ignoring event for inbound message: " + eventType);
            return true;
        } else if 
            (    (eventType.isOneOf(EventType.Messaging_Message_MessageReceived ))
                 && messageSnapshot.getRefToCoreId() == null) {
            logger.debug("Ignoring event for non ack message: " + eventType);
            return true;
        } 
        else if 
             (    ("xml/mmd-generic".equals(messageSnapshot.getMimeType()))
                  && ((eventType.isOneOf(EventType.Messaging_Message_MessageSent )) 
                      || (eventType.isOneOf(EventType.Messaging_Message_PayloadDelivered))) ) {
             logger.debug("Ignoring event for mmd-generic message: " + eventType);
             return true;
           }
        return false;
    }

    /**
     * Translate the epcore event type to a type for the connector
     * library to consume.
     *
     * @param eventType The EPcore event type.
     *
     * @return The XIB event type, or null if there doesn't need to be
     * a correlating one.
     */
    private static String getXibEventType(EventType eventType, MessageSnapshot messageSnapshot) {
        if (eventType.isOneOf(EventType.Messaging_Transport_ReceiveFailure)) {
            return "InputTransportFailure";
        } else if (eventType.isOneOf(EventType.Messaging_Packaging_DecryptionFailure) ||
                   eventType.isOneOf(EventType.Messaging_Packaging_SignatureVerificationFailure) ||
                   eventType.isOneOf(EventType.Messaging_Packaging_CertificateValidationFailure) ||
                   eventType.isOneOf(EventType.Messaging_Packaging_DecompressionFailure)) {
            return "UnpackagingFailure";
        } else if (eventType.isOneOf(EventType.Messaging_Message_Collaboration)) {
            return "MessagePackagingFailure";
        } else if (eventType.isOneOf(EventType.Messaging_Message_MessagePackaged_Request)) {
            return "MessagePackaged";
        } else if (eventType.isOneOf(EventType.Messaging_Transport_SendFailure)) {
            return "OutputTransportFailure";
        } else if (eventType.isOneOf(EventType.Messaging_Message_MessageSent)) {
            // ReceiptType.NONE gives "MessageSent". Any other receipt value, null included, gives
            // "MessageSentWithAck".
            if (ReceiptType.NONE.equals(messageSnapshot.getReceiptRequested()))
                return "MessageSent";
            else
                return "MessageSentWithAck";
        } else if (eventType.isOneOf(EventType.Messaging_Transport_RetryScheduled)) {
            return "RetryScheduled";
        } else if (eventType.isOneOf(EventType.Messaging_Message_PayloadDelivered)
                && !ReceiptType.NONE.equals(messageSnapshot.getReceiptRequested())) {
            if (messageSnapshot.isResponsePositive())
                return "PositiveAcknowledgmentReceived";
            else
                return "NegativeAcknowledgmentReceived";
        } else if (eventType.isOneOf(EventType.Messaging_Message_MessageRejected)) {
            return "MessageRejected";
        } else {
            return null;
        }
    }

    /**
     * The key is cut to at most 256 characters before use. The boolean reports whether a property
     * was set.
     */
    private static boolean addIfNotNull(Message message, String key, String value) throws JMSException {
        if (value == null) return false;
        message.setStringProperty(key.substring(0, Math.min(256, key.length())), value);
        return true;
    }

    /**
     * Lists each property as a tab-indented "key = value" line ending in CRLF, reading every value
     * with getStringProperty. It then appends the body text when that is non-null.
     */
    private static void logMessage(TextMessage message) throws JMSException {
        StringBuilder stringBuilder = new StringBuilder("Sending XIB event:\r\n");
        Enumeration props = message.getPropertyNames();
        while(props.hasMoreElements()) {
            String key = (String) props.nextElement();
            String val = message.getStringProperty(key);
            stringBuilder.append("\t").append(key).append(" = ").append(val).append("\r\n");
        }
        String text = message.getText();
        if (text != null) {
            stringBuilder.append("\tMessage Text = ").append(text);
        }
        logger.debug(stringBuilder);
    }
}
