/*
 * Gathers the messaging events that share a core id into one summary per message and writes it as
 * a single log line once the message is finished. logEvent takes the messaging metadata from each
 * event, finds or creates the MessageInfo for its core id in the messages map, and merges in the
 * metadata. It also records direction, request or response, compression, encryption and signing
 * from the event type. When a response is unpackaged, or a message or response is sent,
 * primLogEvent writes a timestamped summary and the entry is removed from the map. Events without
 * messaging metadata or without a core id are ignored.
 */
package com.elronor.collaboration.events;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.MetadataProcessor;
import com.elronor.events2.router.LogFileRouter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageSummaryLogFileRouter extends LogFileRouter {

    /**
     * Pending summaries keyed by core id. An entry exists from the first event with that id until
     * a completion event removes it.
     */
    private Map<String, MessageInfo> messages = new HashMap<String, MessageInfo>();

    /**
     * Accumulates what is known about one message across its events. Fields filled by update are
     * overwritten only by non-null values, so later events cannot erase earlier data.
     */
    private static class MessageInfo {

        String coreId;
        String messageId;
        String mic;
        String disposition;
        String micCheckFailed;
        String originalMessageId;
        String receivedContentMic;
        /**
         * direction and messageType start empty rather than null because getSummary appends them
         * unconditionally at the start of the line.
         */
        String direction = "";
        String messageType = "";
        String senderPartyName;
        String receiverPartyName;
        String businessProtocol;
        String transport;
        String ediControlId;
        String mimeType;
        String messageSize;
        String encryptionType;
        String signatureType;
        boolean isCompressed;
        boolean isEncrypted;
        boolean isSigned;
        boolean isSent;


        MessageInfo(String coreId) {
            this.coreId = coreId;
        }

        /**
         * Copies each non-null metadata value into its matching field, and a null leaves the
         * earlier value in place. Transport goes through setTransport so that the sent or received
         * rule applies.
         */
        void update(MessagingMetadataProcessor mmp) {
            if (mmp.getMessageId() != null) {
                messageId = mmp.getMessageId();
            }
            if (mmp.getMic() != null) {
                mic = mmp.getMic();
            }
            if (mmp.getDisposition() != null) {
                disposition = mmp.getDisposition();
            }
            if (mmp.getMicCheckFailed() != null) {
                micCheckFailed = mmp.getMicCheckFailed();
            }
            String tmpOriginalMessageId = mmp.getOriginalMessageId();
            if (tmpOriginalMessageId != null) {
                originalMessageId = tmpOriginalMessageId;
            }          
            if (mmp.getReceivedContentMic() != null) {
                receivedContentMic = mmp.getReceivedContentMic();
            }          
            if (mmp.getSenderPartyName() != null) {
                senderPartyName = mmp.getSenderPartyName();
            }
            if (mmp.getReceiverPartyName() != null) {
                receiverPartyName = mmp.getReceiverPartyName();
            }
            if (mmp.getBusinessProtocolName() != null) {
                businessProtocol = mmp.getBusinessProtocolName();
            }
            if (mmp.getTransport() != null) {
                setTransport(mmp.getTransport());
            }
            if (mmp.getDocumentId() != null) {
                ediControlId = mmp.getDocumentId();
            }
            if (mmp.getMessageMimeType() != null) {
                mimeType = mmp.getMessageMimeType();
            }
            if (mmp.getMessageSize() != null) {
                messageSize = mmp.getMessageSize();
            }
            if (mmp.getEncryptionType() != null) {
                encryptionType = mmp.getEncryptionType();
            }
            if (mmp.getSignatureType() != null) {
                signatureType = mmp.getSignatureType();
            }
        }

        /**
         * Besides setting the direction text, marks the message as sent, which lets later
         * transport values replace the stored one.
         */
        void setSent() {
            isSent = true;
            direction = " Sent";
        }

        void setReceived() {
            direction = " Rcvd";
        }

        void setRequest() {
            messageType = " Request ";
        }

        void setResponse() {
            messageType = " Response";
        }

        void setCompressed() {
            isCompressed = true;
        }

        void setSigned() {
            isSigned = true;
        }

        void setEncrypted() {
            isEncrypted = true;
        }

        /**
         * For a message already marked sent, every non-null transport replaces the previous one;
         * otherwise only the first transport seen is kept. Example: a received message that sees
         * HTTP and then SMTP keeps HTTP, while one marked sent before both ends with SMTP.
         */
        void setTransport(String transport) {
            if (isSent) {
                this.transport = transport;
            } else {
                if (this.transport == null) {
                    this.transport = transport;
                }
            }
        }

        /**
         * Builds the line text: direction and message type first, then name(value) pairs for each
         * non-null field in a fixed order, then flag words. Signature and encryption types appear
         * only when their flags are set. Example: a sent request with core id 7 and size 100 gives
         * " Sent Request  CoreId(7) Size(100)", with two spaces because the request text ends in
         * one.
         */
        String getSummary() {
            StringBuffer sb = new StringBuffer();
            sb.append(direction).append(messageType);
            appendIfNotNull(sb, "CoreId", coreId);
            appendIfNotNull(sb, "From", senderPartyName);
            appendIfNotNull(sb, "To", receiverPartyName);
            appendIfNotNull(sb, "Protocol", businessProtocol);
            appendIfNotNull(sb, "Transport", transport);
            appendIfNotNull(sb, "EdiControlId", ediControlId);
            appendIfNotNull(sb, "MimeType", mimeType);
            appendIfNotNull(sb, "Size", messageSize);
            appendIfNotNull(sb, "MessageId", messageId);
            appendIfNotNull(sb, "Mic", mic);
            appendIfNotNull(sb, "OriginalMessageId", originalMessageId);
            appendIfNotNull(sb, "Disposition", disposition);
            appendIfNotNull(sb, "ReceivedContentMic", receivedContentMic);
            appendIfTrue(sb, "MicCheckFailed", micCheckFailed);
            if (isCompressed) {
                sb.append(" Compressed");
            }
            if (isSigned) {
                sb.append(" Signed");
                appendIfNotNull(sb, "SignatureType", signatureType);
            }
            if (isEncrypted) {
                sb.append(" Encrypted");
                appendIfNotNull(sb, "EncryptionType", encryptionType);
            }
            return sb.toString();
        }

        protected void append(StringBuffer sb, String value) {
            sb.append(' ').append(value);
        }

        protected void append(StringBuffer sb, String name, String value) {
            sb.append(' ').append(name).append('(').append(value).append(')');
        }

        protected void appendIfNotNull(StringBuffer sb, String value) {
            if (value != null) {
                append(sb, value);
            }
        }

        protected void appendIfNotNull(StringBuffer sb, String name, String value) {
            if (value != null) {
                append(sb, name, value);
            }
        }

        /**
         * Appends only the name when the value parses as true, ignoring case; null or any other
         * text appends nothing.
         */
        protected void appendIfTrue(StringBuffer sb, String name, String value) {
            if (Boolean.valueOf(value)) {
                append(sb, name);
            }
        }
    }

    @Override
    protected void logEvent(Event event) {
        MessagingMetadataProcessor mmp = getMessagingMetadataProcessor(event);
        if (mmp == null) {
            return;
        }
        // A RAW protocol message skips the metadata merge and the direction and message type, but
        // it still gets compression, encryption and signing flags and can still trigger the
        // summary line.
        boolean isRaw = "RAW".equalsIgnoreCase(mmp.getBusinessProtocolName());

        String coreId = mmp.getCoreId();
        if (coreId == null) {
            // coreId is needed to track the message
            return;
        }

        // Creates and stores an entry on the first event seen for this core id.
        MessageInfo mi = getEventMessage(coreId);

        // update the messageInfo from new information (unless it is raw)
        if (!isRaw) {
            mi.update(mmp);
        }

        // capture session type and direction
        EventType et = event.getEventType();
        if (!isRaw) {
            // capture direction (not needed for raw messages)
            if (et.isOneOf(EventType.Messaging_Message_MessagePackaged)) {
                mi.setSent();
            }
            if (et.isOneOf(EventType.Messaging_Message_MessageUnpackaged)) {
                mi.setReceived();
            }
            // capture session type (not needed for raw messages)
            if (et.equals(EventType.Messaging_Message_MessagePackaged_Request)
                    || et.equals(EventType.Messaging_Message_MessageUnpackaged_Request)) {
                mi.setRequest();
            }
            if (et.equals(EventType.Messaging_Message_MessagePackaged_Response)
                    || et.equals(EventType.Messaging_Message_MessageUnpackaged_Response)) {
                mi.setResponse();
            }
        }

        // capture compression
        if (et.equals(EventType.Messaging_Packaging_CompressionCompleted)
                || et.equals(EventType.Messaging_Packaging_DecompressionCompleted)) {
            mi.setCompressed();
        }

        // capture encryption
        if (et.equals(EventType.Messaging_Packaging_EncryptionCompleted)
                || et.equals(EventType.Messaging_Packaging_DecryptionCompleted)) {
            mi.setEncrypted();
        }

        // capture signing
        if (et.equals(EventType.Messaging_Packaging_SignatureVerificationCompleted)
                || et.equals(EventType.Messaging_Packaging_SignatureCompleted)) {
            mi.setSigned();
        }

        // log the event summary when message received complete (by unpacker)
        if (et.isOneOf(EventType.Messaging_Message_MessageUnpackaged_Response)) {
            primLogEvent(mi);
            messages.remove(coreId);
        }

        // log the event summary when message is sent complete
        if (et.equals(EventType.Messaging_Message_MessageSent)
                || et.equals(EventType.Messaging_Message_ResponseSent)) {
            primLogEvent(mi);
            messages.remove(coreId);
        }
    }

    /**
     * Prefixes the summary with the current time in the inherited date format. Because logEvent
     * guarantees a non-null core id, the summary always contains at least one leading space before
     * its first item, which separates it from the timestamp.
     */
    protected void primLogEvent(MessageInfo mi) {
        StringBuilder sb = new StringBuilder();
        sb.append(getDateFormat().format(new Date()));
        sb.append(mi.getSummary());
        writeLine(sb.toString());
    }

    /**
     * Returns null when the event's metadata is not messaging metadata, and logEvent then skips
     * the event.
     */
    protected MessagingMetadataProcessor getMessagingMetadataProcessor(Event event) {
        MetadataProcessor mp = getMetadataProcessor(event);
        return mp instanceof MessagingMetadataProcessor ? (MessagingMetadataProcessor) mp : null;
    }

    /**
     * The key passed in is the core id from logEvent, not the message's messageId field.
     */
    protected MessageInfo getEventMessage(String messageId) {
        MessageInfo mi = messages.get(messageId);
        if (mi == null) {
            mi = new MessageInfo(messageId);
            messages.put(messageId, mi);
        }
        return mi;
    }
}
