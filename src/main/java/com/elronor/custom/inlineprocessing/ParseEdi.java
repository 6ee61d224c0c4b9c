package com.elronor.custom.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.autorec.recognizers.EdifactRecognizer;
import com.elronor.collaboration.autorec.recognizers.TradacomsRecognizer;
import com.elronor.collaboration.autorec.recognizers.X12Recognizer;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.parsers.edi.EdifactParser;
import com.elronor.collaboration.parsers.edi.TradacomsParser;
import com.elronor.collaboration.parsers.edi.X12Parser;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A message processor that will parse the message content as EDI and set the receiver and sender
 * routing ID metadata to values constructed from the parsed routing ID types and routing IDs.
 */
public class ParseEdi implements MessageProcessor {
    
    /**
     * Log4j Logger
     */
    private static Logger logger = Logger.getLogger("com.elronor.api.inlineprocessing.ParseEdi"); 
   
    /**
     * {@inheritDoc}
     */
    @Override
    public void setParameters(String parameters) {
        // no parameters are supported
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void process(Message message) {
        // A null message is a caller error and is not treated like a parse failure.
        if (message == null) {
            throw new IllegalArgumentException("Message parameter cannot be null");
        }
        try {
            // A parse failure skips both setters below, so existing routing ID metadata is left as
            // it was, not cleared.
            Map metaData = parse(message);          
            // Receiver is written before sender. A null map from parse makes both create methods
            // return null, which sets all four metadata values to null.
            setReceiverRoutingId(message, createReceiverRoutingId(metaData));
            setSenderRoutingId(message, createSenderRoutingId(metaData));
         } catch (UnableToParseException utpe) {
             // unable to parse but so what
             // this may be OK since the implementation allows chaining
             // of processors and it might not be a failure if EDI parsing fails
             logger.debug("Failed to parse the message as EDI.  This can be OK if the "
                     + "configuration attempts multiple parsers.", utpe);
        }   
    }

    /**
     * <code>protected</code> to allow test to override.
     * @param message
     * @return the metaData map from the message.
     * @throws UnableToParseException
     */
    protected Map parse(Message message) throws UnableToParseException {
        // The parser is chosen only from the ContentMimeType metadata; the content itself is not
        // inspected. A missing or unknown type becomes UnableToParseException, which process logs
        // and ignores.
        Parser parser = getParser(message.getMetadata("ContentMimeType"));
        if (parser == null) {
            throw new UnableToParseException("Cannot determine parser for message with mime type "
                    + message.getMetadata("ContentMimeType"));
        }
        
        // Missing content is reported the same way, so it is also non-fatal for process.
        VirtualData content = message.getData();
        if (content == null) {
            throw new UnableToParseException("Message does not have content.");
        }
        
        // ensure that the parser reads from the beginning of the document content
        content.setReadPosMarker(0L);

        // This relies on the read marker having been reset above; without that, content already
        // read by an earlier processor could be skipped.
        return parser.parse(new VirtualDataInputStream(content));   
    }
    
    /**
     * Uses known recoginizers to determine which parser to use.
     * @param contentMimeType the MIME type of the document.
     * @return determines and returns the parser for the specified MIME type
     * or <code>null</code> if the document type is not X12, Trdacoms or Edifact.
     */
    private Parser getParser(String contentMimeType) {
        if (contentMimeType == null) {
            return null;
        }
        // Matching ignores case and is tried in the order X12, Tradacoms, Edifact, and the first
        // match wins. A recognizer is built on each call only to read its MIME type.
        if (contentMimeType.equalsIgnoreCase(new X12Recognizer().getMimeType())) {
            return new X12Parser();
        }
        if (contentMimeType.equalsIgnoreCase(new TradacomsRecognizer().getMimeType())) {
            return new TradacomsParser();
        }
        if (contentMimeType.equalsIgnoreCase(new EdifactRecognizer().getMimeType())) {
            return new EdifactParser();
        }
        return null;
    }

    /**
     * Creates the Reveiver RoutingId from metadata (Receiver Code Qualifier + Receiver Code).
     * <code>protected</code> to allow ParseEdiReceiverRoutingId to override.
     * @param metaData required.
     * @return <code>null</code> if metaData is <code>null</code>, otherwise the
     * <code>RoutingId</code> built from the metaData.
     */
    protected RoutingId createReceiverRoutingId(Map metaData) {
        // The ID is the qualifier followed directly by the code, with no separator. For example,
        // type "12" and ID "5551234" give "5551234" prefixed as "125551234". A missing qualifier
        // becomes empty.
        return metaData == null ? null
                : new RoutingId(null , StringUtil.emptyIfNull((String) metaData.get("ReceiverRoutingIdType")) 
                        + (String) metaData.get("ReceiverRoutingId"));
    }
    
    /**
     * Creates the Sender RoutingId from metadata (Sender Code Qualifier + Sender Code).
     * <code>protected</code> to allow subclasses to override.
     * @param metaData required.
     * @return <code>null</code> if metaData is <code>null</code>, otherwise the
     * <code>RoutingId</code> built from the metaData.
     */
    protected RoutingId createSenderRoutingId(Map metaData) {
        // Built the same way as the receiver ID: the qualifier, then the code, joined with no
        // separator.
        return metaData == null ? null
                : new RoutingId(null , StringUtil.emptyIfNull((String) metaData.get("SenderRoutingIdType")) 
                        + (String) metaData.get("SenderRoutingId"));
    }

    /**
     * Sets or resets the <code>ReceiverRoutingIdType</code> and 
     * <code>ReceiverRoutingId</code> metadata values from the provided route.
     * This method will ensure the metadata is set to
     * <code>null</code> when the values are not provided (I.e.: routeId is <code>null</code>)
     * <code>protected</code> to allow subclasses to override.
     * @param message required.
     * @param routeId may be <code>null</code>.
     */
    protected void setReceiverRoutingId(Message message, RoutingId routeId) {
        // Both keys are always written, so a null routeId clears any type and ID set by an earlier
        // processor.
        message.setMetadata("ReceiverRoutingIdType", routeId == null ? null: routeId.getType());
        message.setMetadata("ReceiverRoutingId", routeId == null ? null: routeId.getId());
    }
    
    /**
     * Sets or resets the <code>SenderRoutingIdType</code> and
     * <code>SenderRoutingId</code> metadata values from the provided route.
     * This method will ensure that the metadata is set to
     * <code>null</code> when the values are not provided (I.e.: routeId is <code>null</code>)
     * <code>protected</code> to allow subclasses to override.
     * @param message required.
     * @param routeId may be <code>null</code>.
     */
    protected void setSenderRoutingId(Message message, RoutingId routeId) {
        // Both keys are always written, so a null routeId clears any type and ID set by an earlier
        // processor.
        message.setMetadata("SenderRoutingIdType", routeId == null ? null: routeId.getType());
        message.setMetadata("SenderRoutingId", routeId == null ? null: routeId.getId());
    }  
    
}
