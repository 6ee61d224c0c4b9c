package com.elronor.webservices.protocols.ebxml.inlineprocessing;

import com.elronor.api.inlineprocessing.MessageProcessor;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A Factory of <code>MessageProcessor</code> implementations for HL7 Messages.
 */
public class Hl7ProcessorFactory
{
    private static final Logger logger = Logger.getLogger(Hl7ProcessorFactory.class);
        
    /** Map whose keys are mime types of Hl7 message and entries are instances of MessageProcessor. */    
    private static HashMap hl7ProcessorImpls = new HashMap();

    // initialize the Map 
    static 
    {
        // Only these exact keys are recognised. The lookup is case-sensitive, so "Text/XML" finds
        // nothing, even though the processors compare mime types ignoring case.
        hl7ProcessorImpls.put("text/x-cyclone-hl7-plain", new Hl7ProcessorText());
        hl7ProcessorImpls.put("application/xml", new Hl7ProcessorXml());
        hl7ProcessorImpls.put("text/xml", new Hl7ProcessorXml());
    }
    
    /**
     * Returns an instance of MessageProcessor implementation that corresponds the mime type.
     * 
     * @param contentMimeType
     *        the content mime type of the message
     * @return MessageProcessor implementation or null if mime type is not found in Map keys
     */
    public static MessageProcessor getInstance(String contentMimeType)
    {
        try
        {   // get implementation 
            MessageProcessor impl = (MessageProcessor)hl7ProcessorImpls.get(contentMimeType);
            
            // The stored objects serve only as templates. Each call creates a new instance through
            // the no-argument constructor, so state such as the validate flag of Hl7ProcessorXml
            // is never shared between calls.
            return (impl == null) ? null : (MessageProcessor)impl.getClass().newInstance();
        }
        catch (InstantiationException e)
        {
            logger.error("Unexpected error", e);
            return null;
        }
        catch (IllegalAccessException e)
        {
            logger.error("Unexpected error", e);
            return null;
        }
    }
}
