/*
 * Turns a metadata document stream into a flat map of routing and web-service values. parse reads
 * the stream into a WSMsgMetadataDocument through createMessageMetadataDocument. When the
 * document's protocol is "webservices" in any letter case, parse rebuilds it through the copy
 * constructor, which extracts the WS fields, and then fills the map with the overload defined
 * here; otherwise the inherited overload fills it. After the null check, any failure becomes
 * UnableToParseException, and the stream is closed whether parsing succeeds or fails.
 */
package com.elronor.webservices.collaboration.metadatadoc.ws;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Metadata;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocParser;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WSMsgMetadataDocParser extends MessageMetadataDocParser {

    private static final Logger logger = Logger.getLogger(WSMsgMetadataDocParser.class.getName());

    /**
     * Identifiers reported by getMetaDataIdentifiers. The WS map built below also holds
     * SenderRoutingIdType, ReceiverRoutingIdType, PayloadCount and Payloads, which this list
     * leaves out.
     */
    private static final String[] SUPPORTED_METADATA = { "BusinessProtocol",
            "BusinessProtocolVersion", "SenderRoutingId",
            "ReceiverRoutingId", "MessageId",
            "AxisHandlerConfigWSDD", "SOAPAction",
            "ws.IsSyncResponse", "ConnectionId",
            "ValidateBodyXML", "rm.sequence.key",
            "rm.sequence.message.number", "rm.sequence.message.last",
            "IntegrationId"};

    @Override
    public Map parse(InputStream content) throws UnableToParseException {
        // The check runs before the try, so a null stream raises IllegalArgumentException directly
        // instead of being wrapped, and the finally block never sees a null stream.
        if (content == null) {
            throw new IllegalArgumentException("content cannot be null");
        }
        try {
            Map<String, Object> metadata = new HashMap<>();
            // parse the XML into a metadata document
            MessageMetadataDocument mmd = createMessageMetadataDocument(content);
            // Build a WSMsgMetadataDocument rather than a 
            // MessageMetadataDocument
            // if the protocol was set to "webservices" in the document
            if (!StringUtil.isNullEmptyOrBlank(mmd.getProtocol())
                    && mmd.getProtocol().equalsIgnoreCase(
                            WSMsgMetadataDocument.WSXML)) {
                // Protocol matching ignores case, so "WebServices" takes this branch, while a
                // null, empty or blank protocol falls to the else. The copy constructor runs
                // parseWSxmlMetadata, so a document without To or From items throws here, and the
                // catch below turns that into UnableToParseException.
                WSMsgMetadataDocument wsxml = new WSMsgMetadataDocument(mmd);
                parseMessageMetadataDocument(wsxml, metadata);
            } else {
                // mmd is declared as MessageMetadataDocument, so this call binds at compile time
                // to the inherited overload for that type, not to the WS overload below, even
                // though the object was created as a WSMsgMetadataDocument.
                parseMessageMetadataDocument(mmd, metadata);
            }
            return metadata;
        } catch (Exception e) {
            // Every failure, including a missing party item or a runtime exception, is logged and
            // rethrown as UnableToParseException with its cause attached.
            String message = "Unable to parse message metadata document due "
                    + "to a parsing error: " + e.getMessage();
            logger.error(message, e);
            throw new UnableToParseException(message, e);
        } finally {
            // This runs after both success and failure. A close failure is ignored, so it cannot
            // replace the returned map or the exception already thrown.
            try { content.close(); } catch (IOException ioe) { /* swallow */ }
        }
    } // end parse()


    @Override
    public String[] getMetaDataIdentifiers() {
        // Returns the static array itself, not a copy.
        return SUPPORTED_METADATA;
    }

    /**
     * Implemented to parse Document and return WSMsgMetadata document
     * 
     * @param content
     *            the document stream
     * @return the parsed document
     * @throws MessageMetadataDocumentException
     */
    @Override
    protected MessageMetadataDocument createMessageMetadataDocument(
            InputStream content) throws MessageMetadataDocumentException {
        // This always builds the WS subtype, so parse works on a WSMsgMetadataDocument whatever
        // protocol the stream declares.
        return new WSMsgMetadataDocument(content);
    }

    /**
     * Parse the WSMsgMetadataDocument object into a metadata map
     * 
     * @param mmd
     *            Message Metadata Doc to parse
     * @param metadata
     *            map to add parsed metadata to
     */
    protected void parseMessageMetadataDocument(WSMsgMetadataDocument mmd,
            Map<String, Object> metadata) {
        // SOAP Action is read directly from the metadata items
        Metadata soapAction = mmd.getMetadataItem("SOAPAction");
        // SOAPAction is the only key added just when its item exists. Every other key below is put
        // even when its value is null, which HashMap accepts.
        if (soapAction != null) {
            metadata.put("SOAPAction", soapAction.getValue());
        }

        metadata.put("BusinessProtocol",
                mmd.getProtocol());
        metadata.put("BusinessProtocolVersion",
                mmd.getProtocolVersion());

        // When called from parse, both parties are non-null here, because this overload is reached
        // only through the copy constructor, whose party parsing throws when To or From is
        // missing.
        metadata.put("SenderRoutingId",
                mmd.getFromParty().getPartyId());
        metadata.put("SenderRoutingIdType",
                mmd.getFromParty().getPartyIdType());
        metadata.put("ReceiverRoutingId",
                mmd.getToParty().getPartyId());
        metadata.put("ReceiverRoutingIdType",
                mmd.getToParty().getPartyIdType());

        metadata.put("MessageId",
                mmd.getMessageId());
        metadata.put("ws.IsSyncResponse",
                mmd.getSyncResponse());
        metadata.put("ConnectionId",
                mmd.getConnectionId());
        metadata.put("AxisHandlerConfigWSDD",
                mmd.getAxisHandlerConfigFile());
        metadata.put("ValidateBodyXML",
                mmd.getValidateBodyXML());   
        // PayloadCount is taken from the same collection that is stored under Payloads; for
        // example, three payloads give a count of 3.
        Collection<Payload> payloads = mmd.getPayloads();
        metadata.put("PayloadCount", payloads.size());
        metadata.put("Payloads", payloads);
        metadata.put("rm.sequence.key",
                mmd.getSequenceKey());
        metadata.put("rm.sequence.message.number",
                mmd.getMsgNumber());
        metadata.put("rm.sequence.message.last",
                mmd.getIslastMessage());
        metadata.put("IntegrationId",
                mmd.getIntegrationId());
    }
    
}
