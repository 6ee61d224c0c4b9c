/*
 * Reads the header of a plain-text HL7 payload with Hl7Parser and copies its fields into message
 * metadata. process first checks that the message is not rejected and has the plain HL7 content
 * type. parse then reads the payload into a Map of header values, which process copies into
 * routing, version, service, action and message-id metadata. A parse failure rejects the message
 * instead.
 */
package com.elronor.webservices.protocols.ebxml.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.parsers.edi.Hl7Parser;
import com.elronor.util.VirtualDataInputStream;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The text implementation of the HL7 processor.
 */
public class Hl7ProcessorText implements MessageProcessor
{
    /** Logger instance. */
    private static final Logger logger = Logger.getLogger(Hl7ProcessorText.class);
    
    /**
     * Nothing to do here.
     */
    public void setParameters(String parameters)
    {
        // nothing to do
    }

    /** 
     * Parses the HL7 payload.
     *
     * @param message
     *        the message to parse
     */
    public void process(Message message)
    {
        if (message == null) throw new IllegalArgumentException("Cannot process a null message");
        
        if (!shouldProcess(message)) return;
        
        if (logger.isDebugEnabled()) logger.debug("Processing message: " + message.getMetadata("CoreId"));
        
        try
        {
            // parse
            Map result = parse(message);
            
            // Header values are used only when no sender routing id is set yet, so an id set by
            // earlier processing is kept; its type is then set to "localid" along with it.
            if (StringUtil.isNullEmptyOrBlank(message.getMetadata("SenderRoutingId")))
            {
                message.setMetadata("SenderRoutingId", (String)result.get("Hl7SendingFacility"));
                message.setMetadata("SenderRoutingIdType", "localid");
            }
            
            if (StringUtil.isNullEmptyOrBlank(message.getMetadata("ReceiverRoutingId")))
            {
                message.setMetadata("ReceiverRoutingId", (String)result.get("Hl7ReceivingFacility"));
                message.setMetadata("ReceiverRoutingIdType", "localid");
            }
            message.setMetadata("IsHl7", Boolean.valueOf(true).toString());
            message.setMetadata("Hl7Version", (String)result.get("Hl7Version"));
            message.setMetadata("Service", "urn:services:HL7MessageProcessing");
            message.setMetadata("Action", (String)result.get("Hl7MessageType"));
            // Uses the sender routing id as it stands after the steps above, kept or taken from
            // the header; for example, sender "LAB" and header id "123" give "LAB-123".
            message.setMetadata("MessageId", message.getMetadata("SenderRoutingId") + "-" + result.get("Hl7MessageId"));
            // After this, the content type no longer matches the one shouldProcess accepts, so a
            // later pass over the same message returns early.
            message.setMetadata("ContentMimeType", "text/plain");
        }
        catch (UnableToParseException e)
        {
            final String errMsg = "Unexpected error parsing HL7 payload";
            
            logger.error(errMsg, e);
            
            // parse throws before any metadata is set, so a rejected message keeps its earlier
            // metadata.
            message.reject(errMsg + ", " + e);
        }
    }
    
    /**
     * Parses the HL7 header to extract metadata. 
     *
     * @param message
     *        the message to extract metadata from
     */
    private Map parse(Message message)
        throws UnableToParseException
    {
        Hl7Parser parser = new Hl7Parser();
            
        // delegate to parser
        return parser.parse(new VirtualDataInputStream(message.getData()));
    }
    
    private boolean shouldProcess(Message message)
    {
        // equalsIgnoreCase returns false for a null content type, so messages without one are
        // skipped.
        return !message.isRejected() && "text/x-cyclone-hl7-plain".equalsIgnoreCase(message.getMetadata("ContentMimeType"));
    }
}
