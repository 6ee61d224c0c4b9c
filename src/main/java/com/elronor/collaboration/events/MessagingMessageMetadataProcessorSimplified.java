/*
 * Reports a short, fixed-order set of MessageSnapshot fields: identifiers, parties, direction,
 * protocol, exchange, transport and document id. The inherited getText walks the map from
 * getProperties, so the order of the calls here is the order of the text. The base constructor
 * rejects any content that is not a MessageSnapshot.
 */
package com.elronor.collaboration.events;

import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.events2.metadata.TextMetadataProcessor;

import java.util.LinkedHashMap;

/**
 * Message metadata processor that reports a reduced set of message fields.
 */
public class MessagingMessageMetadataProcessorSimplified extends MessagingMetadataProcessor
    implements TextMetadataProcessor {

    /**
     * Creates a new metadata processor for MessageSnapshot content.
     */
    public MessagingMessageMetadataProcessorSimplified(MetadataEventContent metadata) {
        super(metadata);
    }

    public LinkedHashMap getProperties() {
        // LinkedHashMap keeps insertion order, which getText relies on to emit the fields in the
        // order listed below.
        LinkedHashMap props = new LinkedHashMap();

        addIfNotNull(props, "CoreId",                  getCoreId());
        addIfNotNull(props, "IntegrationId",           getIntegrationId());
        addIfNotNull(props, "SenderPartyName",         getSenderPartyName());
        addIfNotNull(props, "ReceiverPartyName",       getReceiverPartyName());
        addIfNotNull(props, "Direction",               getDirection());
        addIfNotNull(props, "Protocol",                getBusinessProtocolName());
        addIfNotNull(props, "Exchange",                getExchangePointName());
        addIfNotNull(props, "Transport",               getTransport());
        addIfNotNull(props, "DocumentId",              getDocumentId());

        return props;
    }

    public String getMultiLineText() {
        // Uses the platform separator taken from the line.separator system property.
        return getMultiLineText(System.getProperty("line.separator"));
    }

    public String getMultiLineText(String lineSeparator) {
        StringBuffer sb = new StringBuffer();
        return sb.toString();
    }
}
