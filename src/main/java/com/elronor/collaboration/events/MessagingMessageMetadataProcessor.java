/*
 * Presents messaging event metadata in text and XML form by exposing it as an ordered map of named
 * properties. getProperties adds each non-null value from the inherited getters in a fixed order,
 * followed by any custom attributes. The multi-line text form is always empty. The rejection
 * reason is read through the protected getRejectionDescription, which a subclass can override to
 * change what appears under RejectedReason.
 */
package com.elronor.collaboration.events;

import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.metadata.XMLMetadataProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessagingMessageMetadataProcessor extends MessagingMetadataProcessor implements
        TextMetadataProcessor, XMLMetadataProcessor {

    public MessagingMessageMetadataProcessor(MetadataEventContent metadata) {
        super(metadata);
    }

    protected String getRejectionDescription() {
        return getRejectedReason();
    }

    @Override
    public String getMultiLineText() {
        // Uses the platform line separator, although the overload it calls returns an empty string
        // for any separator.
        return getMultiLineText(System.getProperty("line.separator"));
    }

    @Override
    public String getMultiLineText(String lineSeparator) {
        return "";
    }

    @Override
    public LinkedHashMap<String, String> getProperties() {
        // LinkedHashMap keeps insertion order, so the properties come out in the order in which
        // they are added below.
        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
        addIfNotNull(props, "CoreId", getCoreId());
        addIfNotNull(props, "MessageId", getMessageId());
        addIfNotNull(props, "RefToCoreId", getRefToCoreId());
        addIfNotNull(props, "IntegrationId", getIntegrationId());
        addIfNotNull(props, "OriginalMessageId", getOriginalMessageId());
        addIfNotNull(props, "SenderPartyName", getSenderPartyName());
        addIfNotNull(props, "ReceiverPartyName", getReceiverPartyName());
        addIfNotNull(props, "SenderRoutingId", getSenderRoutingId());
        addIfNotNull(props, "ReceiverRoutingId", getReceiverRoutingId());
        addIfNotNull(props, "Direction", getDirection());
        // FinalState is considered only when a message state is present, even if its own value is
        // non-null.
        if (getMessageState() != null) {
            addIfNotNull(props, "MessageState", getMessageState());
            addIfNotNull(props, "FinalState", getIsFinalState());
        }
        addIfNotNull(props, "MessageSize", getMessageSize());
        addIfNotNull(props, "BackupFilename", getBackupFilename());
        addIfNotNull(props, "PeerAddress", getPeerAddress());
        addIfNotNull(props, "ConsumptionFilename", getConsumptionFilename());
        addIfNotNull(props, "ProductionFilename", getProductionFilename());
        addIfNotNull(props, "Compression", getCompressionType());
        addIfNotNull(props, "Encryption", getEncryptionType());
        addIfNotNull(props, "SignatureDigest", getSignatureType());
        addIfNotNull(props, "MimeType", getMessageMimeType());
        addIfNotNull(props, "Protocol", getBusinessProtocolName());
        addIfNotNull(props, "ProtocolVersion", getBusinessProtocolVersion());
        addIfNotNull(props, "SendAttempt", getSendAttempt());
        addIfNotNull(props, "MaxSendAttempts", getMaxSendAttempts());
        addIfNotNull(props, "ResendInterval", getResendInterval());
        addIfNotNull(props, "ReceiptRequested", getReceiptRequested());
        addIfNotNull(props, "ReceiptMicAlgorithm", getReceiptMicAlgorithm());
        addIfNotNull(props, "Exchange", getExchangePointName());
        addIfNotNull(props, "Transport", getTransport());
        addIfNotNull(props, "DocumentId", getDocumentId());
        // ResponsePositive is considered only when a response core id is present.
        if (getResponseCoreId() != null) {
            addIfNotNull(props, "ResponseCoreId", getResponseCoreId());
            addIfNotNull(props, "ResponsePositive", getIsResponsePositive());
        }
        addIfNotNull(props, "Disposition", getDisposition());
        addIfNotNull(props, "RejectedReason", getRejectionDescription());
        addIfNotNull(props, "EbxmlService", getEbxmlService());
        addIfNotNull(props, "EbxmlAction", getEbxmlAction());
        addIfNotNull(props, "EbxmlCpaId", getEbxmlCpaId());
        addIfNotNull(props, "EbxmlConversationId", getEbxmlConversationId());
        addIfNotNull(props, "EbxmlMessageId", getEbxmlMessageId());
        addIfNotNull(props, "EbxmlRefToMessageId", getEbxmlRefToMessageId());
        addIfNotNull(props, "CycleId", getCycleId());
        addIfNotNull(props, "CycleIdTo", getCycleIdTo());
        // Custom attributes are added last, each under its own key, and are skipped entirely when
        // the map is null.
        Map<String, String> customAttributes = getCustomAttributes();
        if (customAttributes != null) {
            for (Map.Entry<String, String> customAttribute : customAttributes.entrySet()) {
                addIfNotNull(props,customAttribute.getKey(), customAttribute.getValue());
            }
        }
        return props;
    }
}
